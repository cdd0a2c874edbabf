/*
 * Registers zone 8 world content by delegating to Z8Wereld.register.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wereld;

import net.neoforged.bus.api.IEventBus;

/** Zone 8 — registraties. */
public final class Z8WereldRegistry {
    private Z8WereldRegistry() {}

    public static void register(IEventBus modBus) {
        Z8Wereld.register();
    }
}
