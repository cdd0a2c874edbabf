/*
 * Holds the three hooks every feature offers for Spelen: register on the mod event bus, payloads
 * on the network payload registrar, and creative on the creative-tab output consumer. Each is
 * static with an empty body. The private constructor means the class only holds these hooks.
 */
package nl.qualero.guhs.feature.spelen;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van Spelen. Deze code bevat nog geen onderdelen van Spelen: er is niets
 * eigens te registreren, en {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class SpelenFeature {

    private SpelenFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
