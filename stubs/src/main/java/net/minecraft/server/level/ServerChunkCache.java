// Stand-in for Minecraft's ServerChunkCache: only the members that the mod calls.
package net.minecraft.server.level;

/** The chunks of a server level and what generates them; the stand-in keeps no chunks of its own. */
public class ServerChunkCache {
    /** What makes the level's terrain; a level made from a dimension file sets the generator that the file names. */
    net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator();
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }

    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }

    private final net.minecraft.world.level.chunk.ChunkGeneratorStructureState generatorState =
            new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(randomState, null, 0L);

    /** Where the structures of this level may go. */
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() { return generatorState; }

    /** Starts tracking an entity for the players near it; there is no client to tell here. */
    public void addEntity(net.minecraft.world.entity.Entity entity) { }

    /** The chunk tickets held now, one entry per ticket: its type, chunk and radius. */
    private final java.util.List<Object[]> tickets = new java.util.ArrayList<>();

    /** Keeps the chunks within {@code radius} of {@code pos} loaded; the stand-in keeps every chunk, so this only records it. */
    public void addTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {
        tickets.add(new Object[] {type, pos, radius});
    }

    /** Releases one ticket added with the same arguments. */
    public void removeTicketWithRadius(TicketType type, net.minecraft.world.level.ChunkPos pos, int radius) {
        for (var it = tickets.iterator(); it.hasNext(); ) {
            Object[] t = it.next();
            if (t[0] == type && t[1].equals(pos) && t[2].equals(radius)) { it.remove(); return; }
        }
    }

    /** Stops tracking an entity; there is no client to tell here. */
    public void removeEntity(net.minecraft.world.entity.Entity entity) { }

    /** The chunk if it is loaded; every chunk of a level is loaded here. */
    public net.minecraft.world.level.chunk.LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level == null ? null : level.getChunk(chunkX, chunkZ);
    }

    /** The level these chunks belong to; the level sets it. */
    ServerLevel level;

    /**
     * Always true here; the game's answers true only for a chunk that is loaded.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public final ChunkMap chunkMap = new ChunkMap();

    private int viewDistance = 10;

    public int getViewDistance() { return viewDistance; }

    /** How far around players chunks are sent. */
    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }
}
