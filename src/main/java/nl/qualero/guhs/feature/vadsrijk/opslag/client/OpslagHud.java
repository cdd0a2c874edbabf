package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagPayloads;

/**
 * De HUD-laag van de opslag.
 * <ul>
 * <li><b>Actieve buffs/debuffs</b> klein op een eigen plek.</li>
 * <li><b>Kijk-op-doel</b> — kijk naar een Vadsrijk-wezen en een kaartje met naam en vads verschijnt.</li>
 * <li><b>Giet-balk</b> — telt het gieten af, voor jezelf en voor de baas.</li>
 * </ul>
 * Alles hangt aan de kern-HUD.
 */
public final class OpslagHud {
    private OpslagHud() {}

    /** Een icoon dat een ander onderdeel buiten de opslag op de statusrij wil zetten. */
    public record ExtraIcoon(net.minecraft.world.item.ItemStack item, float rest, int seconden, boolean buff) {}
    /** Bronnen die de HUD elk frame ophaalt — registreer er een en de statusrij tekent ze mee. */
    public static final java.util.List<java.util.function.Supplier<java.util.List<ExtraIcoon>>> EXTRA =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final int DOEL_BEREIK = 24;
    public static final int VAK = 12;
    public static final int STAP = 14;

    // ---- staat ------------------------------------------------------------------------------

    private static long klok;
    private static OpslagPayloads.HudInfo info = new OpslagPayloads.HudInfo(java.util.List.of(), -1, java.util.List.of());
    private static long infoTijd;
    /** De oorspronkelijke duur van elke status, voor de afteller. */
    private static final java.util.Map<Status, Integer> MAX = new java.util.EnumMap<>(Status.class);
    /** Een net ontvangen status — krijgt heel kort een eigen naam-popje. */
    @Nullable private static Status nieuw;
    private static long nieuwTijd;

    /** Wat er onder je blik staat, onthouden: kijk je weg, dan verdwijnt het doel pas na een paar ticks. */
    private static int gekeken = -1;    // het laatst bekeken wezen
    private static long gekekenTijd;
    private static int getoond = -1;     // wie er nu getekend wordt

    /** De giet-balk, los voor ons eigen gieten en voor dat van de baas. */
    private record Giet(int bron, Component naam, long start, int duur, int kleur, boolean onderbreekbaar,
                        long stop, boolean onderbroken) {
        Giet gestopt(long nu, boolean onderbroken) {
            return new Giet(bron, naam, start, duur, kleur, onderbreekbaar, nu, onderbroken);
        }
    }
    @Nullable private static Giet eigen;
    @Nullable private static Giet baas;

    /**
     * A status missing from the previous packet counts as new, and its ticks become its full
     * duration. A known one only raises that maximum when the server extends it, so its fraction
     * otherwise shrinks. A status that vanishes and returns is treated as new again.
     */
    static void ontvang(OpslagPayloads.HudInfo h) {
        java.util.Set<Integer> oud = new java.util.HashSet<>();
        info.statussen().forEach(regel -> oud.add(regel.status()));
        for (OpslagPayloads.StatusRegel r : h.statussen()) {
            Status s = status(r.status());
            // Unknown ordinals are skipped.
            if (s == null) continue;
            if (!oud.contains(r.status())) {
                nieuw = s;
                nieuwTijd = klok;
                MAX.put(s, r.ticks());
            } else if (r.ticks() > MAX.getOrDefault(s, 0)) {
                MAX.put(s, r.ticks()); // de server heeft 'm verlengd
            }
        }
        info = h;
        infoTijd = klok;
    }

    static void giet(OpslagPayloads.Giet g) {
        // Zero or fewer ticks is a stop signal; with no bar on that side it stays null.
        if (g.ticks() <= 0) {
            // Een stopsein: de lopende balk stoppen.
            if (g.baas()) baas = baas == null ? null : baas.gestopt(klok, g.onderbroken());
            else eigen = eigen == null ? null : eigen.gestopt(klok, g.onderbroken());
            return;
        }
        // The alpha is forced opaque. A new cast replaces any bar on the same side.
        Giet n = new Giet(g.bron(), Component.translatable(g.naamKey()), klok, g.ticks(),
                0xff000000 | g.kleur(), g.onderbreekbaar(), -1, false);
        if (g.baas()) baas = n;
        else eigen = n;
    }

    static void tick() {
        klok++;
        Minecraft mc = Minecraft.getInstance();
        // The clock advances every tick, but the look ray runs only on even ticks. Looking at
        // nothing keeps the last id; tekenDoel drops it after 6 ticks.
        if (mc.player == null || mc.level == null || klok % 2 != 0) return;
        Entity e = kijkDoel(mc);
        if (e != null) {
            gekeken = e.getId();
            gekekenTijd = klok;
        }
    }

    /**
     * The clock and timestamps keep running; the emptied state alone hides everything.
     */
    static void wis() {
        info = new OpslagPayloads.HudInfo(java.util.List.of(), -1, java.util.List.of());
        MAX.clear();
        eigen = null;
        baas = null;
        gekeken = -1;
        getoond = -1;
        nieuw = null;
    }

    // ---- tekenen ----------------------------------------------------------------------------

    /** Extra ruimte bovenin zolang de giet-balk van de baas loopt. */
    static int bovenExtra() {
        return actief(baas) ? 12 : 0;
    }

    private static @Nullable Status status(int i) {
        // An out-of-range ordinal gives null.
        return i >= 0 && i < Status.values().length ? Status.values()[i] : null;
    }

    /** Het levende Vadsrijk-wezen waar je naar kijkt, binnen 24 blokken en niet achter een blok. */
    private static @Nullable Entity kijkDoel(Minecraft mc) {
        Entity cam = mc.getCameraEntity();
        if (cam == null) return null;
        Vec3 oog = cam.getEyePosition(1f);
        Vec3 kijk = cam.getViewVector(1f);
        double bereik = 24;
        HitResult blok = cam.pick(bereik, 1f, false);
        // The reach is cut at the first block hit, so creatures behind a block are not picked.
        if (blok.getType() != HitResult.Type.MISS) bereik = blok.getLocation().distanceTo(oog);
        Vec3 eind = oog.add(kijk.scale(bereik));
        // The search box sweeps along the look vector, grown by one block so hitboxes at its edge
        // count.
        AABB vak = cam.getBoundingBox().expandTowards(kijk.scale(bereik)).inflate(1.0);
        EntityHitResult r = ProjectileUtil.getEntityHitResult(cam, oog, eind, vak,
                x -> x instanceof VadsrijkMob m && m.isAlive() && !m.geplofd(), bereik * bereik);
        return r == null ? null : r.getEntity();
    }

    /** Actieve (de-)buffs als kleine iconen. */
    static void tekenBuffs(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        int[] p = RijkHud.plek("buffs", w, h);
        int links = p[0], y = p[1], rechts = p[2], z = p[3];
        // Buffs naar rechts, debuffs naar links; hoogstens drie per rij.
        int perKant = Math.min(3, Math.max(1, (w / 2 - 45 - links) / STAP));
        // Partial ticks make the countdown move smoothly between ticks.
        float verstreken = (klok - infoTijd) + pt;
        int nb = 0, nd = 0; // tellers voor buffs en debuffs
        boolean verouderd = klok - infoTijd > 40; // verouderde info niet tonen
        if (!verouderd) for (OpslagPayloads.StatusRegel r : info.statussen()) {
            Status s = status(r.status());
            if (s == null) continue;
            float ticks = Math.max(0, r.ticks() - verstreken);
            // With no stored maximum the fraction is 1. Example: max 200, 50 left gives 0.25, and
            // sec = ceil(50/20) = 3.
            float rest = ticks / Math.max(1, MAX.getOrDefault(s, r.ticks()));
            int sec = (int) Math.ceil(ticks / 20f);
            // nb/nd carry on into the EXTRA icons, so those are placed after the statuses.
            int[] xy = s.buff ? vak(links, y, nb++, perKant, true) : vak(rechts - z, y, nd++, perKant, false);
            StatusIcoon.teken(g, f, s, xy[0], xy[1], z, rest, sec);
            // Een nieuwe status toont kort zijn naam.
            if (s == nieuw && klok - nieuwTijd < 40) {
                String n = Component.translatable(s.key()).getString();
                // Fully opaque for 30 ticks, then fades over 10. Example: age 35 gives 0.5, alpha
                // 127.
                int a = (int) (255 * Mth.clamp((40 - (klok - nieuwTijd)) / 10f, 0, 1)) << 24;
                // A debuff label ends at the icon's right edge.
                int tx = s.buff ? xy[0] : xy[0] + z - f.width(n);
                g.text(f, n, tx, xy[1] - 10, a | (StatusIcoon.kleur(s) & 0xFFFFFF), true);
            }
        }
        for (java.util.function.Supplier<java.util.List<ExtraIcoon>> bron : EXTRA) {
            for (ExtraIcoon e : bron.get()) {
                int[] xy = e.buff() ? vak(links, y, nb++, perKant, true) : vak(rechts - z, y, nd++, perKant, false);
                g.fill(xy[0] - 1, xy[1] - 1, xy[0] + z + 1, xy[1] + z + 1, e.buff() ? 0xFF2E7A3A : 0xFF8A2A3A);
                g.fill(xy[0], xy[1], xy[0] + z, xy[1] + z, 0xE0201418);
                g.pose().pushMatrix();
                g.pose().translate(xy[0], xy[1]);
                g.pose().scale(z / 16f, z / 16f);
                g.item(e.item(), 0, 0);
                g.pose().popMatrix();
                // Darkens the used-up part from the top: rest 0.25 with z=12 covers 9 px.
                if (e.rest() < 1f) g.fill(xy[0], xy[1], xy[0] + z, xy[1] + (int) (z * (1f - Math.max(0, e.rest()))), 0x90000000);
            }
        }
    }

    /** Het n-de vak: per rij {@code perKant} vakken, volgende rijen stapelen omhoog. */
    private static int[] vak(int x0, int y0, int n, int perKant, boolean naarRechts) {
        int rij = n / perKant, kol = n % perKant;
        // Example: perKant 3, n=4 gives row 1, column 1, one step up.
        return new int[]{naarRechts ? x0 + kol * 14 : x0 - kol * 14, y0 - rij * 14};
    }

    /** Kijk op een wezen: een klein kaartje met naam en de vads. De status-rij alleen als de server ze stuurt. */
    static void tekenDoel(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The player's own look wins for 6 ticks. After that comes the server's target while info
        // is under 40 ticks old, else none.
        int id = klok - gekekenTijd <= 6 ? gekeken : (klok - infoTijd <= 40 ? info.doel() : -1);
        // Kijk je even de andere kant op, dan blijft het kaartje nog heel even staan.
        if (id < 0 && getoond >= 0 && klok - gekekenTijd < 100) id = getoond;
        Entity e = id < 0 ? null : mc.level.getEntity(id);
        // Tijdens een actief baasgevecht tekent de kern de baas al — dan hoort dit kaartje er niet op.
        if (!(e instanceof VadsrijkMob m) || !m.isAlive() || (e instanceof VadsrijkBaas && RijkHud.baasActief())) {
            getoond = -1;
            return;
        }
        getoond = id;
        int[] p = RijkHud.plek("doelframe", w, h);
        int x = p[0], y = p[1], bw = p[2], bh = 20;
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, m.elite() ? 0xFFD8A23A : 0xFF4A2A3A);
        g.fill(x, y, x + bw, y + bh, 0xD0201418);
        MutableComponent naam = m.element().icoon();
        if (m.elite()) naam.append(Component.translatable("vadsrijk.kern.elite").withStyle(ChatFormatting.GOLD)).append(" ");
        naam.append(m.getName().copy().withStyle(ChatFormatting.WHITE));
        String lv = Component.translatable("vadsrijk.opslag.doel.level", m.mobLevel()).getString();
        int ruimte = bw - 8 - f.width(lv);
        g.pose().pushMatrix();
        // Shrinks the name to fit left of the level text, never enlarges it.
        float s = Math.min(1f, ruimte / (float) Math.max(1, f.width(naam)));
        g.pose().translate(x + 3, y + 2);
        g.pose().scale(s, s);
        g.text(f, naam, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        g.text(f, lv, x + bw - 3 - f.width(lv), y + 2, 0xFFFFE27A, true);
        float frac = (float) (m.vads() / Math.max(1.0, m.maxVads()));
        int by = y + 12, bh2 = 6;
        g.fill(x + 3, by, x + bw - 3, by + bh2, 0xFF3A1A22);
        g.fill(x + 3, by, x + 3 + (int) ((bw - 6) * Mth.clamp(frac, 0, 1)), by + bh2,
                frac > 0.5f ? 0xFF5AC85A : (frac > 0.2f ? 0xFFE0B040 : 0xFFE04A4A));
        // De vads, in cijfers.
        String getal = (int) Math.ceil(m.vads()) + " / " + (int) m.maxVads();
        g.pose().pushMatrix();
        g.pose().translate(x + bw / 2f, by + 0.5f);
        g.pose().scale(0.6f, 0.6f);
        g.text(f, getal, -f.width(getal) / 2, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        // Statussen van het doel: alleen als de server ze voor dit wezen meestuurde.
        if (id == info.doel() && klok - infoTijd <= 40) {
            int ix = x;
            for (OpslagPayloads.StatusRegel r : info.doelStatussen()) {
                Status st = status(r.status());
                if (st == null) continue;
                StatusIcoon.teken(g, f, st, ix, y + bh + 3, 9, 1f, -1);
                ix += 11;
            }
        }
    }

    /** De giet-balken: die van jezelf en die van de baas. */
    static void tekenGiet(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        if (actief(eigen)) {
            int[] p = RijkHud.plek("gietbalk", w, h);
            balk(g, f, eigen, p[0], p[1], p[2], p[3], pt);
        }
        if (actief(baas)) {
            int[] p = RijkHud.plek("baasgiet", w, h);
            // Is de bron verdwenen, dan stopt de balk.
            Minecraft mc = Minecraft.getInstance();
            // Only a running bar is stopped; stopped without interruption, it shows full.
            if (mc.level != null && mc.level.getEntity(baas.bron()) == null && baas.stop() < 0) {
                baas = baas.gestopt(klok, false);
            }
            balk(g, f, baas, p[0], p[1], p[2], p[3], pt);
        }
    }

    private static boolean actief(@Nullable Giet b) {
        // A running bar stays up to 10 ticks past its duration, a stopped one 15 ticks after
        // stopping.
        return b != null && (b.stop() < 0 ? klok - b.start() <= b.duur() + 10 : klok - b.stop() <= 15);
    }

    /** Eén giet-balk op de gegeven plek. */
    private static void balk(GuiGraphicsExtractor g, Font f, Giet b, int x, int y, int bw, int bh, float pt) {
        // Is de balk gestopt, dan blijft hij staan waar hij was; voltooid toont hij vol.
        float t = b.stop() < 0 ? (klok - b.start()) + pt : (b.stop() - b.start());
        // An interrupted bar freezes at the fraction reached; a finished one shows full.
        float frac = b.onderbroken() ? t / Math.max(1, b.duur())
                : (b.stop() >= 0 ? 1f : t / Math.max(1, b.duur()));
        // A gold outer border marks an interruptible cast.
        g.fill(x - 2, y - 2, x + bw + 2, y + bh + 2, b.onderbreekbaar() ? 0xFFFFD24A : 0xFF120A0E);
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xFF120A0E);
        g.fill(x, y, x + bw, y + bh, 0xFF3A2A33);
        int kleur = b.onderbroken() ? 0xFF8A3A3A : b.kleur();
        g.fill(x, y, x + (int) (bw * Mth.clamp(frac, 0, 1)), y + bh, kleur);
        g.fill(x, y, x + (int) (bw * Mth.clamp(frac, 0, 1)), y + 2, 0x60FFFFFF);
        Component tekst = b.onderbroken() ? Component.translatable("vadsrijk.opslag.giet.onderbroken") : b.naam();
        g.pose().pushMatrix();
        g.pose().translate(x + bw / 2f, y + 1);
        g.pose().scale(0.75f, 0.75f);
        g.text(f, tekst, -f.width(tekst) / 2, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        if (b.stop() < 0) {
            // Locale.ROOT keeps the decimal point a '.'. Example: duration 60, t 25 gives "1.8".
            // There is no countdown once stopped.
            String s = String.format(java.util.Locale.ROOT, "%.1f", Math.max(0, (b.duur() - t) / 20f));
            g.pose().pushMatrix();
            g.pose().translate(x + bw + 4, y + 1);
            g.pose().scale(0.75f, 0.75f);
            g.text(f, s, 0, 0, 0xFFE8D6DF, true);
            g.pose().popMatrix();
        }
    }
}
