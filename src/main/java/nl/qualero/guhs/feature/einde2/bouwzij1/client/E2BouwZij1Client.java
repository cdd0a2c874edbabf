package nl.qualero.guhs.feature.einde2.bouwzij1.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Cliëntkant van de eerste zij-bouw van het einde; er valt hier niets te registreren.
 */
public final class E2BouwZij1Client {

    /**
     * Only called with the mod bus; nothing is registered here on the client side.
     */
    public static void init(IEventBus modBus) {
    }

    private E2BouwZij1Client() {
    }
}
