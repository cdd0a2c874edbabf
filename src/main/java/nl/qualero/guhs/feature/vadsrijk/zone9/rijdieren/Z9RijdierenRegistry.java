package nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The wiring for Zone 9's mounts.
 */
public final class Z9RijdierenRegistry {

    /**
     * Holds only static wiring and is never instantiated.
     */
    private Z9RijdierenRegistry() {
    }

    /**
     * Registers the mounts and the mount command.
     */
    public static void register(IEventBus modBus) {
        // The mounts are registered before the command listener, which runs later on the game
        // event bus.
        Z9Rijdieren.register();
        // The zone-9 mount command.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> Z9RijdierCommando.register(e));
    }

    /** This feature registers no payloads. */
    public static void payloads(PayloadRegistrar registrar) {
    }
}
