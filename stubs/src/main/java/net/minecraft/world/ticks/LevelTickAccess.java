// Stand-in for Minecraft's LevelTickAccess: only the members that the mod calls.
package net.minecraft.world.ticks;

/** The scheduled ticks of one kind (blocks or fluids) in a level. */
public interface LevelTickAccess<T> {
    /** Whether a tick of this thing is scheduled at this position and not yet run. */
    boolean hasScheduledTick(net.minecraft.core.BlockPos pos, T type);
}
