package nl.qualero.guhs.feature.techbuis;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van de techbuis. Deze code bevat geen serverdeel van de techbuis (geen blokken,
 * blockentities, menu's of payloads): er is niets te registreren.
 */
public final class TechbuisFeature {

    private TechbuisFeature() {}

    /** Nothing of its own to register. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
