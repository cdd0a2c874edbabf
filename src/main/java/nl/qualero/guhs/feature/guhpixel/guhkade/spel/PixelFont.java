/*
 * Draws text on a Doek as blocky glyphs. A static table maps each supported character to a 3 × 5
 * pattern, and teken walks the text cell by cell, drawing one square per set pixel. breedte and
 * midden use the same pitch of four font pixels per character, so measured and drawn widths agree.
 * The only state is the table, filled once when the class loads.
 */
package nl.qualero.guhs.feature.guhpixel.guhkade.spel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Een klein pixellettertype voor de pixelspelletjes: tekens van 3 bij 5 pixels met één pixel
 * tussenruimte, op een gehele schaal. Kleine letters worden hoofdletters; onbekende tekens blijven
 * leeg maar nemen wel hun plek in.
 */
public final class PixelFont {

    /**
     * Glyph width and height in font pixels; each cell is B + 1 wide, leaving one empty column
     * between characters.
     */
    private static final int B = 3, H = 5;
    /**
     * Key: the character; value: the 15 pattern characters, row after row.
     */
    private static final Map<Character, String> TEKENS = new HashMap<>();

    static {
        // Each glyph: five rows of three, '#' is a pixel.
        String[] lijst = {
            "0###" + "# #" + "# #" + "# #" + "###", "1 # " + "## " + " # " + " # " + "###",
            "2###" + "  #" + "###" + "#  " + "###", "3###" + "  #" + " ##" + "  #" + "###",
            "4# #" + "# #" + "###" + "  #" + "  #", "5###" + "#  " + "###" + "  #" + "###",
            "6###" + "#  " + "###" + "# #" + "###", "7###" + "  #" + " # " + " # " + " # ",
            "8###" + "# #" + "###" + "# #" + "###", "9###" + "# #" + "###" + "  #" + "###",
            "A # " + "# #" + "###" + "# #" + "# #", "B## " + "# #" + "## " + "# #" + "## ",
            "C###" + "#  " + "#  " + "#  " + "###", "D## " + "# #" + "# #" + "# #" + "## ",
            "E###" + "#  " + "## " + "#  " + "###", "F###" + "#  " + "## " + "#  " + "#  ",
            "G###" + "#  " + "# #" + "# #" + "###", "H# #" + "# #" + "###" + "# #" + "# #",
            "I###" + " # " + " # " + " # " + "###", "J  #" + "  #" + "  #" + "# #" + "###",
            "K# #" + "# #" + "## " + "# #" + "# #", "L#  " + "#  " + "#  " + "#  " + "###",
            "M# #" + "###" + "###" + "# #" + "# #", "N## " + "# #" + "# #" + "# #" + "# #",
            "O###" + "# #" + "# #" + "# #" + "###", "P###" + "# #" + "###" + "#  " + "#  ",
            "Q###" + "# #" + "# #" + "###" + "  #", "R## " + "# #" + "## " + "# #" + "# #",
            "S###" + "#  " + "###" + "  #" + "###", "T###" + " # " + " # " + " # " + " # ",
            "U# #" + "# #" + "# #" + "# #" + "###", "V# #" + "# #" + "# #" + "# #" + " # ",
            "W# #" + "# #" + "###" + "###" + "# #", "X# #" + "# #" + " # " + "# #" + "# #",
            "Y# #" + "# #" + " # " + " # " + " # ", "Z###" + "  #" + " # " + "#  " + "###",
            "!" + " # " + " # " + " # " + "   " + " # ", "?" + "###" + "  #" + " ##" + "   " + " # ",
            "." + "   " + "   " + "   " + "   " + " # ", "," + "   " + "   " + "   " + " # " + "#  ",
            ":" + "   " + " # " + "   " + " # " + "   ", "-" + "   " + "   " + "###" + "   " + "   ",
            "+" + "   " + " # " + "###" + " # " + "   ", "/" + "  #" + "  #" + " # " + "#  " + "#  ",
            "%" + "# #" + "  #" + " # " + "#  " + "# #", "'" + " # " + " # " + "   " + "   " + "   ",
            "x" + "   " + "# #" + " # " + "# #" + "   ", "*" + "# #" + " # " + "# #" + "   " + "   ",
        };
        // The first character is the key and the rest is the pattern; a later entry with the same
        // key would replace an earlier one.
        for (String s : lijst) TEKENS.put(s.charAt(0), s.substring(1));
    }

    private PixelFont() {}

    /** De breedte van {@code tekst} in pixels op deze schaal. */
    public static int breedte(String tekst, int schaal) {
        if (tekst == null || tekst.isEmpty()) return 0;
        // The last character gets no trailing gap: "AB" at schaal 2 is (2 × 4 − 1) × 2 = 14
        // pixels.
        return (tekst.length() * (B + 1) - 1) * schaal;
    }

    /** Tekent {@code tekst} met (x, y) als linkerbovenhoek. */
    public static void teken(Doek d, String tekst, int x, int y, int schaal, int kleur) {
        if (tekst == null) return;
        // Root locale so letters map the same way on every system; 'a' becomes 'A' and is drawn
        // with the 'A' glyph.
        String t = tekst.toUpperCase(Locale.ROOT);
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // The upper-cased text has no 'x'; the times sign keeps its own small glyph.
            String g = TEKENS.get(tekst.charAt(i) == 'x' ? 'x' : c);
            // The cell position is computed before the null check, so an unknown character such as
            // a space still takes up its width.
            int gx = x + i * (B + 1) * schaal;
            if (g == null) continue;
            for (int r = 0; r < H; r++) {
                for (int k = 0; k < B; k++) {
                    // Each set pattern pixel becomes one schaal × schaal square; the pattern index
                    // is r × 3 + k, so row 1, column 2 is index 5.
                    if (g.charAt(r * B + k) == '#') d.rect(gx + k * schaal, y + r * schaal, schaal, schaal, kleur);
                }
            }
        }
    }

    /** Tekent {@code tekst} horizontaal gecentreerd rond {@code midden}. */
    public static void midden(Doek d, String tekst, int midden, int y, int schaal, int kleur) {
        // Integer halving: "A" at schaal 1 is 3 wide, so around midden 10 it starts at x = 9.
        teken(d, tekst, midden - breedte(tekst, schaal) / 2, y, schaal, kleur);
    }
}
