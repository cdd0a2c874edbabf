/*
 * Defines the oven block: a facing block from NaarPlaatserEntityBlock, given an extra LIT state, a
 * model render shape and one GuhOvenBlockEntity per placed block. Ticking happens only on the
 * server, where the block entity switches LIT to match whether it is baking.
 */
package nl.qualero.guhs.feature.guhoven;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

/** De guhoven: bakt op vadskracht, brandt ({@link #LIT}) zolang hij bakt. */
public class GuhOvenBlock extends NaarPlaatserEntityBlock {

    /**
     * Reusing the furnace's LIT property gives the oven the same "lit" state name and values as a
     * vanilla furnace.
     */
    public static final BooleanProperty LIT = AbstractFurnaceBlock.LIT;

    private static final MapCodec<GuhOvenBlock> CODEC = simpleCodec(GuhOvenBlock::new);

    public GuhOvenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING comes from the parent's state definition, which createBlockStateDefinition
        // extends with LIT. The default state faces north and starts unlit.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps the parent's properties such as FACING; without it, setting
        // FACING in the constructor would throw.
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuhOvenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, and createTickerHelper returns one only when the requested
        // type is the oven's own block entity type.
        return level.isClientSide() ? null
                : createTickerHelper(type, GuhovenFeature.GUH_OVEN_BE.get(), GuhOvenBlockEntity::tick);
    }
}
