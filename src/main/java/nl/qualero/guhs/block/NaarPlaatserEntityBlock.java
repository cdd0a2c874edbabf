/*
 * Block-entity counterpart of NaarPlaatserBlock. BaseEntityBlock has no facing of its own, so this
 * class reuses HorizontalDirectionalBlock.FACING and supplies placement, rotation and mirroring
 * itself. A subclass that adds properties must call super in createBlockStateDefinition to keep
 * FACING.
 */
package nl.qualero.guhs.block;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Een blok met een blockentity dat naar de plaatser kijkt: {@link #FACING} wijst terug naar wie het neerzet. */
public abstract class NaarPlaatserEntityBlock extends BaseEntityBlock {
    /**
     * The same property object as in HorizontalDirectionalBlock, so both base classes store the
     * facing under the same state key.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    protected NaarPlaatserEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Turns FACING with the structure rotation; for example, CLOCKWISE_90 turns north into
        // east.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes a rotation of FACING: LEFT_RIGHT turns north into south and leaves east
        // and west alone.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
