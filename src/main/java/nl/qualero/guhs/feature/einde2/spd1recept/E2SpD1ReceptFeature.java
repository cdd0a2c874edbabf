package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Bedrading van sponsguh-deel 1: registreert het verhaal. Er zijn geen
 * eigen payloads en niets voor de creatieve tab.
 */
public final class E2SpD1ReceptFeature {

    private E2SpD1ReceptFeature() {
    }

    /**
     * Only the story is registered; the mod bus is not used.
     */
    public static void register(IEventBus modBus) {
        E2SpD1Recept.register();
    }

    /**
     * This hook and creative do nothing.
     */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
    }

}
