/*
 * Gives a techmachine block whose block entity comes from a factory passed in at construction, so
 * one block class serves every sauce machine. The codec rebuilds the block with that same factory.
 * Clicks are handled by TechBlock.
 */
package nl.qualero.guhs.feature.techsaus;

import java.util.function.BiFunction;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.techmachine.TechBlock;

/** Het blok van een sausmachine; de fabriek bepaalt welke machine erin zit. */
public class SausMachineBlock extends TechBlock {
    /**
     * Called for every new block entity; the block keeps no other per-machine data.
     */
    private final BiFunction<BlockPos, BlockState, ? extends BlockEntity> maak;
    private final MapCodec<SausMachineBlock> codec;

    public SausMachineBlock(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, ? extends BlockEntity> maak) {
        super(properties);
        this.maak = maak;
        // The codec keeps the factory, so a block decoded from properties makes the same kind of
        // entity.
        this.codec = simpleCodec(p -> new SausMachineBlock(p, maak));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return maak.apply(pos, state);
    }
}
