/*
 * Draws text and progress bars for guide screens. The text helpers scale inside a pushed pose, so
 * the scale never leaks into later drawing. They shrink or wrap text to a given width and return
 * the height they used, so callers can stack one block under the next.
 */
package nl.qualero.guhs.feature.gids.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Tekenhulpjes voor tekst in de schermen: geschaald, passend op een breedte, als alinea, en
 *  een voortgangsbalk. */
public final class GidsTekst {

    private GidsTekst() {}

    /** Tekent tekst op {@code schaal}; (x, y) is de linkerbovenhoek op het scherm. */
    public static void schaal(GuiGraphicsExtractor g, Component tekst, int x, int y, float schaal,
            int kleur, boolean schaduw) {
        Font font = Minecraft.getInstance().font;
        g.pose().pushMatrix();
        // Translating before scaling keeps (x, y) in screen pixels; scaling first would multiply
        // the position as well.
        g.pose().translate(x, y);
        g.pose().scale(schaal, schaal);
        g.text(font, tekst, 0, 0, kleur, schaduw);
        g.pose().popMatrix();
    }

    /**
     * Tekent één regel tekst op {@code schaal}, en verkleint verder als die anders breder dan
     * {@code breedte} wordt. Geeft de hoogte van de regel terug.
     */
    public static int passend(GuiGraphicsExtractor g, Component tekst, int x, int y, int breedte, float schaal,
            int kleur, boolean schaduw) {
        Font font = Minecraft.getInstance().font;
        int w = font.width(tekst);
        float s = schaal;
        if (w * s > breedte && w > 0) {
            // The new scale makes the text fill the width exactly and replaces schaal: width 200
            // with breedte 150 gives 0.75. The w > 0 check avoids dividing by zero, and 0.01 keeps
            // the scale positive when breedte is zero or negative.
            s = Math.max(0.01f, breedte / (float) w);
        }
        schaal(g, tekst, x, y, s, kleur, schaduw);
        // With the vanilla line height of 9 and a scale of 0.75, this returns ceil(6.75) = 7.
        return (int) Math.ceil(font.lineHeight * s);
    }

    /** Tekent tekst over meerdere regels binnen {@code breedte}, op {@code schaal}. Geeft de
     *  totale hoogte terug. */
    public static int alinea(GuiGraphicsExtractor g, Component tekst, int x, int y, int breedte, float schaal,
            int kleur) {
        Font font = Minecraft.getInstance().font;
        // Text wraps at the unscaled width so the lines fit after scaling: breedte 100 at scale
        // 0.5 wraps at 200. The minimum of 1 keeps the wrap width positive.
        List<FormattedCharSequence> regels = font.split(tekst, Math.max(1, (int) (breedte / schaal)));
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(schaal, schaal);
        int ry = 0;
        for (FormattedCharSequence regel : regels) {
            g.text(font, regel, 0, ry, kleur, false);
            ry += font.lineHeight;
        }
        g.pose().popMatrix();
        // Three lines at scale 0.5 give ceil(27 × 0.5) = 14.
        return (int) Math.ceil(ry * schaal);
    }

    /** Een voortgangsbalk: donkere achtergrond, gevuld naar {@code deel} (0 tot 1). */
    public static void balk(GuiGraphicsExtractor g, int x, int y, int breedte, int hoogte, float deel) {
        // NaN counts as 0 and other values are clamped to 0..1. So 0.456 over a width of 100 fills
        // Math.round(45.6) = 46 pixels.
        float d = Math.max(0f, Math.min(1f, Float.isNaN(deel) ? 0f : deel));
        g.fill(x, y, x + breedte, y + hoogte, 0xFF3A2F2A);
        // The fill is drawn over the full-width background, so the unfilled part stays dark.
        g.fill(x, y, x + Math.round(breedte * d), y + hoogte, 0xFF6FCF5A);
    }
}
