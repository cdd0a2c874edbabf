/*
 * A directional block whose FACING, any of the six directions, lives in the block state, with a
 * RichtingBlockEntity at each placed block. Placement uses the clicked face as the facing. rotate
 * and mirror transform that facing so rotated or mirrored placements keep a matching direction.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Het richtingstuk van de techbuis: stuurt wat erdoor komt naar de kant waar het naar kijkt ({@link #FACING}). */
public class RichtingBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public RichtingBlock(Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement always overwrites it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Kijkt weg van het vlak waar het tegenaan gezet wordt. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top of a block gives UP, and clicking a north face gives NORTH.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RichtingBlockEntity(pos, state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation the mirror implies for the current facing, which is then
        // applied through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
