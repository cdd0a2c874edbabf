/*
 * Offers a static client init hook that takes the mod event bus; its body is empty, so calling it
 * registers nothing.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld.client;

import net.neoforged.bus.api.IEventBus;

public final class Z9WereldClient {
    private Z9WereldClient() {
    }

    public static void init(IEventBus modBus) {
    }
}
