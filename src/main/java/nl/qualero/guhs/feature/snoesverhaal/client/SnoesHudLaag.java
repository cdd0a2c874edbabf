/*
 * Draws the Snoes story HUD on the client as a translucent box in the top-left corner, registered
 * above every other GUI layer. regels turns the synced SnoesHud.Client.stand into text lines based
 * on its phase. extractRenderState measures those lines, fills the background, then draws the
 * title and each wrapped line. When regels returns an empty list, nothing is drawn at all.
 */
package nl.qualero.guhs.feature.snoesverhaal.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.snoesverhaal.SnoesHud;
import nl.qualero.guhs.feature.snoesverhaal.SnoesVerhaal;

public final class SnoesHudLaag {

    private SnoesHudLaag() {
    }

    public static void init(IEventBus bus) {
        bus.addListener((RegisterGuiLayersEvent e) -> {
            e.registerAboveAll(Guhs.id("snoes_hud"), SnoesHudLaag::extractRenderState);
        });
    }

    /**
     * Maximum width in pixels of one HUD line; longer text wraps at this width.
     */
    private static final int MAX_BREED = 200;
    private static final int TITEL = 0xFFF7B6CB;
    private static final int TEKST = 0xFFF4F0E8;
    /**
     * ARGB colour whose alpha of 0x70 leaves the background partly see-through, while the two text
     * colours above are fully opaque.
     */
    private static final int ACHTER = 0x70201018;

    static List<Component> regels(SnoesHud.Stand s) {
        List<Component> uit = new ArrayList<>();
        SnoesVerhaal.Fase[] fases = SnoesVerhaal.Fase.values();
        // A phase index that is negative or past the last Fase falls back to NIETS, which adds no
        // lines.
        SnoesVerhaal.Fase f = s.fase() >= 0 && s.fase() < fases.length
                ? fases[s.fase()] : SnoesVerhaal.Fase.NIETS;
        switch (f) {
            case BIJ_BED -> uit.add(
                    Component.translatable("gui.guhs.snoes.hud.bij_bed"));
            case INGESTOPT -> uit.add(
                    Component.translatable("gui.guhs.snoes.hud.ingestopt"));
            case DROOMT -> {
                // stukjes is a bitmask with one bit per Stukje ordinal, so a mask of 0b101 gives n
                // = 2.
                int n = Integer.bitCount(s.stukjes());
                MutableComponent lijst = Component
                        .translatable("gui.guhs.snoes.hud.stukjes",
                                n, DroomVoortgang.Stukje.values().length).append(" ");
                for (DroomVoortgang.Stukje st : DroomVoortgang.Stukje.values()) {
                    // Tests the piece's own bit; the piece with ordinal 2 checks mask value 4.
                    boolean heeft = (s.stukjes() & (1 << st.ordinal())) != 0;
                    lijst.append(Component.literal(heeft ? "✓" : "·")
                                    .withStyle(heeft ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                            .append(Component.translatable("gui.guhs.snoes.stukje." + st.id())
                                    .withStyle(heeft ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                            .append(" ");
                }
                uit.add(lijst);
                // The finale line shows once the count equals the number of Stukje values; before
                // that, droomt chooses between the search text and the return text.
                uit.add(Component.translatable(n == DroomVoortgang.Stukje.values().length
                        ? "gui.guhs.snoes.hud.finale"
                        : s.droomt() ? "gui.guhs.snoes.hud.zoek" : "gui.guhs.snoes.hud.terug")
                        .withStyle(ChatFormatting.ITALIC));
            }
            // Any other phase, NIETS included, leaves the list empty, so the HUD stays hidden.
            default -> {
            }
        }
        return uit;
    }

    static void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Skips drawing while the GUI is hidden, a screen is open, or no world or player exists.
        if (mc.options.hideGui || mc.screen != null || mc.level == null || mc.player == null) {
            return;
        }
        List<Component> regels = regels(SnoesHud.Client.stand);
        if (regels.isEmpty()) return;

        Font font = mc.font;
        Component titel = Component.translatable("gui.guhs.snoes.hud.titel");
        int breed = font.width(titel);
        // Starts at 12 for the title row; each wrapped line then adds 10, so two single-line
        // entries give 32.
        int hoog = 12;
        for (Component r : regels) {
            // Width is the widest line, capped at MAX_BREED but never narrower than the title; a
            // 60-pixel title and a 250-pixel line give 200.
            breed = Math.max(breed, Math.min(MAX_BREED, font.width(r)));
            hoog += font.split(r, MAX_BREED).size() * 10;
        }
        int x = 8, y = 6;
        // Pads the text area by 4 pixels at the sides, 3 above and 1 below; with breed 200 and
        // hoog 32 the box runs from x 4 to 212 and from y 3 to 39.
        g.fill(x - 4, y - 3, x + breed + 4, y + hoog + 1, ACHTER);
        g.text(font, titel, x, y, TITEL, true);
        y += 12;
        for (Component r : regels) {
            // Splits at the same width used for measuring, so the number of drawn lines matches
            // the height reserved for them.
            for (FormattedCharSequence lijn : font.split(r, MAX_BREED)) {
                g.text(font, lijn, x, y, TEKST, true);
                y += 10;
            }
        }
    }
}
