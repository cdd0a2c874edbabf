package nl.qualero.guhs.feature.erfenis.kaart;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.world.TikWacht;

/**
 * De server-kaart: registreert het commando, de tik, de inlog- en opstart-hooks en de payloads.
 */
public final class KaartFeature
{
    /** De data-bron van de kaart; standaard de erfenis. */
    public static KaartBron BRON = new KaartBronErfenis();

    private KaartFeature() {}

    public static void register(final IEventBus modBus)
    {
        NeoForge.EVENT_BUS.addListener(KaartCommando::register);
        // The tick is registered under this name with TikWacht.
        nl.qualero.guhs.world.TikWacht.post("KaartServer.tick", KaartServer::tick);
        // Only server-side players are handled.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p)
            {
                Handje.bijInloggen(p);
            }
        });
        // Bij serverstart: kaartserver herstarten en de NPC-bases verzorgen.
        NeoForge.EVENT_BUS.addListener((final ServerStartedEvent e) -> {
            KaartServer.herstart();
            KaartBronErfenis.zorgNpcBases(e.getServer());
        });
    }

    public static void payloads(final PayloadRegistrar registrar)
    {
        KaartPayloads.register(registrar);
    }
}
