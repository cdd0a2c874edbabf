/*
 * Registers the Bio feature. The boat and animal entity registers go on the mod bus, and the
 * dimension-visit listener goes on the game event bus. The payload and creative-tab hooks add
 * nothing.
 */
package nl.qualero.guhs.feature.bio;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.bio.bouwmeer.BouwMeerSlice;

/**
 * Ingangspunt van Bio: de roeibootjes van het bouwmeer en het bijhouden van bezochte dimensies.
 * {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class BioFeature {

    private BioFeature() {}

    public static void register(IEventBus modBus) {
        BouwMeerSlice.register(modBus);
        nl.qualero.guhs.feature.bio.dieren.DierenSlice.register(modBus);
        // Dimension changes are game events, so this listener goes on NeoForge.EVENT_BUS rather
        // than on the mod bus it received.
        NeoForge.EVENT_BUS.addListener(Bezocht::opWissel);
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** No items of its own for the creative tab. */
    public static void creative(Consumer<ItemStack> output) {
    }
}
