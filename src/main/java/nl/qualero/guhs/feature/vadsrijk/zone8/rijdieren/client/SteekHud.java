/*
 * Keeps the last steekspel state received as a tag, along with the name read from it, and draws it
 * each frame as a score strip, the shield height choice, the three hoefslag beats and the lance
 * aim point. ontvang replaces the state, wis empties it, and teken draws from whatever is stored.
 * An empty tag means nothing is drawn, so wis hides the HUD. All of teken's timing comes from the
 * game time minus the tag's "start" tick, compared against SteekRit.SLAGEN and the fixed ticks 47
 * and 55.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel.SteekRit;
import nl.qualero.guhs.taal.Tekst;

/** Het scorebord en de aanwijzingen van een [SteekRit] in beeld: hoefslagen, schildhoogte en het richtpunt. */
final class SteekHud {

    /**
     * Shared by every draw method and replaced whole by ontvang. When empty, teken draws nothing.
     */
    private static CompoundTag staat = new CompoundTag();
    /**
     * Read once on receipt so teken does not read it from the tag every frame.
     */
    private static Component naam = Component.empty();

    private static final String K = "vadsrijk.z8spelen.steek.";

    private SteekHud() {
    }

    static void ontvang(CompoundTag t) {
        staat = t;
        // An empty tag skips Tekst.get and leaves an empty name.
        naam = t.isEmpty() ? Component.empty() : Tekst.get(t, "naam");
    }

    /** Vergeet de laatst ontvangen staat. */
    static void wis() {
        // Only the state is reset. The old name stays but is never drawn, because teken returns on
        // an empty state.
        staat = new CompoundTag();
    }

    static void teken(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (staat.isEmpty() || mc.level == null || mc.player == null) return;

        // scorebord-strook
        int b = 170;
        // Centres the 170-wide strip; with w = 400, x = 115.
        int x = (w - b) / 2;
        int y = 6 + RijkHud.bovenVrij();
        // The first fill is one pixel larger on every side, which leaves a gold border around the
        // dark fill.
        g.fill(x - 1, y - 1, x + b + 1, y + 27, 0xFFE8C860);
        g.fill(x, y, x + b, y + 26, 0xC0301828);
        g.centeredText(f, Component.translatable(K + "rit",
                staat.getIntOr("rit", 1), 3), w / 2, y + 3, 0xFFFFE8B0);
        g.text(f, Component.translatable(K + "jij"), x + 6, y + 14, 0xFFFFFFFF, false);
        // The name is right-aligned and capped at 96 px, and the scissor clips longer names so
        // they stay off the centred score.
        int nb = Math.min(f.width(naam), 96);
        g.enableScissor(x + b - 6 - nb, y + 12, x + b - 4, y + 25);
        g.text(f, naam, x + b - 6 - nb, y + 14, 0xFFFFD0E0, false);
        g.disableScissor();
        g.centeredText(f, staat.getIntOr("ik", 0) + " - " + staat.getIntOr("hij", 0),
                w / 2, y + 14, 0xFFFFE060);

        long start = staat.getLongOr("start", -1);
        // Ticks since the start, including the partial tick: start 1000, game time 1030 and pt 0.5
        // give 30.5. Without a start it is -1.
        double t = start < 0 ? -1 : mc.level.getGameTime() - start + pt;
        int cx = w / 2;
        int cy = h / 2;

        // de schildhoogte met de toetsen D, S en A
        schild(g, f, w, h);

        // After tick 55 only the scoreboard and shield remain. Before the start the explanation
        // line is added.
        if (t < 0 || t > 55) {
            if (t < 0) // nog voor de start
                g.centeredText(f, Component.translatable(K + "uitleg"), cx, h - 62, 0xFFE0E0E0);
            return;
        }

        // de drie hoefslagen, elk met een krimpende maatring
        int[] slag = staat.getIntArray("slag").orElse(new int[0]);
        // The beat row stays up until 8 ticks after the third beat.
        if (t < SteekRit.SLAGEN[2] + 6 + 2) {
            for (int i = 0; i < SteekRit.SLAGEN.length; i++) {
                // i - 1 puts index 1 at the centre and the others 30 px to each side.
                int px = cx + (i - 1) * 30;
                int py = cy + 34;
                int q = i < slag.length ? slag[i] : -1; // -1: nog niet geslagen
                int kleur = q == 2 ? 0xFFFFD84A : q == 1 ? 0xFF8CE08C : q == 0 ? 0xFF806060 : 0xFFFFFFFF;
                blok(g, px, py, 6, kleur);
                // een ring die krimpt tot het slagmoment
                double over = SteekRit.SLAGEN[i] - t; // >0 = nog te komen
                // The ring shows from 14 ticks before a beat until 2 after, and only while that
                // beat is unhit. It is highlighted within 3 ticks.
                if (q < 0 && over > -2 && over < 14) {
                    // The radius shrinks by 1.5 px per remaining tick; 10 ticks ahead gives 6 + 15
                    // = 21.
                    int r = 6 + (int) Math.max(0, over * 1.5);
                    rand(g, px, py, r, Math.abs(over) <= 3 ? 0xFFFFE060 : 0xB0FFFFFF);
                }
            }
            g.centeredText(f, Component.translatable(K + "hoefslag"), cx, cy + 48, 0xFFFFF0A0);
        }

        if (t > SteekRit.SLAGEN[1]) { // het richtpunt van de lans
            // Time is capped at 47, so from then on the aim point stops moving.
            double[] z = SteekRit.zwabber(staat.getLongOr("seed", 0), Math.min(t, 47), staat.getIntOr("slagen", 0));
            // hoek naar schermpositie: tan(hoek) keer de brandpuntsafstand bij de huidige FOV
            double pp = (h / 2.0) / Math.tan(Math.toRadians(((int) mc.options.fov().get()) / 2.0));
            int px = cx + (int) Math.round(Math.tan(Math.toRadians(z[0])) * pp);
            int py = cy + (int) Math.round(Math.tan(Math.toRadians(z[1])) * pp);
            boolean vast = t >= 47;
            int kleur = vast ? 0xFFFF5050 : 0xFFFFE060;
            rand(g, px, py, 7, kleur);
            g.fill(px - 1, py - 1, px + 1, py + 1, kleur);
            g.fill(px - 10, py, px - 6, py + 1, kleur);
            g.fill(px + 6, py, px + 10, py + 1, kleur);
            // de resterende tijd tot het richtpunt vastligt
            if (t < 47) {
                // The bar shrinks linearly from 60 px at the third beat to 0 at tick 47.
                int bw = (int) (60 * Mth.clamp((47 - t) / (47 - SteekRit.SLAGEN[2]), 0, 1));
                g.fill(cx - 30, cy + 64, cx + 30, cy + 66, 0x80000000);
                g.fill(cx - 30, cy + 64, cx - 30 + bw, cy + 66, 0xFF60D0FF);
            }
        }
    }

    /** De drie schildhoogtes onderin beeld, de gekozen uitgelicht. */
    private static void schild(GuiGraphicsExtractor g, Font f, int w, int h) {
        // Defaults to 1, the middle (S) height.
        int nu = staat.getIntOr("schild", 1);
        int x = w / 2 - 120;
        int y = h - 60;
        // de hoogste (A) bovenaan
        String[] toets = {"D", "S", "A"};
        // Counting down puts i = 2 (A) in the top row, where yy = y.
        for (int i = 2; i >= 0; i--) {
            int yy = y + (2 - i) * 14;
            boolean aan = i == nu;
            g.fill(x, yy, x + 12, yy + 12, aan ? 0xFFFFD84A : 0x80303030);
            g.centeredText(f, toets[i], x + 6, yy + 2, aan ? 0xFF402000 : 0xFFC0C0C0);
            if (aan) g.text(f, Component.translatable(K + "schild",
                    Component.translatable(K + "hoogte." + i)), x + 16, yy + 2, 0xFFFFE8B0, true);
        }
    }

    /**
     * A filled square inset 2 px, inside a dark outline of the same half-size.
     */
    private static void blok(GuiGraphicsExtractor g, int x, int y, int r, int kleur) {
        g.fill(x - r + 2, y - r + 2, x + r - 2, y + r - 2, kleur);
        rand(g, x, y, r, 0xFF402040);
    }

    /**
     * Four 1-px fills (top, bottom, left, right) outline a square of half-size r around (x, y).
     */
    private static void rand(GuiGraphicsExtractor g, int x, int y, int r, int kleur) {
        g.fill(x - r, y - r, x + r, y - r + 1, kleur);
        g.fill(x - r, y + r - 1, x + r, y + r, kleur);
        g.fill(x - r, y - r, x - r + 1, y + r, kleur);
        g.fill(x + r - 1, y - r, x + r, y + r, kleur);
    }
}
