/*
 * Draws the list of running quests in the top-left corner. It skips drawing when the GUI is
 * hidden, a screen is open, Safari.echt rejects the level, or QuestTracker returns no lines.
 * Otherwise it measures the title and the lines, sizes a translucent box to fit them, and draws
 * the title and the lines on top of it.
 */
package nl.qualero.guhs.feature.safari.quests.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.kern.SafariSync;
import nl.qualero.guhs.feature.safari.quests.QuestTracker;

/**
 * De taak-lijst van je lopende quests linksboven op het scherm, met regels uit [QuestTracker].
 */
final class QuestTrackerHud {

    /**
     * Quest lines wrap at this width, and it also caps their share of the box width; the title is
     * not capped.
     */
    private static final int MAX_BREED = 190;
    private static final int TITEL = 0xFFF7B6CB;
    private static final int TEKST = 0xFFF4F0E8;
    /**
     * Colours are ARGB, and the 0x70 alpha makes the background translucent.
     */
    private static final int ACHTER = 0x70201018;

    static void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null || mc.level == null || mc.player == null) return;
        if (!Safari.echt(mc.level)) return;

        List<Component> regels = QuestTracker.regels(SafariSync.stand);
        if (regels.isEmpty()) return;

        Font font = mc.font;
        Component titel = Component.translatable("gui.guhs.safari.tracker.titel");
        int breed = font.width(titel);
        for (Component r : regels) breed = Math.max(breed, Math.min(MAX_BREED, font.width(r)));
        int x = 8, y = 6;
        // The height starts at 12 for the title, and each wrapped line adds 10. For example, one
        // short line plus one line split in two gives 12 + 30 = 42.
        int hoog = 12;
        for (Component r : regels) hoog += font.split(r, MAX_BREED).size() * 10;

        g.fill(x - 4, y - 3, x + breed + 4, y + hoog + 1, ACHTER);
        g.text(font, titel, x, y, TITEL, true);
        y += 12;
        for (Component r : regels) {
            for (FormattedCharSequence lijn : font.split(r, MAX_BREED)) {
                g.text(font, lijn, x, y, TEKST, true);
                y += 10;
            }
        }
    }

    private QuestTrackerHud() {}
}
