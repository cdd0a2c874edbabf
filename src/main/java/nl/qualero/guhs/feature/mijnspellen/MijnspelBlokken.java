/*
 * Defines two shared integer block-state properties and three block classes for the mijnspellen.
 * Begin and Soort are horizontal facing blocks that each add one numeric property, with a default
 * state of north and 0. At placement Begin takes the player's horizontal direction and Soort takes
 * the opposite one. Soort and Laag build one shape in their constructor and return it for every
 * state.
 */
package nl.qualero.guhs.feature.mijnspellen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** De gedeelde blokjes voor de mijnspellen. */
public final class MijnspelBlokken {
    private MijnspelBlokken() {
    }

    /** Baannummer, 0 tot en met 2. */
    public static final IntegerProperty BAAN = IntegerProperty.create("baan", 0, 2);

    /** Soortnummer, 0 tot en met 5. */
    public static final IntegerProperty SOORT = IntegerProperty.create("soort", 0, 5);

    /** Richtbaar blok met een baannummer; kijkt bij plaatsen dezelfde kant op als de speler. */
    public static class Begin extends HorizontalDirectionalBlock {
        /**
         * Decoding through this codec builds a Begin from its properties alone, through the same
         * constructor used at registration.
         */
        public static final MapCodec<Begin> CODEC = simpleCodec(Begin::new);

        public Begin(Properties eigenschappen) {
            super(eigenschappen);
            // The super constructor has already built stateDefinition from
            // createBlockStateDefinition, so the default state can set FACING and BAAN here.
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(BAAN, 0));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Both properties must be registered here, or the setValue calls in the constructor
            // and at placement fail.
            builder.add(FACING, BAAN);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Only FACING is set, so a newly placed Begin always has BAAN 0; for example, a player
            // looking north places it facing north.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        }
    }

    /** Richtbaar blok met een soortnummer en een eigen hoogte; kijkt bij plaatsen naar de speler. */
    public static class Soort extends HorizontalDirectionalBlock {
        /**
         * The codec always passes a height of 16, so a Soort built through it gets a full-block
         * shape whatever height was used at registration.
         */
        public static final MapCodec<Soort> CODEC =
                simpleCodec(eigenschappen -> new Soort(eigenschappen, 16));

        private final VoxelShape vorm;

        public Soort(Properties eigenschappen, double hoogte) {
            super(eigenschappen);
            // Block.box works in pixels from 0 to 16, so a height of 8 gives a half-high shape
            // over the full square.
            vorm = Block.box(0, 0, 0, 16, hoogte, 16);
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(SOORT, 0));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, SOORT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Facing is reversed so the block looks back at the player: a player looking north
            // gets a block facing south.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            // The same shape is returned for every state, so neither FACING nor SOORT changes the
            // outline or collision.
            return vorm;
        }
    }

    /** Laag blok met een vierkante voet van {@code van} tot {@code tot} en een eigen hoogte. */
    public static class Laag extends Block {
        private final VoxelShape vorm;

        public Laag(Properties eigenschappen, double van, double hoogte, double tot) {
            super(eigenschappen);
            // The base is centred when van plus tot is 16: van 4 and tot 12 give an 8-pixel-wide
            // square in the middle of the block.
            vorm = Block.box(van, 0, van, tot, hoogte, tot);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                      CollisionContext context) {
            return vorm;
        }
    }
}
