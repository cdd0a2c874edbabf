// Stand-in for NeoForge's ChunkEvent: only the members that the mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Something happened to a chunk of a level: fired on the game bus. */
public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() { return chunk; }

    /** A chunk was loaded into a level. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, LevelAccessor level, boolean newChunk) {
            super(chunk, level);
            this.newChunk = newChunk;
        }

        /** Whether the chunk was just generated. */
        public boolean isNewChunk() { return newChunk; }
    }

    /** A chunk was loaded and is ready to be used in a level. */
    public static class Loaded extends ChunkEvent {
        public Loaded(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }

    /** A chunk is about to be unloaded from a level. */
    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
