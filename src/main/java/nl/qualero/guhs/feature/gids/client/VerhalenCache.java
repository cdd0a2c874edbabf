/*
 * Holds a client start-up hook for the guide's story-line cache, which currently keeps nothing and
 * sets up nothing.
 */
package nl.qualero.guhs.feature.gids.client;

/** Wat de client van de verhaallijnen weet, voor de gids. */
public final class VerhalenCache {

    private VerhalenCache() {}

    /**
     * Richt de cache in bij het opstarten van de client. Geen bericht in de code stuurt de stand
     * van de verhalen naar de client, dus er valt niets te bewaren en niets in te richten.
     */
    public static void init() {
    }
}
