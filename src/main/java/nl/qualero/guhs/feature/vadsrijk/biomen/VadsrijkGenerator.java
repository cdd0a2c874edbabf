package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * De chunk-generator van vadsrijk: het terrein zoals de gewone generator het maakt, met de
 * gebieden van {@link VadsrijkBiomeSource} als biomen.
 */
public class VadsrijkGenerator extends NoiseBasedChunkGenerator {

    /** The biome source under "biome_source" and the noise settings under "settings". */
    public static final MapCodec<VadsrijkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            VadsrijkBiomeSource.CODEC.codec().fieldOf("biome_source").forGetter(g -> g.bron),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(VadsrijkGenerator::generatorSettings)
    ).apply(i, i.stable(VadsrijkGenerator::new)));

    private final VadsrijkBiomeSource bron;

    public VadsrijkGenerator(VadsrijkBiomeSource bron, Holder<NoiseGeneratorSettings> settings) {
        super(bron, settings);
        this.bron = bron;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }
}
