package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;

/**
 * De biome-source, chunk-generator en kaart-feature van vadsrijk.
 */
public final class BiomenRegistry {

    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "guhs");
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "guhs");
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "guhs");

    static {
        // The entries are added in the static block, so they already exist when register(modBus)
        // hands the registers to the bus.
        BIOME_SOURCES.register("vadsrijk_gebieden", () -> VadsrijkBiomeSource.CODEC);
        GENERATORS.register("vadsrijk_kaart", () -> VadsrijkGenerator.CODEC);
        FEATURES.register("vadsrijk_kaart", KaartFeature::new);
    }

    private BiomenRegistry() {}

    /**
     * The registers must be attached to the mod event bus, or the entries above never reach the
     * registries.
     */
    public static void register(IEventBus modBus) {
        BIOME_SOURCES.register(modBus);
        GENERATORS.register(modBus);
        FEATURES.register(modBus);
    }
}
