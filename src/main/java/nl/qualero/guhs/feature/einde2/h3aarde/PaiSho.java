package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Pai Sho — een spelletje over {@value #N}×{@value #N} velden. Twee spelers leggen om de
 * beurt een tegel; wie alle vijf cellen van een lotus (zie {@link #LOTUSSEN}) heeft, wint.
 * Vol bord zonder winnaar: gelijk.
 * <p>Pure logica zonder Minecraft: het bord is een String van {@code a}/{@code b}/{@code .}
 * (index = rij*N+kolom).</p>
 */
public final class PaiSho {

    private PaiSho() {
    }

    public static final int N = 5;
    public static final char LEEG = '.';
    public static final char A = 'a', B = 'b';
    public static final String NIEUW = ".".repeat(N * N);

    /** Alle lotussen: een middenpunt met zijn vier rechte buren (een plus). */
    public static final List<int[]> LOTUSSEN;

    static {
        // Centres run from 1 to N-2, so with N=5 there are 9 lotuses. Each is stored as centre,
        // north, east, south, west.
        var uit = new ArrayList<int[]>();
        for (int y = 1; y < N - 1; y++) {
            for (int x = 1; x < N - 1; x++) {
                // For example, centre (2,2) gives cells 12, 7, 13, 17, 11.
                uit.add(new int[] {
                        cel(x, y), cel(x, y - 1), cel(x + 1, y), cel(x, y + 1), cel(x - 1, y)});
            }
        }
        LOTUSSEN = List.copyOf(uit);
    }

    /** Index van kolom x en rij y. */
    public static int cel(int x, int y) {
        return y * N + x;
    }

    /** De winnaar ({@code a} of {@code b}), of {@code .} als er (nog) niemand een hele lotus heeft. */
    public static char winnaar(String bord) {
        for (int[] l : LOTUSSEN) {
            char c = bord.charAt(l[0]);
            // l[0] is the centre, so a lotus with an empty centre is skipped at once.
            if (c == LEEG) continue;
            boolean heel = true;
            for (int i = 1; i < l.length && heel; i++) heel = bord.charAt(l[i]) == c;
            if (heel) return c;
        }
        return LEEG;
    }

    /** De cellen van de winnende lotus, of leeg. */
    public static int[] winnendeLotus(String bord) {
        for (int[] l : LOTUSSEN) {
            char c = bord.charAt(l[0]);
            if (c == LEEG) continue;
            boolean heel = true;
            for (int i = 1; i < l.length && heel; i++) heel = bord.charAt(l[i]) == c;
            // A copy is returned so callers cannot change the shared LOTUSSEN arrays.
            if (heel) return l.clone();
        }
        return new int[0];
    }

    public static boolean vol(String bord) {
        return bord.indexOf(LEEG) < 0;
    }

    public static boolean klaar(String bord) {
        return winnaar(bord) != LEEG || vol(bord);
    }

    /** Wie aan de beurt is — {@code a} begint altijd. */
    public static char beurt(String bord) {
        int a = 0, b = 0;
        for (int i = 0; i < bord.length(); i++) {
            a += bord.charAt(i) == A ? 1 : 0;
            b += bord.charAt(i) == B ? 1 : 0;
        }
        // Equal counts mean it is a's turn, so 'a' moves first. The board itself is not checked
        // for validity.
        return a <= b ? A : B;
    }

    /** Die zet: een kopie van {@code bord}, of {@code null} als die niet mag (klaar, bezet,
     * niet jouw beurt, of niet op het bord). */
    public static String zet(String bord, int cel, char wie) {
        // The range check comes first so charAt never sees an out-of-range index.
        if (cel < 0 || cel >= N * N || bord.charAt(cel) != LEEG || klaar(bord) || beurt(bord) != wie) {
            return null;
        }
        return bord.substring(0, cel) + wie + bord.substring(cel + 1);
    }

    public static char ander(char wie) {
        // Any value other than 'a', including '.', maps to 'a'.
        return wie == A ? B : A;
    }

    /**
     * De bot-zet: eerst eigen winst, dan de winst van de tegenstander blokkeren, anders
     * met een kans {@code foutKans} zomaar iets en anders de cel met de beste score over
     * de lotussen waar hij in ligt, met een kleine voorkeur voor het midden.
     * Geeft -1 als het bord vol is.
     */
    public static int guhZet(String bord, char wie, Random r, double foutKans) {
        var vrij = new ArrayList<Integer>();
        for (int i = 0; i < bord.length(); i++) if (bord.charAt(i) == LEEG) vrij.add(i);
        // Returns -1 only for a full board; a board that is already won is not rejected.
        if (vrij.isEmpty()) return -1;

        for (int c : vrij) {
            if (winnaar(bord.substring(0, c) + wie + bord.substring(c + 1)) == wie) return c;
        }
        char ander = ander(wie);
        for (int c : vrij) {
            if (winnaar(bord.substring(0, c) + ander + bord.substring(c + 1)) == ander) return c;
        }
        // The random mistake is drawn only after winning and blocking, so the bot never misses
        // either.
        if (r.nextDouble() < foutKans) return vrij.get(r.nextInt(vrij.size()));

        int beste = vrij.get(0);
        // Starting at -1 means the first free cell always replaces the default.
        double score = -1;
        for (int c : vrij) {
            double s = r.nextDouble() * 0.1
                    + (c == cel(N / 2, N / 2) ? 0.5 : 0); // kleine voorkeur centrum
            for (int[] l : LOTUSSEN) {
                boolean in = false;
                int eigen = 0, zijn = 0;
                for (int q : l) {
                    in |= q == c;
                    eigen += bord.charAt(q) == wie ? 1 : 0;
                    zijn += bord.charAt(q) == ander ? 1 : 0;
                }
                if (!in) continue;
                // An empty lotus scores 1 + 0.5 = 1.5. On an empty board the centre lies in 5
                // lotuses and scores about 5×1.5+0.5=8. Corners lie in no lotus and score only the
                // noise.
                if (zijn == 0) s += 1 + eigen * eigen;   // tegel hier zinnig voor mij
                if (eigen == 0) s += 0.5 * (1 + zijn * zijn); // een lotus van de ander verstoren
            }
            if (s > score) {
                score = s;
                beste = c;
            }
        }
        return beste;
    }
}
