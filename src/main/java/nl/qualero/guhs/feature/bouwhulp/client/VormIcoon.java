/*
 * Draws small pixel icons for shape ids on a 14×14 grid scaled into a square box. teken maps each
 * cell centre to coordinates u and v in roughly −1..1, with v pointing up, and asks vorm whether
 * that cell is empty, dark or light. Most shapes are inequalities in u, v or the radius r; a few
 * patterns use the raw cell indices instead, and unknown ids fall back to a centred square. Dark
 * cells get the given colour and light cells a version mixed toward white.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Pixel-iconen van elke vorm, getekend als een klein raster van cellen langs een vormvergelijking.
 */
final class VormIcoon {

    private static final int N = 14;

    /** teken het pixel-icoon van vorm-id in een vakje (x,y, zijde `maat` px) in de kleur `kleur`. */
    static void teken(GuiGraphicsExtractor g, String id, int x, int y, int maat, int kleur) {
        // Integer cell size, at least 1: maat 28 gives 2 px cells and a 28 px icon, maat 20 gives
        // 1 px and only 14 px, and any maat below 14 still draws 14 px.
        int cel = Math.max(1, maat / N);
        // mix returns RGB without alpha, so the alpha byte of kleur is ORed back in; the light
        // colour is 45% of the way to white.
        int licht = (kleur & 0xFF000000) | mix(kleur, 0xFFFFFF, 0.45F);
        for (int cy = 0; cy < N; cy++) for (int cx = 0; cx < N; cx++) {
            // Cell centres: cx 0 gives u ≈ −0.93 and cx 13 gives u ≈ 0.93; v is flipped so the top
            // row cy 0 gets v ≈ 0.93.
            double u = ((cx + 0.5) / N) * 2.0 - 1.0;
            double v = 1.0 - ((cy + 0.5) / N) * 2.0;
            int vul = vorm(id, u, v, cx, cy);
            if (vul > 0) g.fill(x + cx * cel, y + cy * cel, x + (cx + 1) * cel, y + (cy + 1) * cel,
                    vul == 2 ? licht : kleur); // licht = rechterbovenkant
        }
    }

    /**
     * Linear blend per channel, truncated; e.g. channel 0 toward 255 at t 0.45 gives 114.75,
     * stored as 114.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int gr = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    /** de vorm-functie: 0 buiten, 1 vulling (donker), 2 vulling (licht); cx/cy voor rasterpatronen. */
    private static int vorm(String id, double u, double v, int cx, int cy) {
        double r = Math.sqrt(u * u + v * v);
        boolean in;
        switch (id) {
            case "vierkant", "cilinder" -> in = Math.abs(u) < 0.6 && Math.abs(v) < 0.9;
            case "rond", "bol" -> in = r < 0.9;
            case "ei" -> in = u * u / 0.5 + (v - 0.05) * (v - 0.05) / 0.85 < 1.0;
            case "halve_cilinder" -> in = (Math.abs(u) < 0.8 && v < 0.2 && v > -0.8)
                    || (u * u + (v - 0.2) * (v - 0.2) < 0.64 && v >= 0.2 && v < 1.0);
            // Triangles: the half-width shrinks as v rises; for piramide it is 0.9 at v −0.8 and
            // reaches 0 at v 1.0.
            case "piramide", "zadel" -> in = v > -0.8 && Math.abs(u) < (0.9 - (v + 0.8) * 0.5);
            case "kegel", "tent" -> in = v > -0.8 && Math.abs(u) < (0.6 - (v + 0.8) * 0.33);
            case "schild" -> in = v > -0.8 && v < 0.5 && Math.abs(u) < (0.95 - (v + 0.8) * 0.45);
            case "oortjes" -> in = (v > -0.8 && Math.abs(u) < (0.9 - (v + 0.8) * 0.5))
                    || (Math.abs(Math.abs(u) - 0.45) < 0.14 && v > 0.15 && v < 0.65);
            case "ring" -> in = r < 0.9 && r > 0.55;
            case "gewelfd", "koepel" -> in = v > -0.6 && u * u + (v + 0.6) * (v + 0.6) < 1.2;
            case "boog" -> in = v > -0.8 && u * u + (v + 0.8) * (v + 0.8) < 1.3 && u * u + (v + 0.8) * (v + 0.8) > 0.55;
            case "tunnel" -> in = v > -0.8 && u * u + (v + 0.8) * (v + 0.8) < 1.4 && !(Math.abs(u) < 0.5 && v < 0);
            case "brug" -> in = (Math.abs(u) < 0.95 && v > 0.1 && v < 0.35) || (Math.abs(u) > 0.7 && v <= 0.1 && v > -0.9)
                    || (v <= 0.1 && v > -0.4 && u * u + (v + 0.9) * (v + 0.9) > 0.6 && Math.abs(u) < 0.95);
            // Letters are drawn from cell indices rather than u and v, which is why cx and cy are
            // passed in.
            case "tekst" -> in = (cx == 2 || cx == 6) && cy > 3 && cy < 11 || cy == 4 && cx > 2 && cx < 6
                    || cy == 7 && cx > 2 && cx < 6 || (cx == 9 || cx == 12) && cy > 6 && cy < 11
                    || cy == 7 && cx > 9 && cx < 12 || cy == 10 && cx > 9 && cx < 12;
            case "guh" -> in = (u * u + (v + 0.1) * (v + 0.1) < 0.55)
                    || (Math.abs(Math.abs(u) - 0.45) < 0.15 && v > 0.45 && v < 0.85);
            case "kasteelmuur" -> in = (Math.abs(u) < 0.95 && v < 0.3 && v > -0.9)
                    || (v >= 0.3 && v < 0.65 && Math.abs(u) < 0.95 && (cx / 3) % 2 == 0);
            case "rots" -> in = r < 0.75 + 0.15 * Math.sin(u * 7 + v * 3) && v > -0.8;
            case "heuvel" -> in = v > -0.8 && u * u / 0.9 + (v + 0.8) * (v + 0.8) / 0.7 < 1.0;
            case "boomkruin" -> in = (u * u + (v - 0.25) * (v - 0.25) < 0.45)
                    || (Math.abs(u) < 0.12 && v < 0 && v > -0.9);
            case "eiland" -> in = (v < 0.3 && v > -0.9 && Math.abs(u) < 0.9 * (v + 0.9) / 1.2)
                    || (v >= 0.3 && v < 0.5 && Math.abs(u) < 0.85);
            // A diagonal band four cells wide plus a solid column for cx 12 and 13.
            case "wenteltrap" -> in = (cy >= cx && cy - cx < 4) || (cx > 11);
            case "helix" -> in = Math.abs(u - Math.sin(v * 4) * 0.6) < 0.18;
            case "verloop" -> in = true; // vol vlak met lichtverloop
            case "guhgezicht" -> in = r < 0.85 && !(Math.abs(u) - 0.35 < 0.1 && Math.abs(u) > 0.25 && v > 0.1 && v < 0.35)
                    && !(v < -0.25 && v > -0.4 && Math.abs(u) < 0.35); // cirkel met ogen en mond
            case "hart" -> { double a = Math.abs(u) - 0.42, b = v - 0.3;
                in = (a * a + b * b < 0.2) || (v <= 0.3 && Math.abs(u) < (v + 0.9) * 0.75); } // twee bollen plus een punt
            // Two of every four columns are filled, shifted by one column every three rows, giving
            // slanted stripes.
            case "streep", "zebra", "sabeltand" -> in = ((cx + cy / 3) % 4 < 2); // schuine strepen
            case "dambord", "panda", "pinguin" -> in = ((cx / 3 + cy / 3) % 2 == 0);
            case "giraffe", "jachtluipaard", "rode_panda", "luipaard" -> in = ((cx * 7 + cy * 11) % 9 < 4); // polygoonvlekken
            default -> in = Math.abs(u) < 0.7 && Math.abs(v) < 0.7; // blokvierkant (fallback)
        }
        // Empty cells return 0 before any shading choice.
        if (!in) return 0;
        if (id.equals("verloop")) return cx > 7 ? 2 : 1; // lichtverloop: linkerhelft donker, rechterhelft licht
        // Cells toward the upper right, where u + v > 0.5, get the light colour.
        return (u + v > 0.5) ? 2 : 1;
    }

    private VormIcoon() {}
}
