/*
 * Keeps the most recent raid snapshot received as a CompoundTag, together with the time it
 * arrived, and draws it as a HUD panel. The drawing happens in a callback registered with RijkHud.
 * The panel shows a header, a fight clock, a wipes line, one health-style bar per party member and
 * optional extra progress bars. The payload callback writes the shared static fields and teken
 * reads them. The panel disappears when the snapshot is missing, older than 2.5 seconds, or the
 * GUI is hidden; inside the HUD editor a placeholder box is drawn instead.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.hud.client.HudBewerker;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPayloads;

/** Client-HUD voor de Z6-raid. */
public final class Z6RaidHud {

    /**
     * Stays null until the first snapshot arrives, and is then replaced by each new one.
     */
    @Nullable
    private static CompoundTag staat;
    /**
     * Wall-clock milliseconds at which staat was last replaced; teken uses it to detect stale
     * data.
     */
    private static long ontvangen;

    private Z6RaidHud() {
    }

    /**
     * Installs the payload callback and registers the drawing method under the same "z6raid" key
     * that teken uses to look up its position.
     */
    static void init() {
        Z6RaidPayloads.ontvanger = t -> {
            staat = t;
            ontvangen = System.currentTimeMillis();
        };
        RijkHud.voegToe("z6raid", 140, Z6RaidHud::teken);
    }

    /**
     * Maps a class name to an opaque ARGB colour; unknown or empty names get the pale lilac
     * default.
     */
    private static int kleur(final String klasse) {
        return switch (klasse) {
            case "knuffelridder" -> 0xFFFF8AC8;
            case "vadsmagier" -> 0xFF8AC8FF;
            case "pluisjager" -> 0xFF8AE07A;
            case "nep" -> 0xFF9A9AA6;
            default -> 0xFFE0D0FF;
        };
    }

    /**
     * Formats seconds as minutes and zero-padded seconds, for example 125 becomes "2:05" and 3600
     * becomes "60:00". Negative input shows "-".
     */
    private static String tijd(final int s) {
        if (s < 0) {
            return "-";
        }
        return "%d:%02d".formatted(s / 60, s % 60);
    }

    static void teken(final GuiGraphicsExtractor g, final Font f, final int w, final int h,
            final float pt) {
        // The field is read once so the whole frame draws from a single snapshot, even if the
        // callback replaces it meanwhile.
        final CompoundTag t = staat;
        boolean bewerken = Minecraft.getInstance().screen instanceof HudBewerker;
        // plek[0] and plek[1] are the top-left corner; plek[2] is used only as the placeholder's
        // width.
        final int[] plek = RijkHud.plek("z6raid", w, h);
        if (t == null || System.currentTimeMillis() - ontvangen > 2500
                || Minecraft.getInstance().options.hideGui) {
            // In the editor a 40-pixel-high sample box keeps the panel visible so it can still be
            // positioned without live data.
            if (bewerken) {
                g.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] + 40,
                        0xA0180E1C);
                g.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] - 2, 0xFFC080FF);
                g.text(f, Component.translatable("vadsrijk.vint.z6raid.hud.voorbeeld"),
                        plek[0], plek[1], 0xFFFFE27A, true);
            }
            return;
        }
        int breed = 118;
        int x = plek[0];
        int y = plek[1];
        final int verd = t.getIntOr("verdieping", 1);
        final ListTag leden = t.getListOrEmpty("leden");
        final ListTag extra = t.getListOrEmpty("extra");
        // The height is 34 pixels for the three header lines, plus 11 per member row, plus a
        // 4-pixel gap and 9 per extra row when there are any. Two members and one extra give 34 +
        // 22 + 13 = 69.
        final int hoog = 34 + leden.size() * 11 + (extra.isEmpty() ? 0 : 4 + extra.size() * 9);
        g.fill(x - 3, y - 3, x + breed + 3, y + hoog, 0xA0180E1C);
        g.fill(x - 3, y - 3, x + breed + 3, y - 2, 0xFFC080FF);

        // Koptekst: verdieping/baas of "klaar".
        final Component kop = verd > 4
                ? Component.translatable("vadsrijk.z6raid.hud.klaar")
                : Component.translatable("vadsrijk.z6raid.hud.verdieping", verd,
                Component.translatable(t.getStringOr("baas", "")));
        // Floors above 4 show the finished text; otherwise the floor, which defaults to 1, is
        // shown with the translated boss key.
        g.text(f, kop, x, y, 0xFFFFE27A, true);

        // A missing gevecht reads as -1, meaning the rest state. An enrage of 0 means no limit is
        // shown.
        final int gevecht = t.getIntOr("gevecht", -1);
        final int enrage = t.getIntOr("enrage", 0);
        final String klok = gevecht < 0 ? Component.translatable("vadsrijk.z6raid.hud.rust").getString()
                : tijd(gevecht) + (enrage > 0 ? " / " + tijd(enrage) : "");
        // The clock turns red once fight time reaches enrage and orange in the final 60 seconds.
        // With enrage 300, a time of 250 is orange and 300 is red.
        final int kleurKlok = gevecht >= 0 && enrage > 0 && gevecht >= enrage ? 0xFFFF5A5A
                : gevecht >= 0 && enrage > 0 && enrage - gevecht < 60 ? 0xFFFFB04A : 0xFFE0E0E0;
        g.text(f, Component.translatable("vadsrijk.z6raid.hud.klok", klok), x, y + 10, kleurKlok,
                true);
        // Missing values show as 0 wipes, a total of 0:00, and an n of 2.
        g.text(f, Component.translatable("vadsrijk.z6raid.hud.wipes",
                t.getIntOr("wipes", 0), tijd(t.getIntOr("totaal", 0)), t.getIntOr("n", 2)),
                x, y + 20, 0xFFC8B8E0, true);

        int ry = y + 32;
        for (final Tag lt : leden) {
            // Entries that are not compounds are skipped without taking up a row.
            if (!(lt instanceof CompoundTag l)) {
                continue;
            }
            final boolean weg = l.getBooleanOr("weg", false);
            final boolean flauw = l.getBooleanOr("flauw", false);
            final boolean binnen = l.getBooleanOr("binnen", true);
            final float vads = l.getFloatOr("vads", 0);
            // The maximum is floored at 1 so the ratio and the percentage never divide by zero.
            final float max = Math.max(1, l.getFloatOr("max", 1));
            final int k = kleur(l.getStringOr("klasse", ""));
            g.fill(x, ry, x + breed, ry + 10, 0xFF2A1A2E);
            if (!weg) {
                // The inner width is 116 pixels scaled by the clamped ratio, so vads 30 of max 60
                // fills 58 pixels.
                final int vol = (int) ((breed - 2) * Math.max(0, Math.min(1, vads / max)));
                g.fill(x + 1, ry + 1, x + 1 + vol, ry + 9,
                        flauw ? 0xFF5A4A5A : 0xC0000000 | (k & 0xFFFFFF));
            }
            g.fill(x, ry, x + 2, ry + 10, k);
            String naam = l.getStringOr("naam", "?");
            // Names wider than 78 pixels are cut to 74 pixels and followed by "..", which leaves
            // room for the status on the right.
            if (f.width(naam) > breed - 40) {
                naam = f.plainSubstrByWidth(naam, breed - 44) + "..";
            }
            g.text(f, Component.literal(naam), x + 4, ry + 1,
                    weg || !binnen ? 0xFF8A8A8A : 0xFFFFFFFF, true);
            // The status shown follows this precedence: weg, then flauw, then outside, then the
            // percentage. For example, vads 45 of max 60 shows "75%".
            final String rechts = weg ? Component.translatable("vadsrijk.z6raid.hud.weg").getString()
                    : flauw ? Component.translatable("vadsrijk.z6raid.hud.flauw").getString()
                    : !binnen ? Component.translatable("vadsrijk.z6raid.hud.buiten").getString()
                    : (int) (vads * 100 / max) + "%";
            // The status text is right-aligned 2 pixels inside the bar's edge.
            g.text(f, Component.literal(rechts), x + breed - 2 - f.width(rechts), ry + 1,
                    flauw ? 0xFFFF8A8A : 0xFFE0E0E0, true);
            ry += 11;
        }
        if (!extra.isEmpty()) {
            ry += 4;
            for (final Tag et : extra) {
                if (!(et instanceof CompoundTag e)) {
                    continue;
                }
                // f is a 0-to-1 fraction that is clamped before drawing. u switches the bar to
                // gold and adds a star to the label.
                final float fr = e.getFloatOr("f", 0);
                final boolean uit = e.getBooleanOr("u", false);
                g.fill(x, ry, x + breed, ry + 8, 0xFF1A1A2A);
                g.fill(x + 1, ry + 1, x + 1 + (int) ((breed - 2) * Math.max(0, Math.min(1, fr))),
                        ry + 7, uit ? 0xFFFFE27A : 0xFF8A9AC8);
                // Push and pop keep the translate and the 0.75 scale limited to this label, so
                // later fills are unaffected.
                g.pose().pushMatrix();
                g.pose().translate(x + 3, ry + 1);
                g.pose().scale(0.75F, 0.75F);
                g.text(f, Component.translatable(e.getStringOr("k", ""))
                                .append(uit ? " ✦" : ""), 0, 0, 0xFFFFFFFF, true);
                g.pose().popMatrix();
                // The 9-pixel step matches the per-extra height counted in hoog.
                ry += 9;
            }
        }
    }
}
