/*
 * Plain model-rendered block that creates a StepstationBlockEntity for each placed station; the
 * codec rebuilds it from block properties.
 */
package nl.qualero.guhs.feature.techbezorg;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Het blok van een {@link StepstationBlockEntity}. */
public class StepstationBlock extends BaseEntityBlock {

    public static final MapCodec<StepstationBlock> CODEC = simpleCodec(StepstationBlock::new);

    public StepstationBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without MODEL, a BaseEntityBlock would not draw its block model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StepstationBlockEntity(pos, state);
    }
}
