/*
 * Chunk generator whose only configuration is its VadsrijkBiomeSource. The codec reads and writes
 * that source, and the constructor passes it to the base generator as the biome source.
 */
package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * De chunk-generator van vadsrijk: het terrein zoals de gewone generator het maakt, met de
 * gebieden van {@link VadsrijkBiomeSource} als biomen.
 */
public class VadsrijkGenerator extends ChunkGenerator {

    /** Only the biome source is serialized, under "biome_source". */
    public static final MapCodec<VadsrijkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            VadsrijkBiomeSource.CODEC.codec().fieldOf("biome_source").forGetter(g -> g.bron)
    ).apply(i, i.stable(VadsrijkGenerator::new)));

    /**
     * Kept so the codec getter can write the source back out.
     */
    private final VadsrijkBiomeSource bron;

    public VadsrijkGenerator(VadsrijkBiomeSource bron) {
        super(bron);
        this.bron = bron;
    }
}
