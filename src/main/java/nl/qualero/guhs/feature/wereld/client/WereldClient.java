/*
 * Client setup entry point: init takes the mod event bus and does nothing with it.
 */
package nl.qualero.guhs.feature.wereld.client;

import net.neoforged.bus.api.IEventBus;

public final class WereldClient {

    public static void init(IEventBus modBus) {
    }

    private WereldClient() {}
}
