/*
 * Defines the block of the knutselmachine. Its codec rebuilds it from block properties alone, and
 * every placed block gets a fresh KnutselmachineBlockEntity, which does all the crafting. A click
 * is handled by TechBlock, which shows the machine's readout.
 */
package nl.qualero.guhs.feature.techmachine;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** De knutselmachine: maakt telkens wat er op zijn {@link Bouwtekening} staat. */
public class KnutselmachineBlock extends TechBlock {

    /**
     * simpleCodec needs only a constructor that takes properties, which this class has.
     */
    public static final MapCodec<KnutselmachineBlock> CODEC = simpleCodec(KnutselmachineBlock::new);

    public KnutselmachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block keeps no state of its own: the drawing, the slots and the progress all live in
        // the entity made here.
        return new KnutselmachineBlockEntity(pos, state);
    }
}
