/*
 * Chooses biomes by the park's zone layout rather than by climate noise. Each query converts quart
 * coordinates to blocks, asks ParkData for the biome zone there and looks it up in an array built
 * from the configured zone-name map. Positions outside every zone, and zone names with no entry in
 * the map, get the decor biome.
 */
package nl.qualero.guhs.feature.safari;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Eén biome per biome-zone van het park; buiten de zones de decor-biome.
 */
public class SafariBiomeSource extends BiomeSource {
    /**
     * Data form: a map from zone name to biome under "zones" and one fallback biome under "decor".
     */
    public static final MapCodec<SafariBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("zones").forGetter(s -> s.zones),
            Biome.CODEC.fieldOf("decor").forGetter(s -> s.decor))
            .apply(i, SafariBiomeSource::new));

    private final Map<String, Holder<Biome>> zones;
    private final Holder<Biome> decor;
    // zone-index --> biome, gecached.
    private Holder<Biome>[] perIndex;

    public SafariBiomeSource(Map<String, Holder<Biome>> zones, Holder<Biome> decor) {
        this.zones = Map.copyOf(zones);
        this.decor = decor;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Duplicates are dropped when several zones share a biome or one equals decor.
        return Stream.concat(zones.values().stream(), Stream.of(decor)).distinct();
    }

    /**
     * Built on the first call from ParkData's zone order and reused afterward. A zone with no
     * entry in the map gets decor.
     */
    private Holder<Biome>[] perIndex() {
        if (perIndex == null) {
            ParkData d = ParkData.get();
            @SuppressWarnings("unchecked")
            Holder<Biome>[] a = new Holder[d.zones.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = zones.getOrDefault(d.zones.get(i), decor);
            }
            perIndex = a;
        }
        return perIndex;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Example: quartX 10 becomes block x 40. A zone index of -1 or one beyond the array gives
        // decor.
        int zone = ParkData.get().biomeZone(QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ));
        Holder<Biome>[] a = perIndex();
        return zone >= 0 && zone < a.length ? a[zone] : decor;
    }
}
