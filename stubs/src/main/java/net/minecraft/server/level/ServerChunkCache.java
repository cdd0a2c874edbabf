// Stand-in for Minecraft's ServerChunkCache: only the members that the mod calls.
package net.minecraft.server.level;

/** The chunks of a server level and what generates them; the stand-in keeps no chunks of its own. */
public class ServerChunkCache {
    private final net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator();
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }

    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }

    /** Starts tracking an entity for the players near it; there is no client to tell here. */
    public void addEntity(net.minecraft.world.entity.Entity entity) { }

    /** Stops tracking an entity; there is no client to tell here. */
    public void removeEntity(net.minecraft.world.entity.Entity entity) { }
}
