/*
 * Client-side setup entry for the schelpenstad build; its init accepts the mod bus but registers
 * nothing.
 */
package nl.qualero.guhs.feature.einde2.bouwschelpenstad.client;

import net.neoforged.bus.api.IEventBus;

/**
 * E2-bouw-schelpenstad client-wiring.
 */
public final class E2BouwSchelpenstadClient {

    public static void init(IEventBus modBus) {
        // Niets te registreren.
    }

    private E2BouwSchelpenstadClient() {}
}
