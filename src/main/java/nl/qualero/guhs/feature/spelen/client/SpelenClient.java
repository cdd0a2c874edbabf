/*
 * Client setup hook that receives the mod event bus and registers nothing.
 */
package nl.qualero.guhs.feature.spelen.client;

import net.neoforged.bus.api.IEventBus;

public final class SpelenClient {
    public static void init(IEventBus modBus) {}
    private SpelenClient() {}
}
