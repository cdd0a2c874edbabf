/*
 * Gives Knus the same register and payloads entry points as every other feature, so the feature
 * list can call it uniformly. Both methods are empty, and the private constructor prevents
 * instances.
 */
package nl.qualero.guhs.feature.knus;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ingangspunt van Knus. De code bevat de haken in guhs ({@link GuhHooks}), de dagdelen en de voortgang ({@link KnusVoortgang}), die andere features vullen: er is niets
 * eigens te registreren, en {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class Knus {

    private Knus() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }

    /** No payload types of its own. */
    public static void payloads(PayloadRegistrar registrar) {
    }
}
