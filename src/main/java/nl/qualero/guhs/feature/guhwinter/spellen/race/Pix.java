/*
 * Holds fixed pixel sprites, written as rows of letters with a letter-to-color table, and draws
 * them onto a Doek. teken walks each row, skips '.' and ' ' cells, and turns each run of one
 * repeated letter into a one-pixel-high rectangle through d.rect. The sprites are static
 * constants, and drawing keeps no state between calls.
 */
package nl.qualero.guhs.feature.guhwinter.spellen.race;

import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Doek;

/** Pixel-sprites als rijen letters; elke letter verwijst naar een kleur, '.' en ' ' zijn doorzichtig. */
public final class Pix {
    private Pix() {}

    /**
     * The index of a letter in letters picks its color in kleuren, so both must be in the same
     * order and kleuren needs at least letters.length() entries.
     */
    public record Sprite(String[] rijen, String letters, int[] kleuren) {
        /**
         * Width comes from the first row only, so an empty rijen array fails here.
         */
        public int breed() { return rijen[0].length(); }
        public int hoog() { return rijen.length; }
        int kleur(char c) {
            int i = letters.indexOf(c);
            // A letter not found in letters maps to 0, and teken then draws nothing for it.
            return i < 0 ? 0 : kleuren[i];
        }
    }

    // letter op index i in L_GUH krijgt kleur K_GUH[i]
    private static final String L_GUH = "kprRwbgfPs";
    /**
     * Every value has alpha 0xFF, so none equals 0 and none is skipped as transparent by teken.
     */
    private static final int[] K_GUH = { 0xFF3A1E2E, 0xFFFF9EC4, 0xFFE0384C, 0xFFFF6A7E,
            0xFFFFFFFF, 0xFF4A7BE0, 0xFFFFD34E, 0xFFFFF4C0, 0xFFFFC2DA, 0xFF2A1A26 };

    public static final Sprite GUH_A = new Sprite(new String[] {
        "......ff....", "...kkkkf....", "..krrRrkf...", ".krrrrrrk...", ".kkkkkkkk...",
        "kpppppppppk.", "kpPpppppppk.", "kppppppppsk.", "kwwwwwwwwwk.",
        "kbbggbbggbk.", "kbbggbbggbk.", ".kbggbbggk..", "..kkkkkkk...",
        "..kk...kk...", "..kk........" }, L_GUH, K_GUH);

    /**
     * Differs from GUH_A only in its bottom row.
     */
    public static final Sprite GUH_B = new Sprite(new String[] {
        "......ff....", "...kkkkf....", "..krrRrkf...", ".krrrrrrk...", ".kkkkkkkk...",
        "kpppppppppk.", "kpPpppppppk.", "kppppppppsk.", "kwwwwwwwwwk.",
        "kbbggbbggbk.", "kbbggbbggbk.", ".kbggbbggk..", "..kkkkkkk...",
        "..kk...kk...", ".......kk..." }, L_GUH, K_GUH);

    public static final Sprite GUH_BUK = new Sprite(new String[] {
        "....kkkkff..", "..kkrrRrrkf.", ".kkkkkkkkkk.", "kpPpppppppk.",
        "kwwwwwwwwwk.", "kbbggbbggbk.", ".kkkkkkkkk..", "..kk...kk..." }, L_GUH, K_GUH);

    public static final Sprite GUH_PLOF = new Sprite(new String[] {
        "..g.....g...", "...kkkkkk...", "..kppppppk..", ".kpkpppkpk..", ".kppkppkpk..",
        ".kpkpppkpk..", ".kppppppppk.", "kwwwwwwwwwk.", "kbbggbbggbk.",
        ".kkkkkkkkk..", "..........rr", ".........rrr" }, L_GUH, K_GUH);

    /**
     * Uses its own table, with 'W' and 's' colors not found in L_GUH.
     */
    public static final Sprite OZOVADS = new Sprite(new String[] {
        "....kk....kk....", "...kwwk..kwwk...", "...kwwwkkwwwk...", "..kwwwwwwwwwwk..",
        ".kwwwrrrrrrwwwk.", ".kwwrrgggggrwwk.", ".kwwrrrrrrrrwwk.", ".kwwwwwwwwwwwwk.",
        ".kWwwwwwwwwwwWk.", "..kwwwkssswwwk..", "..kwwk.sss.kwwk.", "..kWWk.sss.kWWk.",
        "..kkkk..s..kkkk." },
        "kwWrgs", new int[] { 0xFF3A1E2E, 0xFFFFFFFF, 0xFFD0D8E8, 0xFFE0384C, 0xFFFFD34E, 0xFFB8BCC8 });

    public static final Sprite PEPERNOOT = new Sprite(new String[] {
        ".hbb.", "hbbBb", "bbbbb", "bBbbB", ".bbb." }, "hbB",
        new int[] { 0xFFE8B27A, 0xFFC98A4B, 0xFF8E5A2B });

    public static final Sprite LETTER = new Sprite(new String[] {
        ".gggggg.", "gccccccg", "gccggggg", "gcccccg.", ".gccccg.", ".gggccg.", "gggggccg", "gccccccg", ".gggggg." },
        "gc", new int[] { 0xFFFFD34E, 0xFF5A3420 });

    public static final Sprite HOEFIJZER = new Sprite(new String[] {
        "gg....gg", "gG....Gg", "gg....gg", "gG....Gg",
        "gg....gg", ".gg..gg.", ".gGggGg.", "..gggg..", }, "gG", new int[] { 0xFFFFD34E, 0xFFB08A2A });

    /** Tekent de sprite met (x, y) als linkerbovenhoek; opeenvolgende gelijke letters worden één rechthoek. */
    public static void teken(Doek d, Sprite s, int x, int y) {
        for (int r = 0; r < s.rijen.length; r++) {
            String rij = s.rijen[r];
            int k = 0;
            while (k < rij.length()) {
                char c = rij.charAt(k);
                if (c == '.' || c == ' ') { k++; continue; }
                // With "..kk...kk..." as row 13 at x = 10, this loop yields rect(12, y + 13, 2, 1)
                // and rect(17, y + 13, 2, 1).
                int start = k;
                while (k < rij.length() && rij.charAt(k) == c) k++;
                int kleur = s.kleur(c);
                // The run width is k - start, because k now points just past the last equal
                // letter.
                if (kleur != 0) d.rect(x + start, y + r, k - start, 1, kleur);
            }
        }
    }
}
