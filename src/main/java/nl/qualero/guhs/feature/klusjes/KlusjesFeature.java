/*
 * Registers the farm klus with Klusjes during mod setup. The payload and creative-tab hooks are
 * called like those of other features and add nothing.
 */
package nl.qualero.guhs.feature.klusjes;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.huisje.Klusjes;

/**
 * Ingangspunt van de klusjes: meldt het farm-klusje aan. De klusjes van andere features (scheren,
 * bloemetjes, de kaaskas, de Blubs) melden die features zelf aan.
 */
public final class KlusjesFeature {

    private KlusjesFeature() {}

    public static void register(IEventBus modBus) {
        // One FarmenKlus instance serves every huisje; the state of each run lives in the Taak
        // objects it creates.
        Klusjes.registreer(new FarmenKlus());
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
