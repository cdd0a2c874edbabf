/*
 * Feature entry that only switches on the Schijn layer during registration and adds no payloads or
 * items of its own.
 */
package nl.qualero.guhs.feature.bestaand;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van Bestaand: zet de {@link Schijn}-laag aan, waar andere features hun
 * schijnblokken op registreren.
 */
public final class BestaandFeature {

    private BestaandFeature() {}

    /**
     * Schijn.register ignores repeat calls, so calling this twice adds no second set of listeners.
     */
    public static void register(IEventBus modBus) {
        // The layer listens on the game bus; the mod bus is not needed.
        Schijn.register();
    }

    /** Schijn uses vanilla block packets: no payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
