/*
 * Hooks AudioSpeler into the NeoForge event bus for per-tick handling and music selection, and
 * clears its state when the player logs out.
 */
package nl.qualero.guhs.feature.einde2.audio.client;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Registreert de client-listeners voor muziek en geluid van het einde. */
public final class E2AudioClient {

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(AudioSpeler::onTick);
        // LOW priority runs it after normal-priority listeners, so its override comes later.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, AudioSpeler::onSelectMusic);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> AudioSpeler.wis());
    }

    private E2AudioClient() {
    }
}
