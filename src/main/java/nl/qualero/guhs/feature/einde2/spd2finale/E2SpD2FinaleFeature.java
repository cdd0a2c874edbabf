/*
 * Registers the finale's single item, the bellenblazer, in the guhs namespace as an uncommon item
 * that stacks to 1, and hooks it and the finale logic into mod startup. register must receive the
 * mod event bus so the deferred item exists before BELLENBLAZER.get() runs, as it does when
 * creative fills a tab. payloads registers nothing.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class E2SpD2FinaleFeature {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<BellenblazerItem> BELLENBLAZER = ITEMS.registerItem(
            "einde2_sp_d2_finale_bellenblazer", BellenblazerItem::new,
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    private E2SpD2FinaleFeature() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        E2SpD2Finale.register();
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(BELLENBLAZER.get()));
    }
}
