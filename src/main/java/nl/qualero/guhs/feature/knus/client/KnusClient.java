/*
 * Client entry point for Knus, kept so the client setup can call every feature alike. init
 * registers nothing, and the class cannot be instantiated.
 */
package nl.qualero.guhs.feature.knus.client;

import net.neoforged.bus.api.IEventBus;

/**
 * Clientkant van Knus. Het enige clientdeel, {@link KnusToast}, wordt gemaakt door wie een
 * melding toont: er is hier niets op te zetten.
 */
public final class KnusClient {

    private KnusClient() {}

    /** Nothing of its own to set up on the client. */
    public static void init(IEventBus modBus) {
    }
}
