/*
 * Shows party members as stacked frames on the HUD, built from party payloads received from the
 * server. A payload counts as current for 60 ticks, as counted by tick. Each frame shows class
 * icon, name, level, a bar, status text, distance and direction, and status icons. Drawing records
 * each frame's on-screen rectangle, already mapped through the HUD layout, so klik can hit-test
 * it, toggle the chosen member and send that choice to the server. While the layout editor screen
 * is open and no party data is current, a fixed sample party is drawn so the part can be placed.
 */
package nl.qualero.guhs.feature.vadsrijk.hud.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.opslag.client.StatusIcoon;

public final class PartyHud {

    /**
     * STAP is the frame height plus a 2-pixel gap, so the frames stack without touching.
     */
    public static final int BREED = 114, HOOG = 29, STAP = 31;

    /**
     * Horizontal distance in blocks from which a member's distance and direction arrow are shown.
     */
    public static final double VER = 24;

    private static List<UHudPayloads.Frame> leden = List.of();
    private static boolean nep;
    /**
     * tijd is the klok value at the last payload. It starts at -1000, so actief is false until a
     * payload arrives.
     */
    private static long tijd = -1000, klok;
    private static @Nullable UUID gekozen;

    /**
     * One entry per drawn frame: {frame, left, top, right, bottom} in screen coordinates, rebuilt
     * on every teken call.
     */
    private static final List<Object[]> VAKKEN = new ArrayList<>();

    private PartyHud() {
    }

    static void ontvang(UHudPayloads.Party p) {
        leden = p.leden();
        nep = p.nep();
        tijd = klok;

        // Drops the selection when the chosen member is no longer in the party.
        if (gekozen != null && leden.stream().noneMatch(f -> f.id().equals(gekozen))) gekozen = null;
    }

    static void tick() {
        klok++;
    }

    static void wis() {
        leden = List.of();
        gekozen = null;
    }

    /**
     * True only with members and a payload at most 60 ticks old; wis makes it false by emptying
     * the list.
     */
    static boolean actief() {
        return !leden.isEmpty() && klok - tijd <= 60;
    }

    private static final Identifier[] KLASSE_ICOON = new Identifier[]{
            Guhs.id("textures/gui/vadsrijk/skill/knuffelschild.png"),
            Guhs.id("textures/gui/vadsrijk/skill/knuffelpijl.png"),
            Guhs.id("textures/gui/vadsrijk/skill/roze_vuurbal.png")
    };

    private static @Nullable Identifier klasseIcoon(String klasse) {
        return switch (klasse) {
            case "knuffelridder" -> KLASSE_ICOON[0];
            case "pluisjager" -> KLASSE_ICOON[1];
            case "vadsmagier" -> KLASSE_ICOON[2];
            default -> null;
        };
    }

    /**
     * Sample frames for the editor: a leader, a member under 30 percent of the bar, and one with
     * staat 2, drawn as offline.
     */
    static List<UHudPayloads.Frame> voorbeeld() {
        UUID a = new UUID(0, 11), b = new UUID(0, 12);
        return List.of(
                new UHudPayloads.Frame(a, "Knuffelaar", "knuffelridder", "vadsrijk.kern.klasse.knuffelridder",
                        42, 820, 1000, List.of(Status.VAHOEG.ordinal(), Status.KNUFFELSCHILD.ordinal()), "",
                        0, 0, 0, 0, true),
                new UHudPayloads.Frame(b, "Pluisje", "pluisjager", "vadsrijk.klassen.klasse.pluisjager",
                        38, 260, 800, List.of(Status.BRANDEND.ordinal()), "",
                        0, 0, 0, 0, false),

                new UHudPayloads.Frame(new UUID(0, 13), "Slaapkop", "", "",
                        0, 0, 1, List.of(), "",
                        0, 0, 0, 2, false));
    }

    static void teken(GuiGraphicsExtractor g, Font font, int sw, int sh, float pt) {
        boolean bewerken = Minecraft.getInstance().screen instanceof HudBewerker;
        // With current data the real members are drawn; in the editor sample frames; otherwise
        // nothing, and VAKKEN is left empty so clicks fall through.
        List<UHudPayloads.Frame> l = actief() ? leden : bewerken ? voorbeeld() : List.of();
        VAKKEN.clear();
        if (l.isEmpty()) return;

        int[] p = RijkHud.plek("party", sw, sh);
        int x = p[0], y = p[1];
        for (UHudPayloads.Frame fr : l) {
            frame(g, font, fr, x, y, pt);
            // Both corners are mapped through the layout, so the recorded rectangle matches a
            // moved or scaled party part.
            float[] a = HudIndeling.naarScherm("party", x, y, sw, sh);
            float[] b = HudIndeling.naarScherm("party", x + BREED, y + HOOG, sw, sh);
            VAKKEN.add(new Object[]{fr, a[0], a[1], b[0], b[1]});
            y += STAP;
        }
        // The label is drawn below the last frame, because y has already been advanced past it.
        if (nep) g.text(font, "(nep-party)", x, y, 0x80FFFFFF, true);
    }

    private static void frame(GuiGraphicsExtractor g, Font font, UHudPayloads.Frame fr, int x, int y, float pt) {
        // staat 2 is drawn as offline and 1 as faint. The chosen member gets a gold border, which
        // takes precedence over the faint colour.
        boolean offline = fr.staat() == 2, flauw = fr.staat() == 1, kies = fr.id().equals(gekozen);
        int rand = kies ? 0xFFFFD24A : flauw ? 0xFF8A2A3A : 0xFF4A2A3A;
        g.fill(x - 1, y - 1, x + BREED + 1, y + HOOG + 1, rand);
        g.fill(x, y, x + BREED, y + HOOG, offline ? 0xC0202020 : 0xC8201418);

        Identifier icoon = klasseIcoon(fr.klasse());
        if (icoon != null && !offline) {
            RijkHud.tekenIcoon(g, icoon, x + 2, y + 2, 9);
        } else {
            g.fill(x + 2, y + 2, x + 11, y + 11, 0xFF3A2A33);
        }

        String lv = offline ? "" : Component.translatable("vadsrijk.uhud.party.level", fr.level()).getString();
        String naam = (fr.leider() ? "★" : "") + fr.naam();
        // Space left for the name after the icon column and the level text. A longer name is cut
        // so that it and the ellipsis fit in that space.
        int ruimte = BREED - 16 - font.width(lv) - 4;
        if (font.width(naam) > ruimte)
            naam = font.plainSubstrByWidth(naam, ruimte - font.width("…")) + "…";
        g.text(font, naam, x + 13, y + 3, offline ? 0xFF8A8A8A : 0xFFFFFFFF, true);
        g.text(font, lv, x + BREED - 2 - font.width(lv), y + 3, 0xFFFFE27A, true);

        int bx = x + 2, by = y + 13, bw = BREED - 4, bh = 5;
        g.fill(bx, by, bx + bw, by + bh, 0xFF3A2A33);
        if (!offline) {
            // Math.max guards against a zero max. Example: 820 / 1000 gives 0.82, so the fill is
            // (int)(110 * 0.82) = 90 pixels; below 0.3 the bar turns red.
            float frac = Mth.clamp(fr.vads() / Math.max(1, fr.max()), 0, 1);
            g.fill(bx, by, bx + (int) (bw * frac), by + bh,
                    flauw ? 0xFF6A2A3A : frac > 0.3f ? 0xFFE0457A : 0xFFFF3A3A);
            g.fill(bx, by, bx + (int) (bw * frac), by + 1, 0x60FFFFFF);
            klein(g, font, (int) Math.ceil(fr.vads()) + " / " + (int) fr.max(), bx + bw / 2f, by + 0.5f,
                    0.55f, 0xFFFFFFFF, true);
        }

        int ly = y + 20;
        if (offline) {
            klein(g, font, Component.translatable("vadsrijk.uhud.party.offline").getString(), x + 2, ly + 1, 0.7f, 0xFF9A9A9A, false);
            return;
        }
        if (flauw) {
            klein(g, font, Component.translatable("vadsrijk.uhud.party.flauw").getString(), x + 2, ly + 1, 0.7f, 0xFFFF6A6A, false);
        } else if (!fr.spec().isEmpty()) {
            klein(g, font, Component.translatable(fr.spec()).getString(), x + 2, ly + 1, 0.6f, 0xFFFFC2E8, false);
        }

        int rx = x + BREED - 2;
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) {
            // An empty dimension counts as here but shows no distance. Another dimension shows a
            // text label instead of the distance.
            boolean hier = fr.dim().isEmpty()
                    || fr.dim().equals(me.level().dimension().identifier().toString());
            if (!hier) {
                String s = Component.translatable("vadsrijk.uhud.party.elders").getString();
                klein(g, font, s, rx - font.width(s) * 0.6f, ly + 1, 0.6f, 0xFFB0B0FF, false);
                rx -= (int) (font.width(s) * 0.6f) + 3;
            } else if (!fr.dim().isEmpty()) {
                Vec3 doel = positie(fr, pt);
                // Distance uses x and z only, so height differences are ignored.
                double afstand = Math.sqrt(Math.pow(doel.x - me.getX(), 2) + Math.pow(doel.z - me.getZ(), 2));
                if (afstand >= VER) {
                    String s = (int) afstand + "m";
                    klein(g, font, s, rx - font.width(s) * 0.6f, ly + 1, 0.6f, 0xFFB0E0FF, false);
                    rx -= (int) (font.width(s) * 0.6f) + 2;

                    pijl(g, rx - 4, ly + 3, hoek(me, doel, pt));
                    rx -= 10;
                }
            }
        }

        int z = 7;
        // Status icons are drawn right to left from rx, 7 pixels wide with a 1-pixel gap. Unknown
        // ordinals and icons that would pass x + 50 are skipped, so they never cover the name
        // column.
        for (int i = fr.buffs().size() - 1; i >= 0; i--) {
            int o = fr.buffs().get(i);
            if (o < 0 || o >= Status.values().length || rx - z < x + 50) continue;
            StatusIcoon.teken(g, font, Status.values()[o], rx - z, ly, z, 1f, 0xFFFFFFFF);
            rx -= z + 1;
        }
    }

    /**
     * Uses the member's interpolated position when that player is loaded on the client, otherwise
     * the coordinates from the payload.
     */
    private static Vec3 positie(UHudPayloads.Frame fr, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            Player p = mc.level.getPlayerByUUID(fr.id());
            if (p != null) return p.getPosition(pt);
        }
        return new Vec3(fr.x(), fr.y(), fr.z());
    }

    /**
     * atan2 minus 90 degrees turns the direction into the game's yaw convention, where a target
     * straight along +z gives 0. Subtracting the view yaw and wrapping gives an angle in
     * -180..180, so 0 means the target is straight ahead.
     */
    private static float hoek(LocalPlayer me, Vec3 doel, float pt) {
        double dx = doel.x - me.getX(), dz = doel.z - me.getZ();
        double naar = Math.toDegrees(Math.atan2(dz, dx)) - 90;
        return (float) Math.toRadians(Mth.wrapDegrees(naar - me.getViewYRot(pt)));
    }

    /**
     * Draws a small arrow pointing up at angle 0, rotated around its centre, so it points up for a
     * target straight ahead and right for one to the right.
     */
    private static void pijl(GuiGraphicsExtractor g, int cx, int cy, float rad) {
        g.pose().pushMatrix();
        g.pose().translate(cx + 0.5f, cy + 0.5f);
        g.pose().rotate(rad);
        int k = 0xFFB0E0FF;
        g.fill(0, -3, 1, 4, k);
        g.fill(-1, -2, 2, -1, k);
        g.fill(-2, -1, 3, 0, k);
        g.pose().popMatrix();
    }

    /**
     * Draws text scaled around x, y; when centred, the text is shifted by half its unscaled width,
     * which the scale then shrinks with the text.
     */
    private static void klein(GuiGraphicsExtractor g, Font font, String s, float x, float y, float schaal, int kleur, boolean midden) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(schaal, schaal);
        g.text(font, s, midden ? -font.width(s) / 2 : 0, 0, kleur, true);
        g.pose().popMatrix();
    }

    static boolean klik(double mx, double my) {
        for (Object[] v : VAKKEN) {
            UHudPayloads.Frame fr = (UHudPayloads.Frame) v[0];
            // The rectangle includes its left and top edges but not its right and bottom edges.
            if (mx < (float) v[1] || mx >= (float) v[3] || my < (float) v[2] || my >= (float) v[4]) continue;
            // Clicks on offline members or a fake party are consumed without changing the
            // selection.
            if (fr.staat() == 2 || nep) return true;
            // Clicking the chosen member again clears the choice; only a new choice is sent to the
            // server and plays the click sound.
            gekozen = fr.id().equals(gekozen) ? null : fr.id();
            if (gekozen != null) {
                ClientPacketDistributor.sendToServer(new UHudPayloads.Doel(gekozen));
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null)
                    mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.6f);
            }
            return true;
        }
        return false;
    }

    public static @Nullable UUID gekozen() {
        return gekozen;
    }
}
