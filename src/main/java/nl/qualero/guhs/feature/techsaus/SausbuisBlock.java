/*
 * A plain block with no state or block entity; the pump's search recognises it by its class and
 * follows it to extend the pipe network.
 */
package nl.qualero.guhs.feature.techsaus;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Een sausbuis: voert saus van een pomp naar een vat of machine. */
public class SausbuisBlock extends Block {
    /**
     * Codec built from the properties alone, since the block holds nothing else.
     */
    public static final MapCodec<SausbuisBlock> CODEC = simpleCodec(SausbuisBlock::new);

    public SausbuisBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
