/*
 * A stateless holder for the cloud client part, whose init accepts the mod event bus and adds no
 * listeners.
 */
package nl.qualero.guhs.feature.bio.wereld.client;

import net.neoforged.bus.api.IEventBus;

/** Clientkant van de wereld: de wolken. */
public final class WolkClient {

    private WolkClient() {}

    /**
     * Hangt dit clientdeel aan de mod-bus. Het tekenen ervan staat niet in de code, dus er is
     * niets om aan te hangen.
     */
    public static void init(IEventBus modBus) {
    }
}
