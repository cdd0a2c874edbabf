// Stand-in for Minecraft's ChunkMap: only the members that the mod calls.
package net.minecraft.server.level;

/** Sends chunks to players; the stand-in has no client, so it only records each player's view. */
public class ChunkMap {
    public void applyChunkTrackingView(ServerPlayer player, ChunkTrackingView view) {
        player.setChunkTrackingView(view);
    }
}
