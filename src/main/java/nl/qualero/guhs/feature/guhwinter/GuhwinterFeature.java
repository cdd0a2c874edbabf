/*
 * Gathers the Guhwinter season's parts behind three static entry points that only delegate.
 * register passes the mod event bus to eight parts and sets up GuhwinterZone, KernEvents and
 * GuhwinterCommando without it. payloads hands one registrar to the four parts that take one, and
 * creative hands one item-stack consumer to six parts.
 */
package nl.qualero.guhs.feature.guhwinter;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.guhwinter.hoentjes.GuhwinterHoentjes;
import nl.qualero.guhs.feature.guhwinter.kern.KernEvents;
import nl.qualero.guhs.feature.guhwinter.kern.KernRegistry;
import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesFeature;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcFeature;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterPleinFeature;
import nl.qualero.guhs.feature.guhwinter.spellen.SpellenFeature;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenenFeature;
import nl.qualero.guhs.feature.guhwinter.verhaal.WinterVerhaal;

/**
 * Ingangspunt van het Guhwinter-seizoen: registreert alle onderdelen, hun payloads
 * en hun creative-voorwerpen.
 */
public final class GuhwinterFeature {

    /**
     * The class has only static entry points, so it is never instantiated.
     */
    private GuhwinterFeature() {}

    /**
     * The calls run top to bottom in this order. KernRegistry is the first part to receive the
     * bus.
     */
    public static void register(IEventBus modBus) {
        KernRegistry.register(modBus);
        GuhwinterZone.register();
        KernEvents.register();
        GuhwinterCommando.register();
        GuhwinterHoentjes.register(modBus);
        TekenenFeature.register(modBus);
        GuhwinterNpcFeature.register(modBus);
        GuhwinterPleinFeature.register(modBus);
        SpellenFeature.register(modBus);
        WinterVerhaal.register(modBus);
        LootjesFeature.register(modBus);
    }

    /**
     * Only TekenenFeature, SpellenFeature, WinterVerhaal and LootjesFeature receive the registrar
     * here.
     */
    public static void payloads(PayloadRegistrar registrar) {
        TekenenFeature.payloads(registrar);
        SpellenFeature.payloads(registrar);
        WinterVerhaal.payloads(registrar);
        LootjesFeature.payloads(registrar);
    }

    /**
     * All six parts get the same consumer in this order, so their stacks reach it in that
     * sequence.
     */
    public static void creative(Consumer<ItemStack> output) {
        KernRegistry.creative(output);
        GuhwinterHoentjes.creative(output);
        TekenenFeature.creative(output);
        SpellenFeature.creative(output);
        WinterVerhaal.creative(output);
        LootjesFeature.creative(output);
    }
}
