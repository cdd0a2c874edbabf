/*
 * A placeable trophy that faces the player who places it and refuses to be placed in the Vadsrijk
 * dimension. Facing is its only state property. Rotation and mirroring keep that facing correct
 * when structures are transformed. The outline stays the one fixed shape passed in at
 * registration.
 */
package nl.qualero.guhs.feature.vadsrijk.ftb;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Een trofee om neer te zetten; de vorm komt van het register. Hij kijkt naar wie hem zet, en
 * in het Vadsrijk zelf mag hij niet neer.
 */
public class TrofeeBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final VoxelShape vorm;

    public TrofeeBlock(BlockBehaviour.Properties properties, VoxelShape vorm) {
        super(properties);
        this.vorm = vorm;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Mag een trofee in deze dimensie niet neergezet worden? Alleen in het Vadsrijk niet. */
    public static boolean magNietIn(ResourceKey<Level> dim) {
        // Reference comparison works here because dimension keys are interned, so equal keys are
        // the same object.
        return dim == Vadsrijk.DIM;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null from getStateForPlacement cancels the placement, so nothing is set down.
        if (magNietIn(context.getLevel().dimension())) return null;
        // Opposite of the placer's horizontal direction: a player looking north gets a trophy
        // facing south, towards them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing. An
        // east-west mirror turns east into west and leaves a north facing unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape serves every facing and is not rotated with FACING.
        return vorm;
    }
}
