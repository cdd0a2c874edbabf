/*
 * Shows the raid state received from the server as a HUD panel. `init` installs a packet receiver
 * that stores the latest tag with its arrival time. `teken` draws it only while that state is
 * non-null and under 2.5 seconds old; in the HUD editor it otherwise draws a placeholder. The
 * panel stacks a header, a clock line and a wipes line, then one 13 px row per extra progress bar
 * and one 11 px row per member.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid.client;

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
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPayloads;

/**
 * De raid-HUD: klok, wipes, enrage, extra voortgangsbalken en per lid een Vads-balk.
 *
 * <p>De staat komt als netwerkpakket binnen; de HUD toont hem zolang hij recent ververst is.
 */
public final class Z8RaidHud {
    private Z8RaidHud() {}

    /**
     * Null means no raid to show, because an empty tag clears it. It is shared between the packet
     * receiver and the drawing code.
     */
    @Nullable
    private static CompoundTag staat;
    /** Wanneer voor het laatst ververst; de HUD valt anders na een paar tellen stil. */
    private static long ontvangen;

    static void init() {
        Z8RaidPayloads.ontvanger = t -> {
            // An empty tag hides the HUD at once instead of waiting for the timeout.
            staat = t.isEmpty() ? null : t;
            ontvangen = System.currentTimeMillis();
        };
        RijkHud.voegToe("z8raid", 141, Z8RaidHud::teken);
    }

    static boolean actief() {
        // A 2500 ms freshness window: a tag received at time t stays visible until t + 2499 ms, so
        // the server must keep resending it.
        return staat != null && System.currentTimeMillis() - ontvangen < 2500L;
    }

    /** Kleur per klasse. */
    private static int kleur(String klasse) {
        // Any unknown or empty class falls back to a pale lilac.
        return switch (klasse) {
            case "pluisjager" -> 0xFF8AE07A;
            case "knuffelridder" -> 0xFFFF8AC8;
            case "vadsmagier" -> 0xFF8AC8FF;
            case "nep" -> 0xFF9A9AA6;
            default -> 0xFFE0D0FF;
        };
    }

    private static String tijd(int s) {
        // Formats seconds as minutes:seconds, so 125 becomes "2:05" and any negative value becomes
        // "-".
        return s < 0 ? "-" : "%d:%02d".formatted(s / 60, s % 60);
    }

    static void teken(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        // The field is read once, so the whole frame works from one tag.
        CompoundTag t = staat;
        boolean bewerken = Minecraft.getInstance().screen instanceof HudBewerker;
        // Verplaatsbare plek uit de HUD-indeling.
        int[] plek = RijkHud.plek("z8raid", w, h);
        // Nothing is drawn when the state is missing, stale or the GUI is hidden. In the HUD
        // editor, a fixed 40 px placeholder shows where the panel sits.
        if (t == null || !actief() || Minecraft.getInstance().options.hideGui) {
            if (bewerken) {
                g.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] + 40, 0xA0201A18);
                g.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] - 2, 0xFFF2C25A);
                g.text(f, Component.translatable("vadsrijk.z8raid.hud.voorbeeld"), plek[0], plek[1],
                        0xFFFFE27A, true);
            }
            return;
        }
        int breed = 118, x = plek[0], y = plek[1];
        int deel = t.getIntOr("deel", 1), halte = t.getIntOr("halte", 1);
        ListTag leden = t.getListOrEmpty("leden"), balken = t.getListOrEmpty("extra");
        // The height is 34 px for the three text lines, plus 11 px per member and 13 px per bar.
        // For example, 4 members and 1 bar give 34 + 44 + 13 = 91.
        int hoog = 34 + leden.size() * 11 + balken.size() * 13;
        // Het paneel: donkere achtergrond met een gekleurde bovenlat.
        g.fill(x - 3, y - 3, x + breed + 3, y + hoog, 0xA0201A18);
        g.fill(x - 3, y - 3, x + breed + 3, y - 2, 0xFFF2C25A);

        // A part number above 4 shows the finished header; otherwise it shows the part plus a stop
        // name keyed by `halte`.
        Component kop = deel > 4
                ? Component.translatable("vadsrijk.z8raid.hud.klaar")
                : Component.translatable("vadsrijk.z8raid.hud.deel", deel,
                        Component.translatable("vadsrijk.z8raid.hud.halte." + halte));
        g.text(f, kop, x, y, 0xFFFFE27A, true);

        // A negative `gevecht` means rest. Otherwise the clock shows elapsed time, followed by the
        // enrage time when that is positive.
        int gevecht = t.getIntOr("gevecht", -1), enrage = t.getIntOr("enrage", 0);
        String klok = gevecht < 0 ? Component.translatable("vadsrijk.z8raid.hud.rust").getString()
                : tijd(gevecht) + (enrage > 0 ? " / " + tijd(enrage) : "");
        // The clock turns red at or past enrage and orange with under 60 s left, else grey. For
        // example, 250 of 300 leaves 50 s, so it shows orange.
        int kleurKlok = gevecht >= 0 && enrage > 0 && gevecht >= enrage ? 0xFFFF5A5A
                : gevecht >= 0 && enrage > 0 && enrage - gevecht < 60 ? 0xFFFFB04A : 0xFFE0E0E0;
        g.text(f, Component.translatable("vadsrijk.z8raid.hud.klok", klok), x, y + 10, kleurKlok, true);
        g.text(f, Component.translatable("vadsrijk.z8raid.hud.wipes", t.getIntOr("wipes", 0),
                tijd(t.getIntOr("totaal", 0)), t.getIntOr("n", 1)), x, y + 20, 0xFFC8C8D8, true);

        int ry = y + 32;
        for (Tag tag : balken) {
            if (!(tag instanceof CompoundTag b)) continue;
            // The fraction is clamped to 0..1 and fills `(breed - 2) * f` px, so 0.5 gives 58 px.
            // Flag "u" colours the bar green instead of amber, and key "k" receives the rounded
            // percentage.
            float f0 = Math.max(0f, Math.min(1f, b.getFloatOr("f", 0f)));
            g.fill(x, ry, x + breed, ry + 11, 0xFF2A2230);
            g.fill(x + 1, ry + 1, x + 1 + (int) ((breed - 2) * f0), ry + 10,
                    b.getBooleanOr("u", false) ? 0xFF5AC070 : 0xFFD8A23A);
            g.text(f, Component.translatable(b.getStringOr("k", ""),
                    Math.round(f0 * 100)), x + 4, ry + 2, 0xFFFFFFFF, true);
            ry += 13;
        }

        for (Tag tag : leden) {
            if (!(tag instanceof CompoundTag l)) continue;
            boolean weg = l.getBooleanOr("weg", false), flauw = l.getBooleanOr("flauw", false),
                    binnen = l.getBooleanOr("binnen", true);
            // `max` is at least 1, so the ratio below never divides by zero.
            float vads = l.getFloatOr("vads", 0f), max = Math.max(1f, l.getFloatOr("max", 1f));
            int k = kleur(l.getStringOr("klasse", ""));
            // De Vads-balk in de klassekleur.
            g.fill(x, ry, x + breed, ry + 10, 0xFF222230);
            if (!weg) {
                int vol = (int) ((breed - 2) * Math.max(0f, Math.min(1f, vads / max)));
                // A fainted member gets a grey fill. Otherwise the class colour is used with its
                // alpha replaced by 0xC0.
                g.fill(x + 1, ry + 1, x + 1 + vol, ry + 9, flauw ? 0xFF5A4A5A : (k & 0x00FFFFFF) | 0xC0000000);
            }
            // A 2 px strip at full class colour marks the class even when the bar is empty.
            g.fill(x, ry, x + 2, ry + 10, k);
            String naam = l.getStringOr("naam", "?");
            // Names wider than 78 px are cut to 74 px and given "..", leaving room for the
            // right-hand label.
            if (f.width(naam) > breed - 40) naam = f.plainSubstrByWidth(naam, breed - 44) + "..";
            g.text(f, Component.literal(naam), x + 4, ry + 1, !weg && binnen ? 0xFFFFFFFF : 0xFF8A8A8A, true);
            // The right-hand label takes the first match of gone, fainted, outside, then a
            // truncated percentage; 37.9 of 50 shows "75%".
            String rechts = weg ? Component.translatable("vadsrijk.z8raid.hud.weg").getString()
                    : flauw ? Component.translatable("vadsrijk.z8raid.hud.flauw").getString()
                    : !binnen ? Component.translatable("vadsrijk.z8raid.hud.buiten").getString()
                    : ((int) (100f * vads / max)) + "%";
            // The label is right-aligned 2 px inside the bar edge.
            g.text(f, Component.literal(rechts), x + breed - 2 - f.width(rechts), ry + 1,
                    flauw ? 0xFFFF8A8A : 0xFFE0E0E0, true);
            ry += 11;
        }
    }
}
