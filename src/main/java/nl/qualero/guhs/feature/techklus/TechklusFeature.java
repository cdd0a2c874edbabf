/*
 * Entry point of the techklus feature. register only switches on the GebouwKlus tick, and there
 * are no payloads or creative items.
 */
package nl.qualero.guhs.feature.techklus;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Ingangspunt van de techklusjes; {@link GebouwKlus} wordt door de plantagebak geroepen. */
public final class TechklusFeature {

    private TechklusFeature() {}

    /** Zet de tik van de lopende gebouwklusjes ({@link GebouwKlus}) aan. */
    public static void register(IEventBus modBus) {
        // The mod bus is not used, because GebouwKlus.register takes no bus.
        GebouwKlus.register();
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
