/*
 * Client entry point for techklus: init takes the mod bus and registers nothing.
 */
package nl.qualero.guhs.feature.techklus.client;

import net.neoforged.bus.api.IEventBus;

public final class TechklusClient {

    public static void init(IEventBus modBus) {}

    private TechklusClient() {}
}
