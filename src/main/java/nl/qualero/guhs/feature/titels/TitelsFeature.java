/*
 * Puts the active title in front of a player's name and announces newly earned titles. Three
 * listeners on the game bus do the work, not on the mod bus that is passed in. A name-format hook
 * adds the prefix, a login hook runs a first check, and a tick hook checks every online player
 * every ELKE server ticks.
 */
package nl.qualero.guhs.feature.titels;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.world.TikWacht;

/**
 * Ingangspunt van de titels: de gedragen titel staat voor de naam van de speler, en nieuw behaalde
 * titels worden bij inloggen en daarna geregeld gemeld.
 */
public final class TitelsFeature {

    /** Elke zoveel tikken wordt gekeken of er titels bij zijn gekomen. */
    static final int ELKE = 200;

    private TitelsFeature() {}

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.NameFormat e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                Titels.Titel t = Titels.actief(p);
                // The name is only changed when a title is active, giving "title name" with a
                // single space between them.
                if (t != null) e.setDisplayname(Component.empty().append(t.naam()).append(" ").append(e.getDisplayname()));
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Checking at login announces titles earned while offline and sets the name right
            // away.
            if (e.getEntity() instanceof ServerPlayer p) Titels.kijk(p);
        });
        // Registers a callback with TikWacht under this key that receives the server tick.
        TikWacht.post("TitelsFeature:34", e -> {
            // With ELKE 200 a check runs on ticks 0, 200, 400 and so on, which is every 10 seconds
            // at 20 ticks per second.
            if (e.getServer().getTickCount() % ELKE != 0) return;
            // Each check also refreshes the player's name through kijk.
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) Titels.kijk(p);
        });
    }

    /** The title travels in the player's name: no payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }
}
