/*
 * Client-side initialisation hook: init receives the mod event bus and registers nothing on it.
 */
package nl.qualero.guhs.feature.einde2.bouwvuur.client;

import net.neoforged.bus.api.IEventBus;

public final class E2BouwVuurClient {

    public static void init(IEventBus modBus) {
        // Niets om te registreren.
    }

    private E2BouwVuurClient() {
    }
}
