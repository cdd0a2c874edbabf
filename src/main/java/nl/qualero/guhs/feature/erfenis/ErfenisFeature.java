package nl.qualero.guhs.feature.erfenis;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.world.TikWacht;

/**
 * De Erfenis: een eigen base per speler. Registreert de onderdelen,
 * de event-listeners en de payloads.
 */
public final class ErfenisFeature {

    private ErfenisFeature() {}

    /**
     * Sounds and items go on the mod bus passed in; all listeners go on the game bus,
     * NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        ErfenisMuziek.register(modBus);     // SOUNDS + ITEMS
        NeoForge.EVENT_BUS.addListener(ErfenisCommando::register);
        // De basen lopen via de tikwacht verder.
        TikWacht.post("Erfenis.tick", Erfenis::tick);
        NeoForge.EVENT_BUS.addListener(Erfenis::opBreken);
        NeoForge.EVENT_BUS.addListener(Erfenis::opPlaatsen);
        NeoForge.EVENT_BUS.addListener(Erfenis::opKlikBlok);
        NeoForge.EVENT_BUS.addListener(Erfenis::opSlaBlok);
        NeoForge.EVENT_BUS.addListener(Erfenis::opVertrappen);
        NeoForge.EVENT_BUS.addListener(Erfenis::opGriefen);
        NeoForge.EVENT_BUS.addListener(Erfenis::opItem);
        NeoForge.EVENT_BUS.addListener(Erfenis::opSchade);
        // Bewaarde meldingen bij inlog alsnog uitspreken.
        NeoForge.EVENT_BUS.addListener(ErfenisMomenten::opLogin);
        Makelaarstour.init();
        Knusheid.titels();
        Afwerking.init();
        NeoForge.EVENT_BUS.addListener(Guhpension::opJoin);
        // On every server stop, Guhpension.allesWeg runs for that server; the lambda passes the
        // server from the event.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Guhpension.allesWeg(e.getServer()));
    }

    public static void payloads(PayloadRegistrar registrar) {
        ErfenisPayloads.register(registrar);
    }

    /** Wat de creative-tab van de Erfenis draagt. */
    public static void creative(Consumer<ItemStack> output) {
        // Only the music disc is offered. MUZIEKPLAAT.get() needs the item register, which
        // register attaches to the mod bus.
        output.accept(new ItemStack(ErfenisMuziek.MUZIEKPLAAT.get()));
    }
}
