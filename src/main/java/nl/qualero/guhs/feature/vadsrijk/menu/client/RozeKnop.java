/*
 * Draws the button face by hand: a border, an inner fill and a translucent top strip, in colours
 * chosen by the active and hover state, then the centred label, cut short when too wide.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Een roze knop met rand, een lichte streep bovenaan en tekst die zo nodig
 * wordt ingekort. */
public class RozeKnop extends Button {

    public RozeKnop(Builder b) {
        super(b);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int x = getX(), y = getY(), bw = getWidth(), bh = getHeight();
        // Hover only counts for an active button.
        boolean hover = active && isHoveredOrFocused();
        // rand, vlak en een lichte streep bovenaan
        int rand = active ? (hover ? 0xFFC0287C : 0xFFE0489A) : 0xFFC8A8BC;
        g.fill(x, y, x + bw, y + bh, rand);
        g.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, active
                ? (hover ? 0xFFFF8CC8 : 0xFFFF6FB5) : 0xFFE4D0DC);
        g.fill(x + 1, y + 1, x + bw - 1, y + 2, active ? 0x60FFFFFF : 0x30FFFFFF);

        Font font = Minecraft.getInstance().font;
        String t = font.plainSubstrByWidth(getMessage().getString(), bw - 4);
        // A cut label is rebuilt as literal text carrying only the message's top-level style.
        Component c = t.length() < getMessage().getString().length()
                ? Component.literal(t).withStyle(getMessage().getStyle()) : getMessage();
        // Offsetting by (bh-8)/2 centres the 8-pixel text line. For example, a height of 20 puts
        // the text 6 pixels down.
        g.centeredText(font, c, x + bw / 2, y + (bh - 8) / 2, active ? 0xFFFFFFFF : 0xFF9A8094);
    }
}
