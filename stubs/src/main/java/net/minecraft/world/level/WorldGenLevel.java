// Stand-in for Minecraft's WorldGenLevel: only the members that the mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    /** Whether generation may write at this position; the stand-in's world may be written everywhere. */
    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) { return true; }
}
