/*
 * Holds a client setup hook that takes the mod event bus and registers nothing on it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.leven.client;

import net.neoforged.bus.api.IEventBus;

public final class Z9LevenClient {

    private Z9LevenClient() {
    }

    public static void init(IEventBus modBus) {
    }
}
