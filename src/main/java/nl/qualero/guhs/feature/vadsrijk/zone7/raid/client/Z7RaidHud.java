/*
 * Keeps the latest raid state sent by the server and draws it as a movable HUD panel: a header
 * with floor and boss, a fight clock with enrage time, a wipes line and one bar per member. Each
 * payload replaces the stored tag and stamps the receive time; actief, stil and gedempt all treat
 * a tag older than 2500 ms as absent, which is how Z7RaidClient's sound filter and the hidden tip
 * layer switch off once updates stop.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid.client;

import java.util.function.Predicate;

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
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPayloads;

/**
 * HUD-laag van de raid: verdieping, klok, wipes en de leden met hun balk.
 *
 * <p>Houdt ook bij of de raid stilte heeft of gedempt is, zodat het geluid
 * daarop gefilterd kan worden.</p>
 */
public final class Z7RaidHud {

    /** Laatst ontvangen staat en wanneer die binnen kwam. */
    @Nullable
    private static CompoundTag staat;
    private static long ontvangen;

    private Z7RaidHud() {}

    static void init() {
        // Assigning the static receiver replaces whatever receiver was set before.
        Z7RaidPayloads.ontvanger = nieuw -> {
            // An empty tag clears the state, so actief turns false at once; any other tag replaces
            // the previous one whole, without merging.
            staat = nieuw.isEmpty() ? null : nieuw;
            ontvangen = System.currentTimeMillis();
        };
        // Registers the panel under the id z7raid, the same id teken uses to look up its position
        // through RijkHud.plek.
        RijkHud.voegToe("z7raid", 141, Z7RaidHud::teken);
        // Verberg de tip-laag zolang de stilte geldt.
        RijkHud.STIL_VERBORGEN.add((Predicate<String>) id -> "tip".equals(id) && stil());
    }

    static boolean actief() {
        return staat != null && System.currentTimeMillis() - ontvangen < 2500;
    }

    static boolean stil() {
        // Missing keys and stale state both read as off, so muting ends by itself once updates
        // stop.
        return actief() && staat.getBooleanOr("stil", false);
    }

    static boolean gedempt() {
        return actief() && staat.getIntOr("gedempt", 0) > 0;
    }

    private static int kleur(String klasse) {
        return switch (klasse) {
            case "knuffelridder" -> 0xFFFF8AC8;
            case "pluisjager" -> 0xFF8AE07A;
            case "vadsmagier" -> 0xFF8AC8FF;
            case "nep" -> 0xFF9A9AA6;
            default -> 0xFFE0D0FF;
        };
    }

    private static String tijd(int seconden) {
        // Formats seconds as m:ss, e.g. 75 gives 1:15; negative values show a dash.
        return seconden < 0 ? "-" : "%d:%02d".formatted(seconden / 60, seconden % 60);
    }

    static void teken(GuiGraphicsExtractor gfx, Font font, int breedte, int hoogte,
                      float partialTick) {
        // Reads the field once so the whole frame draws from one tag even if a payload replaces
        // staat meanwhile.
        CompoundTag t = staat;
        boolean bewerken = Minecraft.getInstance().screen instanceof HudBewerker;
        int[] plek = RijkHud.plek("z7raid", breedte, hoogte);

        // With no current state, or with the GUI hidden, only the edit screen gets a placeholder
        // box so the layer can still be placed.
        if (t == null || !actief() || Minecraft.getInstance().options.hideGui) {
            // Voorbeeld in het bewerkscherm.
            if (bewerken) {
                gfx.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] + 40, 0xA0181820);
                gfx.fill(plek[0] - 3, plek[1] - 3, plek[0] + plek[2] + 3, plek[1] - 2, 0xFFB0B0C8);
                gfx.text(font, Component.translatable("vadsrijk.z7raid.hud.voorbeeld"), plek[0], plek[1], 0xFFFFE27A, true);
            }
            return;
        }

        // Melding bij dempen, midden op het scherm.
        int gedempt = t.getIntOr("gedempt", 0);
        if (gedempt > 0) {
            // (gedempt + 19) / 20 rounds up in steps of 20: 21 gives 2, 20 gives 1.
            String tekst = net.minecraft.network.chat.Component
                    .translatable("vadsrijk.z7raid.hud.gedempt", (gedempt + 19) / 20).getString();
            gfx.pose().pushMatrix();
            // The origin is centred horizontally and 40 px above mid-screen; the text is then
            // shifted left by half its width so it stays centred under the 1.6 scale.
            gfx.pose().translate(breedte / 2.0F, hoogte / 2.0F - 40);
            gfx.pose().scale(1.6F, 1.6F);
            gfx.text(font, Component.literal(tekst), -font.width(tekst) / 2, 0, 0xFFB8B8C8, true);
            gfx.pose().popMatrix();
        }

        final int breed = 118;
        int x = plek[0];
        int y = plek[1];
        int verd = t.getIntOr("verdieping", 1);

        ListTag leden = t.getListOrEmpty("leden");
        // Three header rows take 34 px and each member adds 11 px, so four members give 78 px.
        int hoog = 34 + leden.size() * 11;
        gfx.fill(x - 3, y - 3, x + breed + 3, y + hoog, 0xA0181820);
        gfx.fill(x - 3, y - 3, x + breed + 3, y - 2, 0xFFB0B0C8);

        // A floor above 3 shows the finished header instead; the boss field is a translation key,
        // empty when absent.
        Component kop = verd > 3
                ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.klaar")
                : net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.verdieping",
                        verd, net.minecraft.network.chat.Component.translatable(t.getStringOr("baas", "")));
        gfx.text(font, kop, x, y, 0xFFFFE27A, true);

        // Tweede rij: gevechtsklok en, als die er is, de enragetijd.
        int gevecht = t.getIntOr("gevecht", -1);
        int enrage = t.getIntOr("enrage", 0);
        // A negative fight time means rest; an enrage of 0 means no limit is shown.
        String klok = gevecht < 0
                ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.rust").getString()
                : tijd(gevecht) + (enrage > 0 ? " / " + tijd(enrage) : "");
        // Rood na de enrage, oranje in de laatste minuut ervoor.
        int kleurKlok = gevecht < 0 || enrage <= 0 ? 0xFFE0E0E0
                : gevecht >= enrage ? 0xFFFF5A5A
                : enrage - gevecht < 60 ? 0xFFFFB04A
                : 0xFFE0E0E0;
        // With enrage 300, a clock of 250 is orange (50 s left) and 300 or more is red; the stilte
        // label is appended when the state has stil.
        gfx.text(font,
                net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.klok", klok)
                        .append(t.getBooleanOr("stil", false)
                                ? "  " + net.minecraft.network.chat.Component
                                .translatable("vadsrijk.z7raid.hud.stilte").getString() : ""),
                x, y + 10, kleurKlok, true);

        // Derde rij: wipes, totale tijd en aantal spelers.
        gfx.text(font,
                net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.wipes",
                        t.getIntOr("wipes", 0), tijd(t.getIntOr("totaal", 0)),
                        t.getIntOr("n", 1)),
                x, y + 20, 0xFFC8C8D8, true);

        int ry = y + 32;
        for (Tag tag : leden) {
            // Non-compound entries are skipped and leave no row.
            if (!(tag instanceof CompoundTag lid)) continue;
            boolean weg = lid.getBooleanOr("weg", false);
            boolean flauw = lid.getBooleanOr("flauw", false);
            boolean binnen = lid.getBooleanOr("binnen", true);
            boolean stil = lid.getBooleanOr("stil", false);
            float vads = lid.getFloatOr("vads", 0);
            // max is at least 1, so the ratio and percentage below never divide by zero.
            float max = Math.max(1, lid.getFloatOr("max", 1));
            int klasseKleur = kleur(lid.getStringOr("klasse", ""));

            // Achtergrond + voortgangsbalk.
            gfx.fill(x, ry, x + breed, ry + 10, 0xFF222230);
            if (!weg) {
                // The fill is the ratio clamped to 0..1 over 116 px; e.g. vads 30 of max 60 fills
                // 58 px.
                int vol = (int) ((breed - 2) * Math.max(0, Math.min(1, vads / max)));
                // Flauw wins over stil; otherwise the class colour keeps its RGB and takes alpha
                // C0.
                int kleurBalk = flauw ? 0xFF5A4A5A
                        : stil ? 0xC08A8A9A : (klasseKleur & 0x00FFFFFF) | 0xC0000000;
                gfx.fill(x + 1, ry + 1, x + 1 + vol, ry + 9, kleurBalk);
            }
            // Klasse-streep links.
            gfx.fill(x, ry, x + 2, ry + 10, klasseKleur);

            String naam = lid.getStringOr("naam", "?");
            // Names wider than 78 px are cut to 74 px plus "..", leaving room for the status on
            // the right.
            if (font.width(naam) > breed - 40) {
                naam = font.plainSubstrByWidth(naam, breed - 44) + "..";
            }
            gfx.text(font, Component.literal(naam), x + 4, ry + 1, weg || !binnen ? 0xFF8A8A8A : 0xFFFFFFFF, true);

            // Precedence is weg, flauw, buiten, stil, then the percentage truncated to an int.
            String rechts = weg ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.weg").getString()
                    : flauw ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.flauw").getString()
                    : !binnen ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.buiten").getString()
                    : stil ? net.minecraft.network.chat.Component.translatable("vadsrijk.z7raid.hud.stil").getString()
                    : (int) (100 * vads / max) + "%";
            gfx.text(font, Component.literal(rechts), x + breed - 2 - font.width(rechts), ry + 1,
                    flauw ? 0xFFFF8A8A : stil ? 0xFFB8B8C8 : 0xFFE0E0E0, true);
            ry += 11;
        }
    }
}
