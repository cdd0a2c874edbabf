/*
 * A thin pad that gives any entity stepping on it the same vertical push as a cloud current, by
 * calling the current's push routine with the pad's own state. It keeps a horizontal facing and
 * shares the current's down flag, so that routine can read the flag from either block.
 */
package nl.qualero.guhs.feature.eilanden;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Het liftpad onder een {@link WolkenstroomBlock}: wie erop stapt, gaat met de stroom mee. */
public class WolkenliftBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Must be the very same property object as the current's DOWN, because stroom reads
     * WolkenstroomBlock.DOWN from whatever state it is handed; a separate property of this block
     * would make that read fail on a lift state.
     */
    public static final BooleanProperty DOWN = WolkenstroomBlock.DOWN;

    /**
     * Two pixels high across the whole cell, so entities stand on the pad just above the floor of
     * its cell.
     */
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 2, 16);

    public WolkenliftBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DOWN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DOWN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return VORM;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        WolkenstroomBlock.stroom(state, entity);
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating only turns FACING; the down flag keeps its value.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
