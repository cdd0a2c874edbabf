/*
 * Turns a board id into a row record and formats tick counts as a clock string.
 */
package nl.qualero.guhs.quest;

import javax.annotation.Nullable;

/** De Highscores-bladzijde: per bord een rij, en hoe tijden erop staan. */
public final class Highscores {

    /** Een rij op de bladzijde: een puntenbord. */
    public record Game(String bord) {}

    private Highscores() {}

    /** De rij van dit bord, of null voor een leeg id. */
    @Nullable
    public static Game game(String bord) {
        // Null and the empty string both give null.
        return bord == null || bord.isEmpty() ? null : new Game(bord);
    }

    /** Een tijd in ticks als m:ss.t (tienden van seconden). */
    public static String tijd(int ticks) {
        // Two ticks make a tenth of a second and negative values clamp to zero; e.g. 1234 ticks
        // gives 617 tenths and 61 seconds, shown as 1:01.7.
        int tienden = Math.max(0, ticks) / 2;
        int sec = tienden / 10;
        return String.format("%d:%02d.%d", sec / 60, sec % 60, tienden % 10);
    }
}
