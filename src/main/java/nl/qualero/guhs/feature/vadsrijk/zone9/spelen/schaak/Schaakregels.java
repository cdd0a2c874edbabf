/*
 * Chess rules over a board held as a char[64], where square index is file + 8 × rank (a1 is 0, h8
 * is 63), uppercase letters are white, lowercase are black and 0 is empty. zetten builds candidate
 * moves per piece letter through stap and glij, then keeps only those that, played on a copy by
 * doe, leave the mover's king unattacked according to schaak and aangevallen. mat, matzetten and
 * matInTwee build on zetten by replaying every white move and black reply.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak;

import java.util.ArrayList;
import java.util.List;

/**
 * De schaakregels achter de puzzels: legale zetten, schaak, mat, mat in één en mat in twee.
 */
public final class Schaakregels {

    /**
     * Direction steps (dx, dy) for straight lines, diagonals and the eight knight jumps; the king
     * takes one step along both RECHT and SCHUIN.
     */
    private static final int[][] RECHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] SCHUIN = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] PAARD = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};

    /** Een zet is gewoon van-naar; de namen lopen van a1 naar h8. */
    public record Zet(int van, int naar) {
        public static Zet van(String s) {
            // Reads the first four characters as two square names, so "e2e4" gives Zet(12, 28).
            return new Zet(vak(s.substring(0, 2)), vak(s.substring(2, 4)));
        }

        @Override
        public String toString() {
            return naam(van) + naam(naar);
        }
    }

    private Schaakregels() {}

    public static int vak(String s) {
        // The letter gives the file and the digit the rank: "g5" is 6 + 8 × 4 = 38.
        return s.charAt(0) - 'a' + 8 * (s.charAt(1) - '1');
    }

    public static String naam(int v) {
        // Inverse of vak: 38 % 8 = 6 gives 'g' and 38 / 8 = 4 gives '5'.
        return "" + (char) ('a' + v % 8) + (char) ('1' + v / 8);
    }

    public static boolean wit(char c) {
        return c>= 'A' && c<= 'Z';
    }

    static int zoek(char[] b, char c) {
        for (int i = 0; i< 64; i++) {
            if (b[i] == c) return i;
        }
        return -1;
    }

    /** Staat dit vak aangevallen door wit/zwart? */
    public static boolean aangevallen(char[] b, int v, boolean doorWit) {
        // Looks outward from the square for an attacker of the asked colour: knight jumps, an
        // adjacent king, a pawn, then the first piece on each line.
        int x = v % 8, y = v / 8;
        for (int[] d : PAARD) {
            if (is(b, x + d[0], y + d[1], doorWit ? 'N' : 'n')) return true;
        }
        for (int dx = -1; dx<= 1; dx++) {
            for (int dy = -1; dy<= 1; dy++) {
                if ((dx != 0 || dy != 0) && is(b, x + dx, y + dy, doorWit ? 'K' : 'k')) return true;
            }
        }
        // White pawns attack upward, so a square on rank y is hit by white pawns on rank y - 1 one
        // file to either side; black pawns attack from rank y + 1.
        int py = y + (doorWit ? -1 : 1);
        char pion = doorWit ? 'P' : 'p';
        if (is(b, x - 1, py, pion) || is(b, x + 1, py, pion)) return true;
        return straal(b, x, y, RECHT, doorWit ? 'R' : 'r', doorWit ? 'Q' : 'q')
            || straal(b, x, y, SCHUIN, doorWit ? 'B' : 'b', doorWit ? 'Q' : 'q');
    }

    private static boolean is(char[] b, int x, int y, char c) {
        return x>= 0 && x< 8 && y>= 0 && y< 8 && b[x + 8 * y] == c;
    }

    private static boolean straal(char[] b, int x, int y, int[][] richting, char c1, char c2) {
        for (int[] d : richting) {
            // Each ray runs to the edge, skipping empty squares; the first piece met ends the ray
            // and counts only if it is one of the two letters, so a queen is found on both ray
            // sets.
            for (int i = x + d[0], j = y + d[1]; i>= 0 && i< 8 && j>= 0 && j< 8; i += d[0], j += d[1]) {
                char c = b[i + 8 * j];
                if (c == 0) continue;
                if (c == c1 || c == c2) return true;
                break;
            }
        }
        return false;
    }

    public static boolean schaak(char[] b, boolean wit) {
        int k = zoek(b, wit ? 'K' : 'k');
        // With no king of that colour on the board, the side is never in check.
        return k>= 0 && aangevallen(b, k, !wit);
    }

    public static char[] doe(char[] b, Zet z) {
        // Plays on a copy so callers keep the original board; the move itself is not checked for
        // legality.
        char[] c = b.clone();
        char s = c[z.van];
        c[z.van] = 0;
        // een pion die aankomt wordt altijd een dame
        c[z.naar] = s == 'P' && z.naar>= 56 ? 'Q' : s == 'p' && z.naar< 8 ? 'q' : s;
        return c;
    }

    /** Alle legale zetten van wit of zwart. */
    public static List<Zet> zetten(char[] b, boolean wit) {
        List<Zet> l = new ArrayList<>();
        for (int v = 0; v< 64; v++) {
            char s = b[v];
            if (s == 0 || wit(s) != wit) continue;
            int x = v % 8, y = v / 8;
            switch (Character.toUpperCase(s)) {
                case 'P' -> {
                    int d = wit ? 1 : -1;
                    // The double step from the starting rank (1 for white, 6 for black) is only
                    // tried when the single step is free, so a blocked pawn cannot jump.
                    if (vrij(b, x, y + d)) {
                        l.add(new Zet(v, v + 8 * d));
                        if (y == (wit ? 1 : 6) && vrij(b, x, y + 2 * d)) l.add(new Zet(v, v + 16 * d));
                    }
                    // Diagonal steps are only captures of an opposing piece; bounds are checked
                    // first so the index stays on the board.
                    for (int dx = -1; dx<= 1; dx += 2) {
                        if (x + dx>= 0 && x + dx< 8 && y + d>= 0 && y + d< 8
                            && b[v + 8 * d + dx] != 0 && wit(b[v + 8 * d + dx]) != wit) {
                            l.add(new Zet(v, v + 8 * d + dx));
                        }
                    }
                }
                case 'N' -> stap(b, l, v, wit, PAARD);
                case 'K' -> { stap(b, l, v, wit, RECHT); stap(b, l, v, wit, SCHUIN); }
                case 'R' -> glij(b, l, v, wit, RECHT);
                case 'B' -> glij(b, l, v, wit, SCHUIN);
                // Any other letter, the queen among them, slides both straight and diagonally.
                default -> { glij(b, l, v, wit, RECHT); glij(b, l, v, wit, SCHUIN); }
            }
        }
        // Pins and moves into check are removed here, after generation, by testing each move on a
        // copy.
        l.removeIf(z -> schaak(doe(b, z), wit));
        return l;
    }

    private static boolean vrij(char[] b, int x, int y) {
        return y>= 0 && y< 8 && b[x + 8 * y] == 0;
    }

    private static void stap(char[] b, List<Zet> l, int v, boolean wit, int[][] richting) {
        for (int[] d : richting) {
            int i = v % 8 + d[0], j = v / 8 + d[1];
            // A step lands on an empty square or captures an opposing piece; an own piece blocks
            // it.
            if (i>= 0 && i< 8 && j>= 0 && j< 8 && (b[i + 8 * j] == 0 || wit(b[i + 8 * j]) != wit)) {
                l.add(new Zet(v, i + 8 * j));
            }
        }
    }

    private static void glij(char[] b, List<Zet> l, int v, boolean wit, int[][] richting) {
        for (int[] d : richting) {
            for (int i = v % 8 + d[0], j = v / 8 + d[1]; i>= 0 && i< 8 && j>= 0 && j< 8; i += d[0], j += d[1]) {
                char c = b[i + 8 * j];
                // A slide stops before an own piece and just after taking an opposing one.
                if (c != 0 && wit(c) == wit) break;
                l.add(new Zet(v, i + 8 * j));
                if (c != 0) break;
            }
        }
    }

    /** Staat hij mat — schaak en niemand kan ontsnappen? */
    public static boolean mat(char[] b, boolean wit) {
        // Stalemate, with no check but no moves, does not count as mate.
        return schaak(b, wit) && zetten(b, wit).isEmpty();
    }

    /** Wit's zetten die meteen mat zijn. */
    public static List<Zet> matzetten(char[] b) {
        List<Zet> l = zetten(b, true);
        l.removeIf(z -> !mat(doe(b, z), false));
        return l;
    }

    /**
     * Mat in twee: wit's zetten waarna zwart nog een zet heeft en elk antwoord van zwart
     * een mat in één toelaat.
     */
    public static List<Zet> matInTwee(char[] b) {
        List<Zet> l = zetten(b, true);
        l.removeIf(z -> {
            char[] c = doe(b, z);
            List<Zet> antw = zetten(c, false);
            // A key is dropped when black has no reply at all, so a key that mates or stalemates
            // at once is not a mate in two, or when any single reply leaves white without a mate
            // in one.
            return antw.isEmpty() || antw.stream().anyMatch(a -> matzetten(doe(c, a)).isEmpty());
        });
        return l;
    }
}
