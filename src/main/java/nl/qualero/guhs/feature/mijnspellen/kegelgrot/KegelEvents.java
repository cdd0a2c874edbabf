/*
 * Hands any server player who logs out to KegelGame.leave. The static @SubscribeEvent method runs
 * only once the class is registered on the game event bus.
 */
package nl.qualero.guhs.feature.mijnspellen.kegelgrot;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Wie de server verlaat, laat zijn partij kegelen (en zijn geleende wolbal) achter. */
public final class KegelEvents {
    private KegelEvents() {
    }

    @SubscribeEvent
    public static void uitgelogd(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) KegelGame.leave(p);
    }
}
