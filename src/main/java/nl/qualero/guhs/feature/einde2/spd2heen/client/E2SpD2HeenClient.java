package nl.qualero.guhs.feature.einde2.spd2heen.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-side delen van einde2_sp_d2_heen.
 */
public final class E2SpD2HeenClient {
    /**
     * Static-only holder, never instantiated.
     */
    private E2SpD2HeenClient() {}

    /**
     * The event bus is accepted but not used.
     */
    public static void init(IEventBus modBus) {
        // geen client-registraties nodig voor deze feature
    }
}
