/*
 * Thin floor wire with a block entity. Placing a new wire asks VadsKracht to rebuild the net
 * around it. The POWERED state drives the wire's redstone output: weak power 15 to every side
 * while powered, and strong power only to the block below.
 */
package nl.qualero.guhs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.block.entity.GuhWireBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;

/**
 * De guhdraad: draagt vadskracht van blok naar blok. Heeft zijn net stroom, dan gloeit hij en
 * geeft hij redstone-stroom, zodat een lamp eronder brandt.
 */
public class GuhWireBlock extends BaseEntityBlock {

    public static final MapCodec<GuhWireBlock> CODEC = simpleCodec(GuhWireBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * One pixel high and covering the whole floor of the block.
     */
    private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 1, 16);

    public GuhWireBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) {
        return VORM;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuhWireBlockEntity(pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean moved) {
        super.onPlace(state, level, pos, oud, moved);
        // Rebuilds only on the server, and only when a different block was here before, so a state
        // change of the wire itself, such as flipping POWERED, does not start another rebuild.
        if (!level.isClientSide() && !oud.is(this)) VadsKracht.herbouw(level, pos);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return state.getValue(POWERED);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction kant) {
        // Full strength 15 to every neighbour while POWERED, 0 otherwise.
        return state.getValue(POWERED) ? 15 : 0;
    }

    /**
     * kant points from the block that asks toward the wire, so UP means the block directly below.
     */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction kant) {
        // Only the block right under the wire gets direct power.
        return kant == Direction.UP ? getSignal(state, level, pos, kant) : 0;
    }
}
