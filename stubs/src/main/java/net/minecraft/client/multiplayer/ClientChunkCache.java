// Stand-in for Minecraft's ClientChunkCache: only the members that the mod calls.
package net.minecraft.client.multiplayer;

/** The chunks the client holds; the stand-in client shares the level, which holds every chunk. */
public class ClientChunkCache {
    /**
     * The game's cache is true only for loaded chunks.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return net.minecraft.world.level.lighting.LevelLightEngine.EMPTY; }
}
