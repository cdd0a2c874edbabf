/*
 * Offers one init hook for the mod bus; it is empty, so calling it registers nothing.
 */
package nl.qualero.guhs.feature.guhpolder.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Clientkant van Guhpolder. Deze code bevat nog geen clientonderdelen ervan: er is niets
 * te registreren, en {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class GuhpolderClient {

    /**
     * No instances; only the static init is used.
     */
    private GuhpolderClient() {}

    /** Nothing of its own to set up on the client yet. */
    public static void init(IEventBus modBus) {
    }
}
