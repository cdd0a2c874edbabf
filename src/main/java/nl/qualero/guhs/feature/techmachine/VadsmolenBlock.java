/*
 * Declares a tech block with a fixed hoog value of 2, backed by a VadsmolenBlockEntity. Its codec
 * rebuilds it from block properties alone.
 */
package nl.qualero.guhs.feature.techmachine;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class VadsmolenBlock extends TechBlock {

    /**
     * simpleCodec carries only the Properties, so the block keeps no other serialised settings.
     */
    public static final MapCodec<VadsmolenBlock> CODEC = simpleCodec(VadsmolenBlock::new);

    public VadsmolenBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public int hoog() {
        return 2;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VadsmolenBlockEntity(pos, state);
    }
}
