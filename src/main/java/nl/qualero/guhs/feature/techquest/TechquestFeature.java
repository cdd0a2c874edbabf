/*
 * Registers the techquest recipe card under the guhs namespace as a single-stack item. register
 * must put the item register on the mod bus before the card can be used, and creative adds it to a
 * tab.
 */
package nl.qualero.guhs.feature.techquest;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Ingangspunt van de techquest: de receptkaart voor de machines. */
public final class TechquestFeature {

    /**
     * The namespace is written out here as a literal rather than taken from a shared constant.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<TechquestBlocks.Receptkaart> RECEPT_MACHINES = ITEMS.registerItem(
            "techquest_recept_machines", TechquestBlocks.Receptkaart::new, () -> new Item.Properties().stacksTo(1));

    private TechquestFeature() {}

    public static void register(IEventBus modBus) {
        // Without this call the card is never registered, and RECEPT_MACHINES.get() fails.
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(RECEPT_MACHINES.get()));
    }
}
