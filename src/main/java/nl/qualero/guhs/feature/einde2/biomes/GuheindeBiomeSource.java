/*
 * Supplies biomes for the Guheinde from a radius test and the climate sampler. Settings arrive
 * through CODEC and are checked in the constructor. `getNoiseBiome` turns quart coordinates into
 * blocks and returns the middle biome inside `straalMidden`. Outside that radius it samples
 * temperature and humidity at y 0 and lets the static `kies` pick an index, which maps onto the
 * `gewoon` or `zeldzaam` list.
 */
package nl.qualero.guhs.feature.einde2.biomes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Biome source van het Guheinde: binnen een straal rond het midden één middenbiome, daarbuiten twee gewone en vier zeldzame biomes gekozen uit
 * temperatuur en vochtigheid.
 */
public class GuheindeBiomeSource extends BiomeSource {

    /**
     * Field names here are the keys the generator settings must use.
     */
    public static final MapCodec<GuheindeBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Biome.CODEC.fieldOf("midden").forGetter(s -> s.midden),
        Codec.INT.fieldOf("straal_midden").forGetter(s -> s.straalMidden),
        Biome.CODEC.listOf().fieldOf("gewoon").forGetter(s -> s.gewoon),
        Biome.CODEC.listOf().fieldOf("zeldzaam").forGetter(s -> s.zeldzaam),
        Codec.DOUBLE.fieldOf("drempel").forGetter(s -> s.drempel)
    ).apply(instance, GuheindeBiomeSource::new));

    private final Holder<Biome> midden;

    private final int straalMidden;

    private final List<Holder<Biome>> gewoon;

    // De vier zeldzame biomes, in de volgorde die voor kies ertoe doet:
    private final List<Holder<Biome>> zeldzaam;

    private final double drempel;

    public GuheindeBiomeSource(Holder<Biome> midden, int straalMidden, List<Holder<Biome>> gewoon, List<Holder<Biome>> zeldzaam, double drempel) {
        // Any other count throws, so `kies` indexes 1 to 6 always exist in the lists.
        if (gewoon.size() != 2 || zeldzaam.size() != 4) {
            throw new IllegalArgumentException("guhs:guheinde_biomes takes two common and four rare biomes");
        }
        this.midden = midden;
        this.straalMidden = straalMidden;
        this.gewoon = List.copyOf(gewoon);
        this.zeldzaam = List.copyOf(zeldzaam);
        this.drempel = drempel;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // All seven biomes are reported as possible.
        return Stream.concat(Stream.of(this.midden), Stream.concat(this.gewoon.stream(), this.zeldzaam.stream()));
    }

    /** 0 is het midden, 1 en 2 de gewone, 3 tot en met 6 de zeldzame biomes. */
    public static int kies(long afstandKwadraat, int straalMidden, double streek, double zeldzaam, double drempel) {
        // Strictly inside the radius; with straalMidden 1000, point (600, 800) gives exactly
        // 1,000,000, which is not less, so it falls outside. Long arithmetic keeps the square from
        // overflowing.
        if (afstandKwadraat < (long) straalMidden * straalMidden) {
            return 0;
        }
        // Rare only when the magnitude of humidity exceeds drempel; its sign picks 3/4 or 5/6, and
        // temperature's sign picks within the pair. Humidity -0.6, drempel 0.5, temperature 0.2
        // gives 5; a temperature of exactly 0 takes the second choice.
        if (Math.abs(zeldzaam) > drempel) {
            return zeldzaam > 0
                ? (streek > 0 ? 3 : 4)
                : (streek > 0 ? 5 : 6);
        }
        return streek > 0 ? 1 : 2;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int y, int quartZ, Climate.Sampler sampler) {
        // One quart is 4 blocks, so quart 250 becomes block 1000.
        int x = QuartPos.toBlock(quartX);
        int z = QuartPos.toBlock(quartZ);

        long afstand = (long) x * x + (long) z * z;
        // Checks the radius before sampling, so climate is never computed near the middle; `kies`
        // repeats this test, keeping it usable on its own.
        if (afstand < (long) this.straalMidden * this.straalMidden) {
            return this.midden;
        }

        // Temperatuur als streek, vochtigheid als zeldzaamheid, op deze plek:
        DensityFunction.SinglePointContext plek = new DensityFunction.SinglePointContext(x, 0, z);
        int k = kies(afstand, this.straalMidden,
            sampler.temperature().compute(plek),
            sampler.humidity().compute(plek),
            this.drempel);
        // Index 1 or 2 selects `gewoon` entry 0 or 1, and 3 to 6 selects `zeldzaam` entry 0 to 3.
        return k == 0 ? this.midden : (k <= 2 ? this.gewoon.get(k - 1) : this.zeldzaam.get(k - 3));
    }

}
