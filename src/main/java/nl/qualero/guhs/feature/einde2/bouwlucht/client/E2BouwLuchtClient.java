/*
 * Client-side setup hook for this feature that registers nothing on the mod event bus.
 */
package nl.qualero.guhs.feature.einde2.bouwlucht.client;

import net.neoforged.bus.api.IEventBus;

/**
 * E2-bouw-luchtingang client-wiring.
 */
public final class E2BouwLuchtClient {

    public static void init(IEventBus modBus) {
        // Niets te registreren.
    }

    private E2BouwLuchtClient() {}
}
