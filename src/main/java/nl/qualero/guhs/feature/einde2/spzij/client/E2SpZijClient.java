/*
 * Static holder that cannot be instantiated; its init takes the mod event bus and registers
 * nothing on it.
 */
package nl.qualero.guhs.feature.einde2.spzij.client;

import net.neoforged.bus.api.IEventBus;

public final class E2SpZijClient {

    private E2SpZijClient() {
    }

    public static void init(IEventBus modBus) {
    }
}
