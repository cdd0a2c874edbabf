/*
 * Holds the client-side entry point for bouwzij2; init accepts the mod bus without using it.
 */
package nl.qualero.guhs.feature.einde2.bouwzij2.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-kant van bouwzij2.
 */
public final class E2BouwZij2Client {

    public static void init(IEventBus modBus) {
    }

    private E2BouwZij2Client() {}
}
