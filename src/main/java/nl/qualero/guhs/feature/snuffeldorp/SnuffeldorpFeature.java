/*
 * Holds the common entry point for Snuffeldorp, a static register hook that takes the mod event
 * bus. The private constructor means the class is only a holder for that hook and is never
 * instantiated.
 */
package nl.qualero.guhs.feature.snuffeldorp;

import net.neoforged.bus.api.IEventBus;

/**
 * Ingangspunt van Snuffeldorp. Deze code bevat nog geen onderdelen van Snuffeldorp: er is niets
 * eigens te registreren, en {@link nl.qualero.guhs.feature.Features} roept dit aan zoals elke feature.
 */
public final class SnuffeldorpFeature {

    private SnuffeldorpFeature() {}

    /** Nothing of its own to put on the bus yet. */
    public static void register(IEventBus modBus) {
    }
}
