/*
 * Static hook whose init takes the mod event bus and currently registers nothing.
 */
package nl.qualero.guhs.feature.eilanden.client;

import net.neoforged.bus.api.IEventBus;

public final class EilandenClient {

    public static void init(final IEventBus modBus) {
        // Nog geen client-specifieke registraties.
    }

    /**
     * A private constructor stops instances from being created outside the class.
     */
    private EilandenClient() {
    }
}
