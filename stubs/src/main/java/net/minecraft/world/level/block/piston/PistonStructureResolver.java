// Stand-in for Minecraft's PistonStructureResolver: only the members that the mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Finds the blocks that a piston at a position pushes (a straight line of at most 12 blocks; no sticky blocks here). */
public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.start = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Collects the line of blocks in front; false where it is longer than a piston can push. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos p = start;
        // Every non-air block joins the line here, with no check of push reactions or immovable
        // blocks, so toDestroy stays empty; Minecraft's checks both.
        while (!level.getBlockState(p).isAir()) {
            if (toPush.size() >= MAX_PUSH) {
                return false;
            }
            toPush.add(p);
            p = p.relative(pushDirection);
        }
        return true;
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }
}
