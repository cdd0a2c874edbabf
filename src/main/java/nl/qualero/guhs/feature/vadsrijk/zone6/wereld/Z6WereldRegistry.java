package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import net.neoforged.bus.api.IEventBus;

/**
 * Zone 6's map feature: its blocks and the world hooks.
 */
public final class Z6WereldRegistry {

    private Z6WereldRegistry() {}

    public static void register(final IEventBus modBus) {
        // Blocks go on the mod bus; Z6Wereld then hooks into the game bus.
        Z6Blokken.register(modBus);
        Z6Wereld.register();
    }
}
