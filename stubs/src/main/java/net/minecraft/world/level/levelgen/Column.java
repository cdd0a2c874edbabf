// Stand-in for Minecraft's Column: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** An open vertical run of blocks: the y of the edge block above it (ceiling) and below it (floor), where found. */
public class Column {
    private final OptionalInt ceiling;
    private final OptionalInt floor;

    private Column(OptionalInt ceiling, OptionalInt floor) {
        this.ceiling = ceiling;
        this.floor = floor;
    }

    /**
     * Searches up and down from pos, at most searchRange blocks, through blocks that are inside the column,
     * for the first edge blocks. Empty where pos itself is not inside.
     */
    public static Optional<Column> scan(BlockGetter level, BlockPos pos, int searchRange,
            Predicate<BlockState> insideColumn, Predicate<BlockState> validEdge) {
        if (!insideColumn.test(level.getBlockState(pos))) {
            return Optional.empty();
        }
        return Optional.of(new Column(edge(level, pos, searchRange, insideColumn, validEdge, 1),
                edge(level, pos, searchRange, insideColumn, validEdge, -1)));
    }

    private static OptionalInt edge(BlockGetter level, BlockPos pos, int searchRange,
            Predicate<BlockState> insideColumn, Predicate<BlockState> validEdge, int step) {
        for (int i = 1; i <= searchRange; i++) {
            int y = pos.getY() + i * step;
            BlockState s = level.getBlockState(pos.atY(y));
            if (!insideColumn.test(s)) {
                return validEdge.test(s) ? OptionalInt.of(y) : OptionalInt.empty();
            }
        }
        return OptionalInt.empty();
    }

    public OptionalInt getCeiling() { return ceiling; }

    public OptionalInt getFloor() { return floor; }

    /** The number of open blocks between floor and ceiling, where both are found. */
    public OptionalInt getHeight() {
        return ceiling.isPresent() && floor.isPresent()
                ? OptionalInt.of(ceiling.getAsInt() - floor.getAsInt() - 1) : OptionalInt.empty();
    }
}
