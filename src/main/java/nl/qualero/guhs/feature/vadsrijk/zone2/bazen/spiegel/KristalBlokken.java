/*
 * Holds the two crystal blocks of the mirror castle and maps ray directions to block directions.
 * `Lichtbron` only carries a horizontal facing that marks where its ray goes. `Slot` only carries
 * a lit flag. Tracing rays and switching slots happens elsewhere.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * De kristalblokken van de spiegelburcht: de lichtbron die een straal uitzendt en het slot dat
 * oplicht zodra een straal het raakt.
 */
public final class KristalBlokken {

    private KristalBlokken() {}

    /**
     * De blokrichting bij een straalrichting van {@link Lichtstraal}: 0 noord (-Z), 1 oost (+X),
     * 2 zuid (+Z), 3 west (-X).
     */
    public static Direction richting(int r) {
        // Any value other than 1, 2 or 3 maps to north, so 0 and also 5 or -1 give north.
        return switch (r) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    /** Een lichtbron; FACING is de kant waar de straal heen gaat. */
    public static final class Lichtbron extends HorizontalDirectionalBlock {
        /**
         * The codec rebuilds from properties alone, since facing lives in the state.
         */
        public static final MapCodec<Lichtbron> CODEC = simpleCodec(Lichtbron::new);

        public Lichtbron(BlockBehaviour.Properties p) {
            super(p);
            // Defaults to north, the same facing that `richting(0)` gives.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }
    }

    /** Een kristalslot; LIT zolang een straal het raakt. */
    public static final class Slot extends Block {
        public static final MapCodec<Slot> CODEC = simpleCodec(Slot::new);
        /**
         * Reuses the standard lit property, so the slot can share the usual lit-block state name.
         */
        public static final BooleanProperty LIT = BlockStateProperties.LIT;

        public Slot(BlockBehaviour.Properties p) {
            super(p);
            // A placed slot starts dark until a ray is traced to it.
            registerDefaultState(stateDefinition.any().setValue(LIT, false));
        }

        @Override protected MapCodec<? extends Block> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(LIT);
        }
    }
}
