/*
 * Holds two shell-city block types: a wall plate whose outline is rotated from one base box to
 * match its facing, and a souvenir whose variant follows from its position alone. The plate is
 * placed facing back toward the player, so it lies against the wall being looked at, and it has no
 * collision. The souvenir variant comes from a fixed formula that makes neighbours differ.
 */
package nl.qualero.guhs.feature.einde2.bouwschelpenstad;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De eigen blokvormen van de schelpenstad.
 */
public final class SchelpenstadBlokken {

    /**
     * Een dun plaatje tegen de muur achter zich (het stopcontact): kijkt de kamer in met
     * {@link #FACING} en heeft geen botsvorm.
     */
    public static class Gericht extends HorizontalDirectionalBlock {
        public static final MapCodec<Gericht> CODEC = simpleCodec(Gericht::new);
        /** Het plaatje, 1 pixel dik; naar het noorden kijkend hangt het aan de zuidmuur. Voor elke richting gedraaid. */
        private static final Map<Direction, VoxelShape> VORM = Shapes.rotateHorizontal(Block.box(4, 3, 15, 12, 13, 16));

        public Gericht(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // A player looking north places a plate facing south, which by the shape map sits
            // against the north side of the cell, the wall in front of the player.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        /** Naar het zuiden kijkend hangt het plaatje aan de noordmuur, dus tegen z = 0. */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM.get(state.getValue(FACING));
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
    }

    /** Gedroogde souvenirs op de planken van de souvenirwinkel; buren hebben een ander soort. */
    public static class Souvenir extends Block {
        /** Hoeveel soorten souvenirs er zijn. */
        public static final int SOORTEN = 4;

        public Souvenir(Properties properties) {
            super(properties);
        }

        /** Het soort souvenir op een plek: vast per plek, en anders dan dat van de buur in x of z. */
        public static int soortOp(BlockPos pos) {
            // The weights 1 for x, 2 for z and 3 for y are all nonzero modulo 4, so a step of one
            // along any axis always changes the result, and floorMod keeps negative coordinates in
            // 0 to 3. Example: x=1 gives 1, z=1 gives 2, x=-1 gives 3.
            return Math.floorMod(pos.getX() + 2 * pos.getZ() + 3 * pos.getY(), SOORTEN);
        }
    }

    private SchelpenstadBlokken() {
    }
}
