/*
 * Holds the latest game-state tag and a cream-overlay burst sent by the server, and draws both
 * every frame. init points the payload receivers at static fields, registers a layout slot and
 * adds teken as a draw hook, and teken reads those fields back. A state tag counts as live only
 * within 2500 ms of its arrival, so the panel disappears when updates stop. wis empties both on
 * logout, and bezig tells input handling whether the game phase is "BEZIG".
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.hud.client.HudBewerker;
import nl.qualero.guhs.feature.vadsrijk.hud.client.HudIndeling;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.taal.Tekst;

public final class SpelHud {
    private static final int BREED = 190;

    /**
     * Null means no game to show; an empty tag from the server also clears it.
     */
    @Nullable
    private static CompoundTag staat;
    /**
     * Wall-clock ms of the last state tag, compared by actief to detect stale state.
     */
    private static long ontvangen;
    /**
     * Start and end of the overlay in wall-clock ms; it is drawn only while now is before
     * slagroomTot.
     */
    private static long slagroomTot, slagroomVan;
    private static int slagroomMaat;

    private SpelHud() {
    }

    static void init() {
        SpelPayloads.hudOntvanger = tag -> {
            staat = tag.isEmpty() ? null : tag;
            ontvangen = System.currentTimeMillis();
        };
        // Onderste 2 bits: maat van de slagroom; de rest: duur in ticks
        SpelPayloads.slagroomOntvanger = pakket -> {
            slagroomMaat = pakket & 3;
            slagroomVan = System.currentTimeMillis();
            // Example: pakket 402 gives maat 402 & 3 = 2 and 402 >> 2 = 100 ticks, so the overlay
            // lasts 100 × 50 = 5000 ms; the long cast happens before multiplying.
            slagroomTot = slagroomVan + (long) (pakket >> 2) * 50L;
        };
        HudIndeling.registreer("z8spel", "vadsrijk.uhud.deel.z8spel",
                (breed, hoog) -> new int[]{breed / 2 - BREED / 2, 4, BREED, 46});
        RijkHud.voegToe("z8spel", 142, SpelHud::teken);
    }

    static void wis() {
        staat = null;
        // A zero end time makes slagroom return at once.
        slagroomTot = 0;
    }

    private static boolean actief() {
        // staat can stay non-null after updates stop, so the age check is what hides the panel.
        return staat != null && System.currentTimeMillis() - ontvangen < 2500;
    }

    static boolean bezig() {
        // A missing Fase reads as "" and counts as not busy.
        return actief() && "BEZIG".equals(staat.getStringOr("Fase", ""));
    }

    static void teken(GuiGraphicsExtractor g, Font font, int breed, int hoog, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // The overlay is drawn before any early return, so it shows even without game state.
        slagroom(g, breed, hoog);
        boolean bewerken = mc.screen instanceof HudBewerker;
        // Same default rectangle as the registered slot; a placer, when present, may move it.
        int[] plek = RijkHud.PLAATSER == null ? new int[]{breed / 2 - BREED / 2, 4, BREED, 46}
                : RijkHud.PLAATSER.plek("z8spel", new int[]{breed / 2 - BREED / 2, 4, BREED, 46}, breed, hoog);
        // Read once into a local so the rest of the draw uses one tag even if a receiver replaces
        // staat.
        CompoundTag staatLokaal = staat;
        if (staatLokaal == null || !actief() || mc.options.hideGui) {
            // While the HUD editor is open, a placeholder marks the slot instead of nothing.
            if (bewerken) {
                g.fill(plek[0], plek[1], plek[0] + BREED, plek[1] + 30, 0xA0181820);
                g.text(font, Component.translatable("vadsrijk.z8spelen.hud.voorbeeld"), plek[0] + 4, plek[1] + 4, 0xFFFFE27A, true);
            }
            return;
        }
        List<Component> regels = new ArrayList<>();
        for (Tag regelTag : staatLokaal.getListOrEmpty("Regels")) {
            if (regelTag instanceof CompoundTag rc) regels.add(Tekst.get(rc, "T"));
        }
        // 22 px for the header and bar plus 10 per line, e.g. 3 lines give 52.
        int hoogte0 = 22 + regels.size() * 10;
        int wb = BREED;
        // Widens to the widest line plus 10, capped at screen width minus 8, never narrower than
        // 190.
        for (Component regel : regels) wb = Math.max(wb, Math.min(breed - 8, font.width(regel) + 10));
        // Extra width is split to both sides; wb 230 puts ox 20 px left of the slot.
        int ox = plek[0] + (BREED - wb) / 2;
        int oy = plek[1];
        g.fill(ox, oy, ox + wb, oy + hoogte0, 0xA0181820);
        g.fill(ox, oy, ox + wb, oy + 1, 0xFFFFD37A);
        g.text(font, Component.translatable("vadsrijk.z8spelen.spel." + staatLokaal.getStringOr("Spel", "")),
                ox + 5, oy + 4, 0xFFFFE27A, true);
        boolean klok = staatLokaal.getBooleanOr("Klok", false);
        String rechts = klok ? Z8SpelKern.tijd(staatLokaal.getIntOr("Tik", 0)) : String.valueOf(staatLokaal.getIntOr("Score", 0));
        g.text(font, Component.literal(rechts), ox + wb - 5 - font.width(rechts), oy + 4, 0xFFFFFFFF, true);
        int tikken = staatLokaal.getIntOr("Tijd", -1);
        // At least 1 so the fill fraction never divides by zero.
        int duur = Math.max(1, staatLokaal.getIntOr("Duur", 1));
        g.fill(ox + 5, oy + 15, ox + wb - 5, oy + 18, 0xFF2A2A34);
        // A negative or missing Tijd leaves only the empty track.
        if (tikken >= 0) {
            // Example: wb 190, tikken 150, duur 600 gives 180 × 0.25 = 45 px, red because under
            // 200 ticks.
            int vol = Math.round((wb - 10) * Math.min(1f, tikken / (float) duur));
            g.fill(ox + 5, oy + 15, ox + 5 + vol, oy + 18, tikken < 200 ? 0xFFFF6A5A : 0xFF8AE07A);
        }
        int ry = oy + 21;
        for (Component regel : regels) {
            g.text(font, regel, ox + 5, ry, 0xFFE8E8F0, true);
            ry += 10;
        }
    }

    /**
     * Draws wavy cream bands along all four screen edges, fading out near the end of the burst.
     */
    private static void slagroom(GuiGraphicsExtractor g, int breed, int hoog) {
        long nu = System.currentTimeMillis();
        if (nu >= slagroomTot || slagroomMaat <= 0) return;
        // Opaque until the last 900 ms (or the whole burst if shorter), then linear fade; 450 ms
        // left of a 5000 ms burst gives 0.5, alpha 107.
        float levent = Math.min(1f, (slagroomTot - nu) / (float) Math.max(1L, Math.min(900L, slagroomTot - slagroomVan)));
        int alfa = (int) (215f * levent) << 24;
        // Maat 2 makes thicker bands: at height 240, 40 px instead of 17.
        int hap = slagroomMaat == 2 ? hoog / 6 : hoog / 14;
        int stap = 14;
        for (int x = 0; x < breed; x += stap) {
            // Band depth swings between 0.5 and 1.5 × hap; the start-time phase keeps one shape
            // per burst but changes it between bursts.
            int rand = hap + (int) (hap * 0.5 * Math.sin(x * 0.13 + slagroomVan % 97));
            g.fill(x, 0, x + stap, rand, alfa | 0xFFF8EC);
            int onder = hap + (int) (hap * 0.5 * Math.sin(x * 0.11 + 2 + slagroomVan % 89));
            g.fill(x, hoog - onder, x + stap, hoog, alfa | 0xFFF8EC);
        }
        for (int y = 0; y < hoog; y += stap) {
            int rand = hap + (int) (hap * 0.5 * Math.sin(y * 0.15 + 1 + slagroomVan % 83));
            g.fill(0, y, rand, y + stap, alfa | 0xFFF8EC);
            // Left and right share the same depth per row, so they mirror each other.
            g.fill(breed - rand, y, breed, y + stap, alfa | 0xFFF8EC);
        }
    }
}
