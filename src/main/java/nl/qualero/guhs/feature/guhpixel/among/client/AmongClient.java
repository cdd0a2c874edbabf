/*
 * Client-side check for whether a round is running; the package-private inRonde always returns
 * false, so callers never see a running round.
 */
package nl.qualero.guhs.feature.guhpixel.among.client;

/** De clientkant van among us: weet of er voor deze speler een ronde loopt. */
public final class AmongClient {

    private AmongClient() {}

    /**
     * Of er een ronde loopt. De rondes zelf (de server-kant en hun berichten) staan niet in de
     * code, dus er komt geen ronde binnen en er loopt er nooit een.
     */
    static boolean inRonde() {
        return false;
    }
}
