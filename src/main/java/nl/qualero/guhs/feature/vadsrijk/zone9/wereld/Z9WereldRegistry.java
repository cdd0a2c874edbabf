package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/** Zone 9 — the storybook. Registers the zone's own blocks, paper items,
 *  world generation and state. */
public final class Z9WereldRegistry {

    private Z9WereldRegistry() {}

    /**
     * Blocks and paper items are registered on the mod bus first; Z9Wereld.register takes no bus.
     */
    public static void register(IEventBus modBus) {
        Z9Blokken.register(modBus);
        Z9Papiertje.register(modBus);

        Z9Wereld.register();

        Z9Stand.register(modBus);
    }
}
