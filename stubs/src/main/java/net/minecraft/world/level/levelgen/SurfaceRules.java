// Stand-in for Minecraft's SurfaceRules: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

public class SurfaceRules {
    /** A rule of the surface: its codec and the per-position rule that it makes for one chunk. */
    public interface RuleSource extends java.util.function.Function<Context, SurfaceRule> {
        net.minecraft.util.KeyDispatchDataCodec<? extends RuleSource> codec();
    }

    /** The block at a position, or null where this rule leaves the block as it is. */
    public interface SurfaceRule {
        net.minecraft.world.level.block.state.@org.jspecify.annotations.Nullable BlockState tryApply(int x, int y, int z);
    }

    /** What a rule sees of the chunk being generated. */
    public static final class Context {
        public final net.minecraft.world.level.chunk.ChunkAccess chunk;
        public final NoiseChunk noiseChunk;
        public final RandomState randomState;

        public Context(net.minecraft.world.level.chunk.ChunkAccess chunk, NoiseChunk noiseChunk, RandomState randomState) {
            this.chunk = chunk;
            this.noiseChunk = noiseChunk;
            this.randomState = randomState;
        }
    }
}
