/*
 * An empty client entry point: init takes the mod bus but registers nothing, so calling it has no
 * effect.
 */
package nl.qualero.guhs.feature.techsaus.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Clientkant van Techsaus. Deze code bevat nog geen clientonderdelen ervan: er is niets
 * te registreren, en {@link nl.qualero.guhs.feature.FeaturesClient} roept dit aan zoals elke module.
 */
public final class TechsausClient {

    /**
     * A private constructor, so the class is only used through its static method.
     */
    private TechsausClient() {}

    /** Nothing of its own to set up on the client yet. */
    public static void init(IEventBus modBus) {
    }
}
