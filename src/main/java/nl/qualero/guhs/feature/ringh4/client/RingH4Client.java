/*
 * Client hook for RingH4. `init` is empty, so calling it registers nothing on the mod bus.
 */
package nl.qualero.guhs.feature.ringh4.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Clientkant van RingH4. Deze code bevat nog geen clientonderdelen ervan: er is niets
 * te registreren, en {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class RingH4Client {

    private RingH4Client() {}

    /** Nothing of its own to set up on the client yet. */
    public static void init(IEventBus modBus) {
    }
}
