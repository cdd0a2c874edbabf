/*
 * Hooks the client side of singleplayer audio onto the game event bus: per-tick playback,
 * background-music selection, and a full reset when the player logs out.
 */
package nl.qualero.guhs.feature.einde2.spaudio.client;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Koppelt de client-kant van de Singleplayer-audio aan de event-bus.
 */
public final class E2SpAudioClient {

    private E2SpAudioClient() {
    }

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(SpAudioSpeler::onTick);
        // LOWEST runs this listener after listeners of higher priority, so its music choice is the
        // last one made.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpAudioSpeler::onSelectMusic);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> SpAudioSpeler.wis());
    }
}
