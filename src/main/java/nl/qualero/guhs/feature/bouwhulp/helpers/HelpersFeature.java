/*
 * Connects player events to Aanwijzen on the game event bus: a right-click on a block goes to
 * Aanwijzen.klik, and a logout passes the player's UUID to Aanwijzen.weg.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class HelpersFeature {
    public static void register(IEventBus modBus) {
        // klik-afhandeling met hoge prioriteit
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (PlayerInteractEvent.RightClickBlock ev) -> Aanwijzen.klik(ev));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent ev) -> Aanwijzen.weg(ev.getEntity().getUUID()));
    }

    private HelpersFeature() {}
}
