package nl.qualero.guhs.feature.einde2.spd2finale.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-kant van de D2-finale; er is hier niets te registreren.
 */
public final class E2SpD2FinaleClient {
    private E2SpD2FinaleClient() {}

    /**
     * Registers nothing on the mod bus, so calling this has no effect.
     */
    public static void init(IEventBus modBus) {}
}
