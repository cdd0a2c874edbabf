package nl.qualero.guhs.feature.einde2.spd1recept.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-kant van het recept: er valt hier niets te registreren.
 */
public final class E2SpD1ReceptClient {
    private E2SpD1ReceptClient() {
    }

    /**
     * Registers nothing, and the bus is left unused.
     */
    public static void init(IEventBus modBus) {
    }
}
