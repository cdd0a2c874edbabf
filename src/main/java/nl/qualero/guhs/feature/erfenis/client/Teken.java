package nl.qualero.guhs.feature.erfenis.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * De kleuren van Guhs, en de paar vormen die de schermen delen.
 */
final class Teken {

    // De paleten
    static final int CREME = -218106118;      // de grote vlakken
    static final int CREME_VOL = -2310;       // het binnenvlak van de panelen
    static final int ROZE = -543029;
    static final int ROZE_DONKER = -2983268;  // de rand van de panelen
    static final int DONKER = -8771512;       // koppen
    static final int TEKST = -10865592;       // gewone tekst
    static final int ZACHT = -5214070;        // zachte tekst
    static final int GROEN = -9650038;
    static final int GROEN_DONKER = -12608926;
    static final int ROOD = -2069378;
    static final int GRIJS = -3556927;        // uit
    static final int GOUD = -868018;          // guhlden
    static final int WIT = 0xFFFFFFFF;

    private Teken() {
    }

    /**
     * Een afgeronde rechthoek, opgebouwd uit {@code fill}: per kolom aan de hoeken inspringen. Is
     * het vak te klein voor de radius, dan wordt het een gewone rechthoek.
     */
    static void rond(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int kleur, int r) {
        // The radius is clamped to 0..4 because INSPRONG only has rows up to radius 4.
        r = Math.max(0, Math.min(r, 4));
        if (x1 - x0 < 2 * r || y1 - y0 < 2 * r) {
            g.fill(x0, y0, x1, y1, kleur);
            return;
        }
        // The middle band runs the full height. The r columns on each side are then added one by
        // one with their inset.
        g.fill(x0 + r, y0, x1 - r, y1, kleur);
        // De hoekjes, van buiten naar binnen.
        int[] in = INSPRONG[Math.min(r, INSPRONG.length - 1)];
        // Row r of INSPRONG has r entries, and column i from the outside is cut in[i] pixels at
        // top and bottom. With r = 4 the outer column loses 4, then 2, 1 and 1.
        for (int i = 0; i < r; i++) {
            g.fill(x0 + i, y0 + in[i], x0 + i + 1, y1 - in[i], kleur);
            g.fill(x1 - i - 1, y0 + in[i], x1 - i, y1 - in[i], kleur);
        }
    }

    // Per radius: hoeveel elke kolom aan de hoek inspringt, van buiten naar binnen.
    private static final int[][] INSPRONG = new int[][]{
            {},
            {1},
            {2, 1},
            {3, 1, 1},
            {4, 2, 1, 1}
    };

    /** Het standaardpaneel: een schaduw, een rand en een licht binnenvlak. */
    static void paneel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        // The layers are drawn back to front: the shadow one pixel right and two down, then the
        // border, then the inner face inset by one pixel, which leaves a one-pixel border.
        rond(g, x0 + 1, y0 + 2, x1 + 1, y1 + 2, 0x40501830, 4); // zachte schaduw
        rond(g, x0, y0, x1, y1, ROZE_DONKER, 4);
        rond(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, CREME_VOL, 3);
    }

    /** Een onderdeeltje in het paneel, met randje. */
    static void chip(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        rond(g, x0, y0 + 1, x1, y1 + 1, 0x40501830, 3);
        rond(g, x0, y0, x1, y1, ROZE, 3);
        rond(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, CREME, 3);
    }

    /**
     * De drukknop: grijs als hij niet kan, anders in zijn kleur en lichter onder de muis. Geeft
     * {@code true} terug als de muis erop staat.
     */
    static boolean knop(GuiGraphicsExtractor g, Font font, Component tekst, int x0, int y0, int x1, int y1,
                        int mx, int my, boolean kan, int kleur) {
        boolean op = mx >= x0 && mx < x1 && my >= y0 && my < y1;
        int basis = kan ? kleur : GRIJS;
        int rand = kan ? donkerder(basis) : 0xFFA898A0;
        // The border colour sits one pixel lower, so it only shows as a rim under the face.
        rond(g, x0, y0 + 1, x1, y1 + 1, rand, 3);
        rond(g, x0, y0, x1, y1, op && kan ? lichter(basis) : basis, 3);
        // glansrandje bovenaan
        g.fill(x0 + 3, y0 + 1, x1 - 3, y0 + 2, 0x50FFFFFF);
        int tw = font.width(tekst);
        int tk = kan ? 0xFFFFFFFF : 0xFFF4EEF1;
        // This centres a line 8 pixels high. The text shadow is only drawn when the button can be
        // pressed.
        g.text(font, tekst, (x0 + x1 - tw) / 2, (y0 + y1 - 8) / 2 + 1, tk, kan);
        return op;
    }

    /** De voortgangsbalk: een smalle pil met een gevulde pil erin. */
    static void balk(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, float deel, int kleur) {
        rond(g, x0, y0, x1, y1, 0xFFEAD3DD, 1);
        // deel is clamped to 0..1 over the inner width. With x1 - x0 = 52 and deel 0.5, w is 25.
        // At zero nothing is filled.
        int w = Math.round((x1 - x0 - 2) * Math.max(0f, Math.min(1f, deel)));
        if (w > 0) {
            rond(g, x0 + 1, y0 + 1, x0 + 1 + w, y1 - 1, kleur, 1);
        }
    }

    static int lichter(int argb) {
        int r = argb >> 16 & 0xFF;
        int gg = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        // Adds 24 to each channel, capped at 255, and keeps alpha: a red of 240 becomes 255.
        return argb & 0xFF000000 | Math.min(255, r + 24) << 16 | Math.min(255, gg + 24) << 8 | Math.min(255, b + 24);
    }

    static int donkerder(int argb) {
        int r = argb >> 16 & 0xFF;
        int gg = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        // Each channel becomes three quarters, rounded down: 201 becomes 150. Alpha is kept.
        return argb & 0xFF000000 | r * 3 / 4 << 16 | gg * 3 / 4 << 8 | b * 3 / 4;
    }

    /** Een tijd als m:ss of u:mm:ss, naar boven afgerond op hele seconden. */
    static String tijd(long ms) {
        // Rounded up, so 1 ms shows as 0:01 and 3600001 ms gives 1:00:01. Negative input shows
        // 0:00.
        long s = Math.max(0, (ms + 999) / 1000);
        if (s >= 3600) {
            return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
