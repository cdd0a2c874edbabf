/*
 * Defines the DEEL block property and the Kop block, which stores which of the three parts of the
 * board it is. Rotating keeps the part number, and mirroring reverses the numbering.
 */
package nl.qualero.guhs.feature.sjoelen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** De blokken van de sjoelbak: een bak van drie delen op een rij. */
public final class SjoelenBlocks {

    /** Welk deel van de bak (1 t/m 3). */
    public static final IntegerProperty DEEL = IntegerProperty.create("deel", 1, 3);

    private SjoelenBlocks() {}

    /** Een deel van de sjoelbak. Gespiegeld nummert de bak zijn delen andersom; gedraaid niet. */
    public static class Kop extends Block {

        public Kop(Properties properties) {
            super(properties);
            // A fresh state starts as part 1. The property must be added in
            // createBlockStateDefinition, or this call would fail.
            registerDefaultState(stateDefinition.any().setValue(DEEL, 1));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(DEEL);
        }

        @Override
        protected BlockState rotate(BlockState state, Rotation rotation) {
            // Returns the state unchanged: DEEL carries no direction, so a rotated board keeps its
            // numbering.
            return state;
        }

        @Override
        protected BlockState mirror(BlockState state, Mirror mirror) {
            // 4 minus the part swaps 1 and 3 and leaves 2 alone. For example, part 1 becomes 3 and
            // part 3 becomes 1 under any mirror other than NONE.
            return mirror == Mirror.NONE ? state : state.setValue(DEEL, 4 - state.getValue(DEEL));
        }
    }
}
