/*
 * Sets up sp_d2_heen. Only register does work, by passing to SpD2Heen.register; the payload and
 * creative hooks are empty because the feature has neither.
 */
package nl.qualero.guhs.feature.einde2.spd2heen;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registratie-ingang van sp_d2_heen. Er zijn geen eigen payloads of
 * creative-items.
 */
public final class E2SpD2HeenFeature {
    private E2SpD2HeenFeature() {
    }

    public static void register(IEventBus modBus) {
        SpD2Heen.register();
    }

    public static void payloads(PayloadRegistrar r) {
    }

    public static void creative(Consumer<ItemStack> output) {
    }
}
