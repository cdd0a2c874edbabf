/*
 * Holds the plain value records the guide uses to show what a story line still needs and which
 * rewards it gives.
 */
package nl.qualero.guhs.feature.gids;

import javax.annotation.Nullable;

/** Wat de gids bij een verhaallijn toont: wat er nog nodig is, en de beloningen. */
public final class VerhaalStand {

    private VerhaalStand() {}

    /** Een voorwerp dat nodig is: welk (item-id), hoeveel de speler heeft en hoeveel er nodig zijn. */
    public record Nodig(String item, int heb, int nodig) {

        public boolean genoeg() {
            // This is true once the held count reaches the need: 3 of 3 is true, 2 of 3 is false.
            return heb >= nodig;
        }
    }

    /** Een beloning: welk voorwerp (item-id), eventueel een eigen tekst, en of hij al binnen is. */
    public record Beloning(String item, @Nullable String tekstKey, boolean binnen) {

        public Beloning(String item, boolean binnen) {
            // Rewards made this way have no text key of their own.
            this(item, null, binnen);
        }
    }
}
