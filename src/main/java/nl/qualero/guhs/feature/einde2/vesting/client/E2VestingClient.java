/*
 * Client-side hook for the Vesting: init takes the mod event bus and registers nothing.
 */
package nl.qualero.guhs.feature.einde2.vesting.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Client-hook voor de Vesting.
 */
public final class E2VestingClient {

    public static void init(IEventBus modBus) {
    }

    private E2VestingClient() {}
}
