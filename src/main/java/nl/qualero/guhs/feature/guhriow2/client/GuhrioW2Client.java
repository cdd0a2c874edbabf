/*
 * Client-side hook whose init receives the mod event bus but registers nothing.
 */
package nl.qualero.guhs.feature.guhriow2.client;

import net.neoforged.bus.api.IEventBus;

public final class GuhrioW2Client {

    public static void init(IEventBus modBus) {
    }

    private GuhrioW2Client() {
    }
}
