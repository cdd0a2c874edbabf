// Stand-in for Minecraft's Path: a found way to a target. The stand-in finds none, so a Path is never made.
package net.minecraft.world.level.pathfinder;

public final class Path {
    private final net.minecraft.core.BlockPos target;

    public Path(net.minecraft.core.BlockPos target) {
        this.target = target;
    }

    public net.minecraft.core.BlockPos getTarget() { return target; }
    /**
     * Fixed here; Minecraft's Path checks its nodes.
     */
    public boolean isDone() { return true; }
    public boolean canReach() { return false; }
}
