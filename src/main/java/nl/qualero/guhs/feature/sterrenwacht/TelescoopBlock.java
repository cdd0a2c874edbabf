package nl.qualero.guhs.feature.sterrenwacht;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/** De telescoop van de sterrenwacht: kijkt de kant op van wie hem neerzet. */
public class TelescoopBlock extends NaarPlaatserBlock {

    public static final MapCodec<TelescoopBlock> CODEC = simpleCodec(TelescoopBlock::new);

    public TelescoopBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
