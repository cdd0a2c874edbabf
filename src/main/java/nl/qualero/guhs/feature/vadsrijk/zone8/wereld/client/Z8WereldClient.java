/*
 * Client-side setup entry point for zone 8; init receives the mod event bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wereld.client;

import net.neoforged.bus.api.IEventBus;

/** Client-setup voor Zone 8; voorlopig leeg. */
public final class Z8WereldClient {
    private Z8WereldClient() {}

    public static void init(IEventBus modBus) {
    }
}
