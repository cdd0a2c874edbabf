/*
 * Lobby spots for game leaders; id() gives the lowercased constant name, such as spel_kussen.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.Locale;

/** De plekken in de wachtruimte waar de spelleiders staan. */
public enum LobbyPlek {
    SPEL_KUSSEN, SPEL_WIEISHET, SPEL_OPEENRIJ;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
