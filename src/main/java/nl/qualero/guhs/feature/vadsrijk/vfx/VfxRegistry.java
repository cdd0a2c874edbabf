package nl.qualero.guhs.feature.vadsrijk.vfx;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Hook voor de Vads-bouwdoos: de VFX-dev-commando's en de payload-registratie. */
public final class VfxRegistry {
    private VfxRegistry() {}

    /** `modBus` wordt niet gebruikt; de commando's hangen via [VfxCommando#register] aan de NeoForge-eventbus. */
    public static void register(IEventBus modBus) {
        // RegisterCommandsEvent fires on the game bus, not the mod bus. It fires each time
        // commands are (re)built.
        NeoForge.EVENT_BUS.addListener(VfxCommando::register);
    }

    /** Registreert de VFX-payloads. */
    public static void payloads(PayloadRegistrar r) {
        VfxPayloads.register(r);
    }
}
