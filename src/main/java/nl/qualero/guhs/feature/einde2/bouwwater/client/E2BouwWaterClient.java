/*
 * Client entry point for the water build that registers nothing; init takes the mod bus and
 * returns at once.
 */
package nl.qualero.guhs.feature.einde2.bouwwater.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Cliëntkant van de waterstam-bouw van het einde; er valt hier niets te registreren.
 */
public final class E2BouwWaterClient {

    /**
     * Only called with the mod bus; nothing is registered here on the client side.
     */
    public static void init(IEventBus modBus) {
    }

    private E2BouwWaterClient() {
    }
}
