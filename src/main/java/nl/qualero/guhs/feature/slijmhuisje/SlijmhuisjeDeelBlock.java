/*
 * A block type for the parts of the slime house. All of its behaviour comes from
 * PlantagebakDeelBlock; it adds only its own codec.
 */
package nl.qualero.guhs.feature.slijmhuisje;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import nl.qualero.guhs.feature.techmachine.PlantagebakDeelBlock;

/** De 26 andere blokken van het slijmhuisje; elk weet welk stuk van het huisje het is. */
public class SlijmhuisjeDeelBlock extends PlantagebakDeelBlock {
    /**
     * Builds the block from its properties alone, so the serialized block comes back as this class
     * and not as the parent.
     */
    public static final MapCodec<SlijmhuisjeDeelBlock> CODEC = simpleCodec(SlijmhuisjeDeelBlock::new);

    public SlijmhuisjeDeelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
