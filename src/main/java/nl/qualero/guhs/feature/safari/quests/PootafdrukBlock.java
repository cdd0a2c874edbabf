/*
 * A flat print block, one pixel high, whose FACING is taken from the placing player's horizontal
 * look direction. It may stay only on top of a block whose upper face is sturdy.
 */
package nl.qualero.guhs.feature.safari.quests;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** Een pootafdruk op de grond, wijzend in de richting waarin het dier liep. */
public class PootafdrukBlock extends NaarPlaatserBlock {
    public static final MapCodec<PootafdrukBlock> CODEC = simpleCodec(PootafdrukBlock::new);

    /**
     * A single 16 by 1 by 16 pixel plate that covers the whole floor of the block, used for every
     * facing.
     */
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 1, 16);

    public PootafdrukBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The placer's horizontal direction decides which way the print points. For example, a
        // player looking east places a print with FACING east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A print needs solid ground under it.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }
}
