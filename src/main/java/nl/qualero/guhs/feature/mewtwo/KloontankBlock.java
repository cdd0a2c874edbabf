/*
 * Block for the kloontank, whose main job is to carry a KloontankBlockEntity: each placed tank
 * gets a new one from newBlockEntity. It is drawn with its ordinary block model, and its codec
 * rebuilds it from block properties alone.
 */
package nl.qualero.guhs.feature.mewtwo;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** De kloontank: het blok bij {@link KloontankBlockEntity}. */
public class KloontankBlock extends BaseEntityBlock {
    /**
     * simpleCodec needs only the properties constructor, because the block has no other fields.
     */
    public static final MapCodec<KloontankBlock> CODEC = simpleCodec(KloontankBlock::new);

    public KloontankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL draws the block's own model, so the tank is visible without any block-entity
        // renderer.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new KloontankBlockEntity(pos, state);
    }
}
