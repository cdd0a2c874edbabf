/*
 * Holds the resource key for the bleekwoud biome, built in the mod's namespace, so code can refer
 * to that biome. register and creative contribute nothing.
 */
package nl.qualero.guhs.feature.bleekwoud;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;

/** Ingangspunt van het bleekwoud: de sleutel van zijn bioom (het bioom zelf staat in de data). */
public final class BleekwoudFeature {

    /**
     * The path bleekwoud must match the name of the biome's data file, otherwise the key resolves
     * to no biome.
     */
    public static final ResourceKey<Biome> BLEEKWOUD = ResourceKey.create(Registries.BIOME, Guhs.id("bleekwoud"));

    private BleekwoudFeature() {}

    /** The biome comes from data: nothing to put on the bus. */
    public static void register(IEventBus modBus) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
