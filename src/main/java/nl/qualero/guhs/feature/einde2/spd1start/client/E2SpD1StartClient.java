package nl.qualero.guhs.feature.einde2.spd1start.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-side van de start: vooralsnog geen eigen client-wiring.
 */
public final class E2SpD1StartClient {

    private E2SpD1StartClient() {
    }

    /**
     * Takes the mod bus but registers nothing on it yet.
     */
    public static void init(IEventBus modBus) {
        // Geen client-wiring nodig.
    }
}
