/*
 * Draws a chart with one row per Blub species, each holding twelve boxes whose filled state is
 * read from the bits of that species' integer in the client-side kaart array. init computes the
 * panel position that vakX and the drawing code depend on, so it must run before the first frame
 * is drawn. Each frame draws the panel, a header with the fill counter, then every box; the box
 * under the mouse sets a tooltip shown after the loop. Closing the screen goes back to the screen
 * that opened it.
 */
package nl.qualero.guhs.feature.dexdromen.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.dexdromen.BlubMeterkaart;

/**
 * De meterkaart: per Blub-soort een rij met tien vakjes per tiende ("als blub" tot "als guh") en
 * twee losse gouden vakjes, puur en vol. Een gevuld vakje krijgt een hartje, een gevuld goud vakje
 * een ster.
 *
 * <p>De stand komt uit {@link BlubMeterkaart.Client#kaart}.
 *
 * <p>De kaart tekent in {@link #extractBackground}.
 */
public class BlubMeterkaartScreen extends Screen {

    /** Een vakje van 14 pixels. */
    private static final int VAK = 14;
    private static final int GAP = 2;
    private static final int NAAM_W = 62;
    /** Het gaatje tussen de gewone vakjes en de twee gouden. */
    private static final int GOUD_GAP = 8;
    private static final int W = 280;
    private static final int RIJ_Y = 40;
    /**
     * Each row is 20 pixels tall: a 14-pixel box, the 2-pixel gap and 4 pixels of spacing.
     */
    private static final int RIJ_H = VAK + GAP + 4;
    /**
     * The 34 pixels below the last row hold the back button, which starts 24 pixels above the
     * bottom edge.
     */
    private static final int H = RIJ_Y + RIJ_H * BlubTrekking.Soort.values().length + 34;

    private static final int KLEUR_RAND = 0xFF8AC9F7;
    private static final int KLEUR_PANEEL = 0xFFF4F8FF;
    private static final int KLEUR_LEEG = 0xFFDDEBFB;
    private static final int KLEUR_TITEL = 0xFF3A5C8A;
    private static final int KLEUR_SUB = 0xFF7A8FB0;
    /** Binnenkant van een gevuld goud vakje. */
    private static final int KLEUR_GOUD = 0xFFF2C14E;
    private static final int KLEUR_GOUD_LEEG = 0xFFF6E7BC;

    private final Screen parent;
    private int left;
    private int top;

    public BlubMeterkaartScreen(Screen parent) {
        super(Component.translatable("gui.guhs.meterkaart.titel"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.left = (this.width - W) / 2;
        // Clamped to 4 so the panel's top stays on screen when the window is shorter than H.
        this.top = Math.max(4, (this.height - H) / 2);

        this.addRenderableWidget(
                Button.builder(
                                Component.translatable("gui.guhs.meterkaart.terug"),
                                button -> this.onClose())
                        .bounds(this.left + W / 2 - 40, this.top + H - 24, 80, 18)
                        .build());
    }

    /**
     * Kleur van een gevuld gewoon vakje: van lichtblauw bij tiende 0 naar roze bij tiende 9.
     */
    static int kleur(int tiende) {
        // t runs from 0 to 1, so each channel moves linearly between the two end colours; for
        // tiende 4, t is about 0.444 and red becomes 138 + 109 * 0.444 = 186 after the int cast
        // truncates.
        float t = tiende / 9f;
        int r = (int) (0x8A + (0xF7 - 0x8A) * t);
        int g = (int) (0xC9 + (0xA8 - 0xC9) * t);
        int b = (int) (0xF7 + (0xCC - 0xF7) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * With boxes of 14 plus a gap of 2, box i starts at i * 16 after the 72-pixel name column; box
     * 11 ends at 72 + 176 + 8 + 14 = 270, inside the 280-pixel panel.
     */
    private int vakX(int i) {
        // De twee gouden vakjes staan een gaatje los van de rest van de rij.
        return this.left + 10 + NAAM_W + i * (VAK + GAP) + (i >= 10 ? GOUD_GAP : 0);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractBackground(g, mx, my, partialTick);

        // The border is the panel rectangle grown by 2 pixels on each side, then mostly covered by
        // the panel fill.
        g.fill(this.left - 2, this.top - 2, this.left + W + 2, this.top + H + 2, KLEUR_RAND);
        g.fill(this.left, this.top, this.left + W, this.top + H, KLEUR_PANEEL);

        int[] kaart = BlubMeterkaart.Client.kaart;

        // ----- Kop -----
        g.centeredText(this.font, this.title, this.left + W / 2, this.top + 8, KLEUR_TITEL);
        Component teller = Component.translatable(
                "gui.guhs.meterkaart.teller",
                BlubMeterkaart.gevuld(kaart),
                BlubMeterkaart.VAKJES);
        g.centeredText(this.font, teller, this.left + W / 2, this.top + 19, KLEUR_SUB);

        // Kopjes boven de kolommen.
        g.text(
                this.font,
                Component.translatable("gui.guhs.meterkaart.as_blub"),
                vakX(0),
                this.top + RIJ_Y - 10,
                KLEUR_SUB,
                false);
        // Right-aligned so the label ends at the right edge of box 9, the last ordinary box.
        Component as_guh = Component.translatable("gui.guhs.meterkaart.as_guh");
        g.text(
                this.font,
                as_guh,
                vakX(9) + VAK - this.font.width(as_guh),
                this.top + RIJ_Y - 10,
                KLEUR_SUB,
                false);
        g.text(this.font, "✦", vakX(10) + VAK / 2 + 1, this.top + RIJ_Y - 10, KLEUR_GOUD, false);

        // ----- Rijen -----
        BlubTrekking.Soort[] soorten = BlubTrekking.Soort.values();
        Component tip = null;
        for (int s = 0; s < soorten.length; s++) {
            int y = this.top + RIJ_Y + s * RIJ_H;
            // A species without an entry in kaart is drawn with all twelve boxes empty.
            int rij = s < kaart.length ? kaart[s] : 0;

            Component naam = Component.translatable("gui.guhs.blubguh.soort." + soorten[s].id());
            // The name is cut to 58 pixels so it cannot run into the first box.
            g.text(this.font, this.font.plainSubstrByWidth(naam.getString(), NAAM_W - 4), this.left + 10, y + 3, KLEUR_TITEL, false);

            for (int i = 0; i < 12; i++) {
                int x = vakX(i);
                // Bits 0 to 9 are the ten tenths, bit 10 is pure and bit 11 is full.
                boolean aan = (rij & (1 << i)) != 0;
                boolean goud = i >= 10;
                // This fill forms a 1-pixel outline; the next fill draws the inner colour one
                // pixel in on each side.
                g.fill(x, y, x + VAK, y + VAK, goud ? (aan ? 0xFFC9962E : 0xFFE9D9A8) : (aan ? 0xFF6A8AB0 : 0xFFC6D6EA));
                g.fill(
                        x + 1,
                        y + 1,
                        x + VAK - 1,
                        y + VAK - 1,
                        goud ? (aan ? KLEUR_GOUD : KLEUR_GOUD_LEEG) : (aan ? kleur(i) : KLEUR_LEEG));

                if (aan) {
                    g.centeredText(this.font, goud ? "✦" : "♥", x + VAK / 2, y + 3, 0xFFFFFFFF);
                }

                if (mx >= x && mx < x + VAK && my >= y && my < y + VAK) {
                    // The ordinary boxes show a range of tenths: box 3 covers 30 to 39, and box 9
                    // ends at 100 instead of 99.
                    Component wat = i == 10
                            ? Component.translatable("gui.guhs.meterkaart.vak.puur", naam)
                            : i == 11
                                    ? Component.translatable("gui.guhs.meterkaart.vak.vol", naam)
                                    : Component.translatable(
                                            "gui.guhs.meterkaart.vak", naam, i * 10, i == 9 ? 100 : i * 10 + 9);
                    tip = wat.copy()
                            .append(Component.literal("\n"))
                            .append(Component.translatable(aan
                                    ? "gui.guhs.meterkaart.vak.ja"
                                    : "gui.guhs.meterkaart.vak.nee"));
                }
            }
        }

        // The tooltip is set only after every box is drawn, and is wrapped to lines of at most 200
        // pixels.
        if (tip != null) {
            g.setTooltipForNextFrame(this.font.split(tip.copy().withStyle(ChatFormatting.WHITE), 200), mx, my);
        }
    }

    @Override
    public void onClose() {
        // The screen opened before this one is shown again, both through the back button and on a
        // normal close.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening this screen does not pause a singleplayer game.
        return false;
    }
}
