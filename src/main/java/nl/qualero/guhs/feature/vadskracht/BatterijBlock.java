/*
 * Defines a storage block whose capacity and block entity type are fixed per instance, so one
 * class serves batteries of several sizes. newBlockEntity creates a BatterijBlockEntity of the
 * supplied type, and that entity reads capaciteit back from this block as its maximum. Placing a
 * battery on the server rebuilds the vadskracht net around it.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Een batterij: slaat tot {@link #capaciteit()} vadskracht op voor het net. */
public class BatterijBlock extends BaseEntityBlock {
    private final long capaciteit;
    private final Supplier<BlockEntityType<BatterijBlockEntity>> type;
    private final MapCodec<BatterijBlock> codec;

    public BatterijBlock(BlockBehaviour.Properties properties, long capaciteit,
                         Supplier<BlockEntityType<BatterijBlockEntity>> type) {
        super(properties);
        this.capaciteit = capaciteit;
        this.type = type;
        // The codec rebuilds a block from its properties alone, so it captures this instance's
        // capacity and type, and decoding yields a battery the same size as the one that made the
        // codec.
        this.codec = simpleCodec(p -> new BatterijBlock(p, capaciteit, type));
    }

    public long capaciteit() {
        return capaciteit;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BatterijBlockEntity(type.get(), pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oud, boolean moved) {
        super.onPlace(state, level, pos, oud, moved);
        if (!level.isClientSide()) VadsKracht.herbouw(level, pos);
    }
}
