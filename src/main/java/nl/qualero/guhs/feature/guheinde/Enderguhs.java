/*
 * Reads the player's saved Guheinde win count. A missing entry counts as 0, so heeftVerslagen is
 * true only after at least one stored win.
 */
package nl.qualero.guhs.feature.guheinde;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.quest.GuhQuests;

/** De Enderguhs van het Guheinde: wie ze verslagen heeft, staat met zijn aantal overwinningen in zijn data. */
public final class Enderguhs {

    /** Hoe vaak de speler het gevecht in het Guheinde won. */
    public static final String WINS = "guhs_guheinde_wins";

    private Enderguhs() {}

    public static boolean heeftVerslagen(ServerPlayer p) {
        return GuhQuests.saved(p).getIntOr(WINS, 0) > 0;
    }
}
