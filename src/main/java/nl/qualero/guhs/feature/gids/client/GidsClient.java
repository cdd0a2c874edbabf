/*
 * Client entry point whose init only sets up the VerhalenCache.
 */
package nl.qualero.guhs.feature.gids.client;

import net.neoforged.bus.api.IEventBus;

public final class GidsClient {

    public static void init(IEventBus modBus) {
        VerhalenCache.init();
    }

    private GidsClient() {
    }
}
