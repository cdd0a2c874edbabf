/*
 * Maps each noise cell to a biome holder by taking an index from VadsrijkBiomen and reading it
 * from an array that is filled once, in the constructor. The constructor resolves one holder for
 * each entry of VadsrijkBiomen.IDS, under the key "vadsrijk_" plus that id in the mod namespace,
 * so array slots and table indices line up exactly. The codec reads only the "oud" biome from
 * data; the other biomes come from the registry getter.
 */
package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import nl.qualero.guhs.Guhs;

/**
 * De biome-bron van vadsrijk: per positie het biome uit de ID-tabel van {@link VadsrijkBiomen}.
 */
public class VadsrijkBiomeSource extends BiomeSource {

    public static final MapCodec<VadsrijkBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryOps.retrieveGetter(Registries.BIOME),
            Biome.CODEC.fieldOf("oud").forGetter(s -> s.oud)
    ).apply(i, i.stable(VadsrijkBiomeSource::new)));

    private final Holder<Biome>[] perIndex;
    private final Holder<Biome> oud;

    @SuppressWarnings("unchecked")
    public VadsrijkBiomeSource(HolderGetter<Biome> biomen, Holder<Biome> oud) {
        this.oud = oud;
        this.perIndex = new Holder[VadsrijkBiomen.IDS.size()];
        for (int i = 0; i < perIndex.length; i++) {
            // getOrThrow makes construction fail as soon as one id in the table has no registered
            // "vadsrijk_<id>" biome.
            perIndex[i] = biomen.getOrThrow(ResourceKey.create(Registries.BIOME,
                    Guhs.id("vadsrijk_" + VadsrijkBiomen.IDS.get(i))));
        }
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // The oud biome is also reported as possible, although no lookup below reads it; distinct
        // drops it if it is already one of the table's holders.
        return Stream.concat(Arrays.stream(perIndex), Stream.of(oud)).distinct();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // QuartPos.toBlock multiplies by 4, and the +2 samples the middle of the 4-block cell:
        // quartX 3 gives block 12, then 14.
        return perIndex[VadsrijkBiomen.index(
                QuartPos.toBlock(quartX) + 2, QuartPos.toBlock(quartY) + 2, QuartPos.toBlock(quartZ) + 2)];
    }

    /** Biome op een blokpositie. */
    public Holder<Biome> biomeOp(int x, int y, int z) {
        return perIndex[VadsrijkBiomen.index(x, y, z)];
    }

    /** Biome per kolom, zonder hoogte. */
    public Holder<Biome> biomeOp(int x, int z) {
        // This is the column variant, with the same slot layout; the sea band is taken at y 64.
        return perIndex[VadsrijkBiomen.index(x, z)];
    }
}
