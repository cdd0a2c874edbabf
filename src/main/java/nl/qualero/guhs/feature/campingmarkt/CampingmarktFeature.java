/*
 * Registers the four Campingmarkt tent-cloth items on the mod event bus and offers them in a
 * creative tab. The items are queued in the deferred register as soon as the class loads, register
 * hands that register to the bus, and creative then resolves each holder. So creative must only
 * run after the bus has filled the registry.
 */
package nl.qualero.guhs.feature.campingmarkt;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;

/**
 * Ingangspunt van Campingmarkt. Deze code bevat van Campingmarkt alleen de tentdoeken die de Vredesballon
 * vraagt, als item; {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class CampingmarktFeature {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Guhs.MODID);

    /**
     * Built from the same ITEMS register, so its entries exist only once register has run. The
     * list order is the order the cloths appear in the creative tab.
     */
    public static final List<DeferredItem<Item>> TENTDOEKEN = List.of(ITEMS.registerSimpleItem("campingmarkt_tentdoek_rood"),
            ITEMS.registerSimpleItem("campingmarkt_tentdoek_blauw"), ITEMS.registerSimpleItem("campingmarkt_tentdoek_geel"),
            ITEMS.registerSimpleItem("campingmarkt_tentdoek_rood_trap"));

    private CampingmarktFeature() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    public static void creative(Consumer<ItemStack> output) {
        // One stack of each cloth, in list order. get() needs the registry to have been filled
        // through register.
        TENTDOEKEN.forEach(i -> output.accept(new ItemStack(i.get())));
    }
}
