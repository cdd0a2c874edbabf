package nl.qualero.guhs.feature.vadsrijk.biomen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * De biome-source en chunk-generator van vadsrijk.
 */
public final class BiomenRegistry {

    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "guhs");
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "guhs");

    static {
        // The entries are added in the static block, so they already exist when register(modBus)
        // hands both registers to the bus.
        BIOME_SOURCES.register("vadsrijk_gebieden", () -> VadsrijkBiomeSource.CODEC);
        GENERATORS.register("vadsrijk_kaart", () -> VadsrijkGenerator.CODEC);
    }

    private BiomenRegistry() {}

    /**
     * Both registers must be attached to the mod event bus, or the codecs above never reach the
     * registries.
     */
    public static void register(IEventBus modBus) {
        BIOME_SOURCES.register(modBus);
        GENERATORS.register(modBus);
    }
}
