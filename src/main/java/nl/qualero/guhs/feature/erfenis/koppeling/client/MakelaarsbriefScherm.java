/*
 * Draws a paper letter whose wording, stamp and first button depend on gekocht, and shows the
 * knabbels count. init centres the W by H sheet and puts two buttons just below it: the first
 * sends a BriefKoop payload to the server and closes, the second only closes. extractBackground
 * paints the border, paper, ruled lines, header, stamp box, wrapped body, greeting and count.
 * Everything is placed relative to the left and top values that init computes.
 */
package nl.qualero.guhs.feature.erfenis.koppeling.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.erfenis.koppeling.KoppelingPayloads;

/**
 * De makelaarsbrief op papier. Twee momenten:
 * <ul>
 *   <li>vóór de koop: de brief biedt de koopknop aan;</li>
 *   <li>ná de koop: de brief bevestigt de verkoop en biedt een
 *       extra koop aan.</li>
 * </ul>
 */
public class MakelaarsbriefScherm extends Screen {

    /**
     * Sheet size in GUI pixels. Every layout offset below is relative to it, so changing it moves
     * the buttons and text as well.
     */
    private static final int W = 310;
    private static final int H = 226;

    //region Palet
    private static final int PAPIER = 0xFFFFF6DC;
    private static final int RAND = 0xFFC9A46A;
    private static final int INKT = 0xFF4A3424;
    private static final int DOF = 0xFF9A8060;
    private static final int ROZE = 0xFFE0629E;

    private static final int ROOD = 0xFFC8423C;

    private static final int GROEN = 0xFF4E9A52;
    //endregion

    private final boolean gekocht;
    private final int knabbels;

    /**
     * Top-left corner of the sheet. init recomputes it on every resize, and extractBackground
     * reads it.
     */
    private int left;
    private int top;

    public MakelaarsbriefScherm(boolean gekocht, int knabbels) {
        super(Component.translatable("erfenis.koppeling.brief.titel"));
        this.gekocht = gekocht;
        this.knabbels = knabbels;
    }

    @Override
    protected void init() {
        // For example, a screen width of 480 gives left = (480 - 310) / 2 = 85.
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;

        Component koop = Component.translatable(gekocht
                ? "erfenis.koppeling.brief.knop_extra"
                : "erfenis.koppeling.brief.knop_koop");

        // Both buttons sit 6 px below the sheet. With W / 2 = 155, the first spans left + 1 to
        // left + 151 and the second spans left + 159 to left + 309, leaving an 8 px gap.
        var b = addRenderableWidget(Button.builder(koop, x -> {
                    // The payload is sent only when a server connection exists, but the screen
                    // closes either way.
                    if (minecraft != null && minecraft.getConnection() != null) {
                        ClientPacketDistributor.sendToServer(
                                new KoppelingPayloads.BriefKoop());
                    }
                    onClose();
                })
                .bounds(left + W / 2 - 154, top + H + 6, 150, 20)
                .build());

        // Is er geen knabbel, dan staat de knop uit — maar niet
        // stil: de tooltip vertelt *waarom*.
        b.active = knabbels > 0;
        // An inactive button ignores clicks, so the tooltip is the only feedback; a zero or
        // negative count disables it.
        if (knabbels <= 0) {
            b.setTooltip(Tooltip.create(
                    Component.translatable("erfenis.koppeling.brief.geen_knabbel")));
        }

        // After a purchase this button reads as done, before it as later; in both cases it only
        // closes the screen.
        addRenderableWidget(Button.builder(Component.translatable(gekocht
                                ? "gui.done" : "erfenis.koppeling.brief.knop_later"),
                        x -> onClose())
                .bounds(left + W / 2 + 4, top + H + 6, 150, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g,
                                  int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);

        // A 2 px border in RAND is filled first, and the paper is then drawn over its inside.
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, RAND);
        g.fill(left, top, left + W, top + H, PAPIER);
        // Ruled lines are drawn every 10 px from top + 44 while y < top + H - 46 (top + 180 for H
        // = 226). Each line is one pixel tall, at y + 9.
        for (int y = top + 44; y < top + H - 46; y += 10) {
            g.fill(left + 12, y + 9, left + W - 12, y + 10, 0x30A08050);
        }

        // Kopregel + postzegel
        g.text(this.font, Component.translatable("erfenis.koppeling.brief.kop")
                        .withStyle(ChatFormatting.BOLD),
                left + 14, top + 10, ROZE, false);
        g.text(this.font, Component.translatable("erfenis.koppeling.brief.kop2"),
                left + 14, top + 21, DOF, false);

        // Stamp: a 26 px square in ROZE with a 22 px light inset on top, and the glyph centred at
        // left + W - 23.
        g.fill(left + W - 36, top + 8, left + W - 10, top + 34, ROZE);
        g.fill(left + W - 34, top + 10, left + W - 12, top + 32, 0xFFFFE6EE);
        g.centeredText(this.font, Component.literal("⌂"),
                left + W - 23, top + 16, ROZE);

        // Aanhef + lijf
        Component speler = minecraft != null && minecraft.player != null
                ? minecraft.player.getName()
                : Component.literal("guh");
        // The player's name, or a fixed fallback when no player is present, is passed as the
        // argument of the greeting translation.
        g.text(this.font, Component.translatable(
                        "erfenis.koppeling.brief.aanhef", speler)
                        .withStyle(ChatFormatting.ITALIC),
                left + 14, top + 34, INKT, false);

        // Wraps the body to W - 28 = 282 px, leaving 14 px margins on both sides.
        var regels = this.font.split(
                Component.translatable("erfenis.koppeling.brief.tekst"), W - 28);
        int y = top + 46;
        for (FormattedCharSequence r : regels) {
            // Stops before top + H - 52 so the body never reaches the greeting at top + H - 40.
            // With H = 226, rows fall at top + 46 through top + 166, which is 13 rows at most; the
            // rest is cut.
            if (y > top + H - 52) break;
            g.text(this.font, r, left + 14, y, INKT, false);
            y += 10;
        }

        // Groet
        Component groet = Component.translatable("erfenis.koppeling.brief.groet")
                .withStyle(ChatFormatting.ITALIC);
        // Right-aligned by subtracting the text width, so the greeting ends 14 px from the sheet's
        // right edge.
        g.text(this.font, groet,
                left + W - 14 - this.font.width(groet), top + H - 40, INKT, false);

        // Het stempel — groen na de koop, rood ervoor
        Component stempel = Component.translatable(gekocht
                ? "erfenis.koppeling.brief.stempel_verkocht"
                : "erfenis.koppeling.brief.stempel_rapport");
        // The stamp box is the text width plus 10 px, giving 5 px padding on each side, and it is
        // framed by a 1 px line in the stamp colour.
        int sw = this.font.width(stempel) + 10;
        int sx = left + 14;
        int sy = top + H - 26;
        int kleur = gekocht ? GROEN : ROOD;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + 13, kleur);
        g.fill(sx, sy, sx + sw, sy + 12, PAPIER);
        g.text(this.font, stempel, sx + 5, sy + 2, kleur, false);

        // Het aantal knabbels
        Component tel = Component.translatable(
                "erfenis.koppeling.brief.knabbels", knabbels);
        // Right-aligned with the same 14 px margin, below the greeting.
        g.text(this.font, tel,
                left + W - 14 - this.font.width(tel), top + H - 22, DOF, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in singleplayer while the letter is open.
        return false;
    }
}
