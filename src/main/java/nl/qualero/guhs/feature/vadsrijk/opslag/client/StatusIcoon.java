/*
 * Draws one status effect as a square icon: a coloured border for buff or debuff, a dark
 * background, an 8x8 pixel glyph scaled to the box or else the first letter of the status name, a
 * darkened top part for elapsed time, and the remaining seconds in the corner. The glyph and
 * colour maps are fixed lookup tables, and a status missing from them falls back to the letter and
 * white.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;

/**
 * Status-iconen als 8x8 pixelafbeeldingen ('#' = gekleurde pixel). Een status
 * zonder afbeelding krijgt de eerste letter van zijn naam.
 */
public final class StatusIcoon {
    private StatusIcoon() {}

    /**
     * Each glyph is 8 strings of 8 characters, row by row from the top, and teken reads
     * rij.charAt(c) for columns 0 to 7, so every entry must keep exactly that shape.
     */
    private static final Map<Status, String[]> GLYPH = Map.ofEntries(
            Map.entry(Status.BRANDEND, new String[]{
                    "...#....", "..##....", "..###.#.", ".#####..",
                    ".######.", "########", ".######.", "..####.."
            }),
            Map.entry(Status.GESPOREN, new String[]{
                    "...#....", "...#....", "..###...", "..###...",
                    ".#####..", ".##.##..", ".#####..", "..###..."
            }),
            Map.entry(Status.PLAKKERIG, new String[]{
                    "........", "..####..", ".######.", "########",
                    "########", "#.#..#.#", "#.#..#..", "..#....."
            }),
            Map.entry(Status.VERDOOFD, new String[]{
                    "#...#...", ".#.#....", "..#..#.#", ".#.#..#.",
                    "#...##.#", "...#....", "..#.#...", ".#...#.."
            }),
            Map.entry(Status.VAHOEG, new String[]{
                    "...##...", "..####..", ".######.", "########",
                    "...##...", "...##...", "...##...", "...##..."
            }),
            Map.entry(Status.KNUFFELSCHILD, new String[]{
                    "########", "#......#", "#.#..#.#", "#.####.#",
                    "#..##..#", ".#....#.", "..#..#..", "...##..."
            }),
            Map.entry(Status.SNELPOOTJES, new String[]{
                    ".#...#..", "###.###.", ".#...#..", "........",
                    "..###...", ".#####..", ".#####..", "..###..."
            }),
            Map.entry(Status.DUIZELIG, new String[]{
                    ".#####..", "#.....#.", "#.###.#.", "#.#.#.#.",
                    "#.#...#.", "#.####..", "#.......", ".######."
            }),
            Map.entry(Status.BEVROREN, new String[]{
                    "...#....", ".#.#.#..", "..###...", "#######.",
                    "..###...", ".#.#.#..", "...#....", "........"
            })
    );

    /** Kleur per status. */
    private static final Map<Status, Integer> KLEUR = Map.of(
            Status.BRANDEND, 0xFFFF8A2A,
            Status.GESPOREN, 0xFF7AD05A,
            Status.PLAKKERIG, 0xFFB6E36A,
            Status.VERDOOFD, 0xFFFFE27A,
            Status.VAHOEG, 0xFFFF5A7A,
            Status.KNUFFELSCHILD, 0xFFFF9AD5,
            Status.SNELPOOTJES, 0xFF8CE0FF,
            Status.DUIZELIG, 0xFFB98CFF,
            Status.BEVROREN, 0xFF9EE3FF);

    /**
     * Public so callers can colour other elements to match the icon.
     */
    public static int kleur(Status s) {
        // zonder eigen kleur: wit
        return KLEUR.getOrDefault(s, 0xFFFFFFFF);
    }

    /** Tekent een status-icoon met rand en achtergrondvakje.
     *  rest = resterend aandeel (0..1); het verstreken deel wordt van boven donker gemaakt.
     *  seconden = resterende tijd rechtsonder, of negatief voor geen tijd. */
    public static void teken(GuiGraphicsExtractor g, Font f, Status s, int x, int y, int z, float rest, int seconden) {
        // The 1 px border is green for a buff and red otherwise, based on the status's buff flag.
        g.fill(x - 1, y - 1, x + z + 1, y + z + 1, s.buff ? 0xFF2E7A3A : 0xFF8A2A3A); // buff-groen / debuff-rode rand
        g.fill(x, y, x + z, y + z, 0xE0201418);
        String[] g8 = GLYPH.get(s);
        int kleur = kleur(s);
        if (g8 != null) {
            // Pixel size is the whole number that fits 8 cells inside z minus 2, at least 1. With
            // z = 18 it is 2, giving a 16 px glyph offset by 1; with z = 9 it is 1 and the offset
            // is 0.
            int px = Math.max(1, (z - 2) / 8);
            int ox = x + (z - 8 * px) / 2, oy = y + (z - 8 * px) / 2;
            for (int r = 0; r < 8; r++) {
                String rij = g8[r];
                for (int c = 0; c < 8; c++)
                    if (rij.charAt(c) == '#')
                        g.fill(ox + c * px, oy + r * px, ox + (c + 1) * px, oy + (r + 1) * px, kleur);
            }
        } else { // zonder glyph: eerste letter van de naam
            // Uses the enum constant name, so the letter is uppercase.
            String l = s.name().substring(0, 1);
            g.text(f, l, x + z / 2 - f.width(l) / 2, y + (z - 8) / 2, kleur, true);
        }
        if (rest < 1f) { // verstreken deel van boven donker maken
            // The dark band height is z times the elapsed share. For z = 16 and rest 0.25 it is 12
            // px; a negative rest is clamped to 0 and darkens the whole box.
            int weg = (int) (z * (1f - Math.max(0f, rest)));
            g.fill(x, y, x + z, y + weg, 0x90000000);
        }
        // resttijd rechtsonder op halve grootte; vanaf een minuut in minuten
        if (seconden >= 0) {
            // Integer division means 125 seconds shows as "2m" and 59 shows as "59".
            String t = seconden >= 60 ? seconden / 60 + "m" : String.valueOf(seconden);
            g.pose().pushMatrix();
            // The origin moves to just past the bottom-right corner and the text is drawn at half
            // size at minus its width, so it ends right-aligned at the icon edge.
            g.pose().translate(x + z + 0.5f, y + z - 3.5f);
            g.pose().scale(0.5f, 0.5f);
            g.text(f, t, -f.width(t), 0, 0xFFFFFFFF, true);
            g.pose().popMatrix();
        }
    }
}
