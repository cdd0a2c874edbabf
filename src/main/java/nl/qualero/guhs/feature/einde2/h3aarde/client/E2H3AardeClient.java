/*
 * Client setup hook on the mod event bus that registers nothing.
 */
package nl.qualero.guhs.feature.einde2.h3aarde.client;

import net.neoforged.bus.api.IEventBus;

public final class E2H3AardeClient {

    public static void init(IEventBus modBus) {}

    private E2H3AardeClient() {}
}
