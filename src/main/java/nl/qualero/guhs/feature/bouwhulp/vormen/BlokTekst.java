/*
 * Builds block letters for text shapes. A static table maps each supported character to seven rows
 * of five cells, where '#' marks a filled cell. maak upper-cases the text, looks up each character
 * and writes every filled cell as a scaled square, repeated d blocks deep along z, into a map from
 * position to state. Letters run along +x with one empty column between them, and the block for
 * each position comes from the given Mix.
 */
package nl.qualero.guhs.feature.bouwhulp.vormen;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tekst van blokken: elke letter is een plaatje van 5 breed en 7 hoog, met een kolom ruimte erna,
 * geschaald naar de hoogte en {@code d} diep. De eerste letter staat bij x = 0; de onderste rij bij
 * y = 0.
 */
final class BlokTekst {

    private BlokTekst() {}

    /** Breedte en hoogte van een letter, in vakjes. */
    static final int BREED = 5, HOOG = 7;

    /**
     * Linked for a stable order; lookups go by character, and a second letter() call for the same
     * character replaces the first.
     */
    private static final Map<Character, String[]> LETTERS = new LinkedHashMap<>();

    private static void letter(char c, String... rijen) {
        LETTERS.put(c, rijen);
    }

    static {
        letter('A', " ### ", "#   #", "#   #", "#####", "#   #", "#   #", "#   #");
        letter('B', "#### ", "#   #", "#   #", "#### ", "#   #", "#   #", "#### ");
        letter('C', " ####", "#    ", "#    ", "#    ", "#    ", "#    ", " ####");
        letter('D', "#### ", "#   #", "#   #", "#   #", "#   #", "#   #", "#### ");
        letter('E', "#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#####");
        letter('F', "#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#    ");
        letter('G', " ####", "#    ", "#    ", "#  ##", "#   #", "#   #", " ####");
        letter('H', "#   #", "#   #", "#   #", "#####", "#   #", "#   #", "#   #");
        letter('I', "#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "#####");
        letter('J', "  ###", "   # ", "   # ", "   # ", "   # ", "#  # ", " ##  ");
        letter('K', "#   #", "#  # ", "# #  ", "##   ", "# #  ", "#  # ", "#   #");
        letter('L', "#    ", "#    ", "#    ", "#    ", "#    ", "#    ", "#####");
        letter('M', "#   #", "## ##", "# # #", "#   #", "#   #", "#   #", "#   #");
        letter('N', "#   #", "##  #", "# # #", "#  ##", "#   #", "#   #", "#   #");
        letter('O', " ### ", "#   #", "#   #", "#   #", "#   #", "#   #", " ### ");
        letter('P', "#### ", "#   #", "#   #", "#### ", "#    ", "#    ", "#    ");
        letter('Q', " ### ", "#   #", "#   #", "#   #", "# # #", "#  # ", " ## #");
        letter('R', "#### ", "#   #", "#   #", "#### ", "# #  ", "#  # ", "#   #");
        letter('S', " ####", "#    ", "#    ", " ### ", "    #", "    #", "#### ");
        letter('T', "#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ");
        letter('U', "#   #", "#   #", "#   #", "#   #", "#   #", "#   #", " ### ");
        letter('V', "#   #", "#   #", "#   #", "#   #", "#   #", " # # ", "  #  ");
        letter('W', "#   #", "#   #", "#   #", "#   #", "# # #", "## ##", "#   #");
        letter('X', "#   #", "#   #", " # # ", "  #  ", " # # ", "#   #", "#   #");
        letter('Y', "#   #", "#   #", " # # ", "  #  ", "  #  ", "  #  ", "  #  ");
        letter('Z', "#####", "    #", "   # ", "  #  ", " #   ", "#    ", "#####");
        letter('0', " ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### ");
        letter('1', "  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### ");
        letter('2', " ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####");
        letter('3', "#### ", "    #", "    #", " ### ", "    #", "    #", "#### ");
        letter('4', "#   #", "#   #", "#   #", "#####", "    #", "    #", "    #");
        letter('5', "#####", "#    ", "#    ", "#### ", "    #", "    #", "#### ");
        letter('6', " ### ", "#    ", "#    ", "#### ", "#   #", "#   #", " ### ");
        letter('7', "#####", "    #", "   # ", "  #  ", "  #  ", "  #  ", "  #  ");
        letter('8', " ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### ");
        letter('9', " ### ", "#   #", "#   #", " ####", "    #", "    #", " ### ");
        // A space has no filled cells, so it adds no blocks but still takes up a letter's width.
        letter(' ', "     ", "     ", "     ", "     ", "     ", "     ", "     ");
        letter('.', "     ", "     ", "     ", "     ", "     ", "     ", "  #  ");
        letter(',', "     ", "     ", "     ", "     ", "     ", "  #  ", " #   ");
        letter('!', "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "     ", "  #  ");
        letter('?', " ### ", "#   #", "    #", "   # ", "  #  ", "     ", "  #  ");
        letter('-', "     ", "     ", "     ", "#####", "     ", "     ", "     ");
        letter(':', "     ", "  #  ", "     ", "     ", "     ", "  #  ", "     ");
        letter('\'', "  #  ", "  #  ", "     ", "     ", "     ", "     ", "     ");
        // Characters outside ASCII work as keys too, as long as upper-casing leaves them
        // unchanged.
        letter('♥', "     ", " # # ", "#####", "#####", " ### ", "  #  ", "     ");
    }

    /**
     * De tekst als blokken uit {@code wand}, {@code h} hoog en {@code d} diep. Elke letter wordt
     * {@code h / 7} keer zo groot (minstens 1); een onbekend teken wordt een vraagteken.
     */
    static Map<BlockPos, BlockState> maak(String tekst, int h, int d, Mix wand) {
        // Integer division: h 20 gives scale 2, so the letters are 14 high, not 20. Any h below
        // 14, including zero and negative values, gives scale 1 and letters 7 high.
        int schaal = Math.max(1, h / HOOG);
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // Upper-casing lets lower-case input use the capital shapes. The loop indexes the
        // upper-cased string, which for some characters differs in length from tekst.
        String t = tekst.toUpperCase(Locale.ROOT);
        for (int i = 0; i < t.length(); i++) {
            // Characters missing from the table, such as é after upper-casing to É, are drawn with
            // the '?' pattern.
            String[] rijen = LETTERS.getOrDefault(t.charAt(i), LETTERS.get('?'));
            // Each letter advances BREED + 1 cells: at scale 2 the third character (i = 2) starts
            // at x 2·6·2 = 24.
            int x0 = i * (BREED + 1) * schaal;
            for (int rij = 0; rij < HOOG; rij++) {
                for (int kol = 0; kol < BREED; kol++) {
                    if (rijen[rij].charAt(kol) != '#') continue;
                    // Row 0 is the top of the letter, so it lands highest.
                    int y0 = (HOOG - 1 - rij) * schaal;
                    // Each filled cell becomes a schaal by schaal square; row 0, column 1 at scale
                    // 2 covers y 12–13 and x0+2 to x0+3.
                    for (int sx = 0; sx < schaal; sx++) {
                        for (int sy = 0; sy < schaal; sy++) {
                            // A depth of 0 or less still yields one layer at z = 0.
                            for (int z = 0; z < Math.max(1, d); z++) {
                                BlockPos p = new BlockPos(x0 + kol * schaal + sx, y0 + sy, z);
                                // The position and Blocks.STONE go to wand.kies, and Vormen.staat
                                // turns its result into the stored state. Positions never collide,
                                // because cells and letters do not overlap.
                                uit.put(p, Vormen.staat(wand.kies(p, Blocks.STONE)));
                            }
                        }
                    }
                }
            }
        }
        // An empty string gives an empty map.
        return uit;
    }
}
