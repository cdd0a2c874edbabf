package nl.qualero.guhs.feature.vadsrijk.toetsen;

import java.util.ArrayList;
import java.util.List;

/**
 * De indeling van het paneel met toetsen, los van de game zodat hij te testen is. Regels staan in volgorde
 * onder elkaar en lopen door naar de volgende kolom; een kop blijft bij zijn eerste toets.
 *
 * Eerst wordt op elke schaal geprobeerd zonder kolommen smaller te maken dan de breedste regel; lukt dat
 * nergens, dan nog eens met smallere kolommen (snijden). Past zelfs dat niet: geen paneel.
 */
public final class ToetsenIndeling {
    /** Marge rond de inhoud van het paneel. */
    public static final int RAND = 5;
    /** Hoogte van de titel. */
    public static final int TITEL_H = 13;
    /** Hoogte van de voet. */
    public static final int VOET_H = 11;
    /** Hoogte van een kopregel. */
    public static final int KOP_H = 13;
    /** Hoogte van een toetsregel. */
    public static final int REGEL_H = 11;
    /** Ruimte tussen twee kolommen. */
    public static final int KOLOM_GAT = 8;
    /** De smalste kolom die bij snijden nog gebruikt wordt. */
    public static final int MIN_KOLOM = 96;

    /** De schalen die geprobeerd worden, van groot naar klein. */
    public static final float[] SCHALEN = {1F, 0.75F, 0.5F};

    /** Eén regel: een kop of een toets, met zijn breedte. */
    public record Regel(boolean kop, int breedte) {}

    /** Waar een regel staat, op schaal 1, gemeten vanaf de linkerbovenhoek van het paneel. */
    public record Plek(int kolom, int x, int y) {}

    /**
     * Een geldige indeling.
     *
     * @param schaal      de schaal waarop het paneel getekend wordt
     * @param kolommen    het aantal gebruikte kolommen (1..3)
     * @param gesneden    of de kolommen smaller zijn dan de breedste regel
     * @param plekken     de plek van elke regel, in de volgorde van de lijst
     */
    public record Uitkomst(float schaal, int kolommen, int kolomBreedte, int breedte, int hoogte, boolean gesneden, List<Plek> plekken) {
        /**
         * Rounded up, so the on-screen size is never smaller than the panel.
         */
        public int schermBreedte() { return (int) Math.ceil(breedte * schaal); }
        public int schermHoogte() { return (int) Math.ceil(hoogte * schaal); }
    }

    private ToetsenIndeling() {}

    private static int hoogte(Regel r) { return r.kop() ? KOP_H : REGEL_H; }

    /**
     * Kiest een indeling die binnen maxB bij maxH past, of {@code null} als er geen is.
     */
    public static Uitkomst kies(List<Regel> regels, int maxB, int maxH, float minSchaal, int titelBreedte) {
        if (regels.isEmpty() || maxB <= 0 || maxH <= 0) return null;

        // De breedte van de breedste regel of van de titel.
        int breedst = titelBreedte;
        for (Regel r : regels) breedst = Math.max(breedst, r.breedte());

        // The uncut pass runs over every scale before any cutting, so a full-width panel at 0.5
        // wins over a cut one at 1.
        for (boolean snijden : new boolean[]{false, true}) {
        for (float s : SCHALEN) {
            // The small margin keeps a minSchaal of 0.75 from skipping scale 0.75 through float
            // rounding.
            if (s < minSchaal - 0.0001F) continue;
            // De beschikbare ruimte, omgerekend naar schaal 1.
            int vb = (int) Math.floor(maxB / s);
            int vh = (int) Math.floor(maxH / s);

            int paneelRand = 5 * 2; // marge links en rechts
            for (int k = 1; k <= 3; k++) {
                // Width per column. For example, vb 220 with two columns gives (220 - 10 - 8) / 2
                // = 101.
                int ruimte = (vb - paneelRand - (k - 1) * KOLOM_GAT) / k;
                int kolomB = (snijden ? Math.min(breedst, ruimte) : breedst);
                // Uncut, the widest line must fit. Cut columns may shrink to the room, but not
                // below MIN_KOLOM.
                if (kolomB > ruimte || kolomB < (snijden ? MIN_KOLOM : 1)) continue;
                List<Plek> p = verdeel(regels, k, kolomB, vh - paneelRand - TITEL_H - VOET_H);
                if (p == null) continue;

                // Gebruikte kolommen en de hoogte van de inhoud.
                int gebruikt = 1, inhoud = 0;
                for (int i = 0; i < p.size(); i++) {
                    Plek pl = p.get(i);
                    gebruikt = Math.max(gebruikt, pl.kolom() + 1);
                    // Plek.y includes the top margin and the title, which are taken off to get the
                    // content height.
                    inhoud = Math.max(inhoud, pl.y() + hoogte(regels.get(i)) - RAND - TITEL_H);
                }
                int b = paneelRand + gebruikt * kolomB + (gebruikt - 1) * KOLOM_GAT;
                // Minstens zo breed als de titel, zolang dat past.
                b = Math.max(b, Math.min(vb, titelBreedte + paneelRand));
                int h = paneelRand + TITEL_H + inhoud + VOET_H;
                // The first fit wins: the largest scale, then the fewest columns.
                return new Uitkomst(s, gebruikt, kolomB, b, h, kolomB < breedst, p);
            }
        }
        }
        return null;
    }

    /**
     * Verdeelt de regels in volgorde over hoogstens k kolommen, met de laagste kolomhoogte die werkt;
     * {@code null} als ze binnen maxInhoud niet passen.
     */
    static List<Plek> verdeel(List<Regel> regels, int k, int kolomB, int maxInhoud) {
        int totaal = 0;
        for (Regel r : regels) totaal += hoogte(r);
        if (maxInhoud <= 0) return null;
        // Start at the even split rounded up and raise it one unit at a time. For example, 290
        // high over 3 columns starts at 97.
        for (int hoog = Math.min(maxInhoud, (totaal + k - 1) / k); hoog <= maxInhoud; hoog++) {
            List<Plek> uit = probeer(regels, k, kolomB, hoog);
            if (uit != null) return uit;
        }
        return null;
    }

    private static List<Plek> probeer(List<Regel> regels, int k, int kolomB, int hoog) {
        List<Plek> uit = new ArrayList<>();
        int kolom = 0, y = 0;
        for (int i = 0; i < regels.size(); i++) {
            Regel r = regels.get(i);
            int h = hoogte(r);
            // Een kop heeft ook plaats nodig voor de toets eronder.
            int nodig = h + (r.kop() && i + 1 < regels.size() && !regels.get(i + 1).kop() ? REGEL_H : 0);
            // Never wrap at the top of a column. A line taller than hoog then fails on the next
            // check.
            if (y > 0 && y + nodig > hoog) { kolom++; y = 0; }
            if (kolom >= k || y + h > hoog) return null;
            uit.add(new Plek(kolom, RAND + kolom * (kolomB + KOLOM_GAT), RAND + TITEL_H + y));
            y += h;
        }
        return uit;
    }
}
