/*
 * Registers the two baton items in the "guhs" namespace, each stacking to one and the gold one
 * RARE, and wires their concerts into the server lifecycle. register must receive the mod event
 * bus so the deferred items get registered. It also adds a per-tick call that advances every
 * concert and a stop listener that clears them all. creative hands both batons to a creative-tab
 * output.
 */
package nl.qualero.guhs.feature.dirigent;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.world.TikWacht;

/**
 * De dirigent: het stokje en het gouden stokje, de concerten elke tik bijwerken en alle
 * concerten opruimen bij serverstop.
 */
public final class DirigentFeature {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<Dirigeerstokje> STOKJE = ITEMS.registerItem("dirigeerstokje",
            props -> new Dirigeerstokje(props, false), () -> new Item.Properties().stacksTo(1));

    public static final DeferredItem<Dirigeerstokje> GOUDEN_STOKJE = ITEMS.registerItem("gouden_dirigeerstokje",
            props -> new Dirigeerstokje(props, true),
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    private DirigentFeature() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // The tick event argument is ignored. Each tick simply calls Concert.tickAlles.
        TikWacht.post("DirigentFeature:33", e -> {
            Concert.tickAlles();
        });
        // When the server stops, Concert.wisAlles clears every concert.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Concert.wisAlles());
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(STOKJE.get()));
        output.accept(new ItemStack(GOUDEN_STOKJE.get()));
    }
}
