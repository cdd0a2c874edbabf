// Stand-in for Minecraft's ChunkTrackingView: only the members that the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The square of chunks that a player is sent: a center and a view distance. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() { };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
    }
}
