/*
 * Entry point of the ring story. register creates the chapter lines and turns on the Zicht rules.
 * The feature adds no payloads and no creative items.
 */
package nl.qualero.guhs.feature.ring;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van het ringverhaal: maakt de lijnen van de hoofdstukken aan en zet de
 * {@link Zicht}-regels voor wezens aan.
 */
public final class RingFeature {

    private RingFeature() {}

    public static void register(IEventBus modBus) {
        // Building the lines up front makes every chapter findable by name without a prior call to
        // Ring.lijn.
        Ring.registreer();
        Zicht.register();
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
