/*
 * Static entry point: register(modBus) delegates straight to Z7Wereld.register().
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wereld;

import net.neoforged.bus.api.IEventBus;

public final class Z7WereldRegistry {

    private Z7WereldRegistry() {}

    public static void register(IEventBus modBus) {
        Z7Wereld.register();
    }
}
