/*
 * When a server-side player logs out, hands them to KarretjesGame.leave. The static
 * @SubscribeEvent method runs only once the class is registered on the game event bus.
 */
package nl.qualero.guhs.feature.mijnspellen.karretjes;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Wie de server verlaat, laat zijn partij karretjes achter. */
public final class KarretjesEvents {
    private KarretjesEvents() {
    }

    @SubscribeEvent
    public static void uitgelogd(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) KarretjesGame.leave(p);
    }
}
