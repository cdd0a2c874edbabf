/*
 * Client-side entry point for Klusjes: a class that cannot be instantiated, with an empty init
 * that the shared client setup calls like every other module's.
 */
package nl.qualero.guhs.feature.klusjes.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Clientkant van Klusjes. Deze code bevat nog geen clientonderdelen ervan: er is niets
 * te registreren, en {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class KlusjesClient {

    private KlusjesClient() {}

    /** Nothing of its own to set up on the client yet. */
    public static void init(IEventBus modBus) {
    }
}
