/*
 * Client hook for Einde 2 biomes; init takes the mod bus and registers nothing.
 */
package nl.qualero.guhs.feature.einde2.biomes.client;

import net.neoforged.bus.api.IEventBus;

public final class E2BiomesClient {
    public static void init(IEventBus modBus) {}

    private E2BiomesClient() {}
}
