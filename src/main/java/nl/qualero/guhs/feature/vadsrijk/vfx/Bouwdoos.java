/*
 * Runs one boss attack from start to finish. Call start once, then tick every server tick until it
 * returns false; stop may end it early. Each step is laid as a telegraph decal once its delay
 * passes, and it hits once its telegraph time has also run out. For interruptible attacks,
 * castSchade is read each tick and compared against a threshold; this class never changes it. The
 * attack ends six ticks after its duration, once every step has been laid and has hit.
 */
package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * Voert één aanval van een baas stap voor stap uit: telegraaf-decals, inslag,
 * schade en, waar de aanval dat toelaat, onderbreking.
 */
public final class Bouwdoos {

    final VadsrijkBaas baas;
    final Aanval aanval;
    /**
     * Decal group id taken once per instance and passed to every decal leg lays, and to Vfx.weg in
     * stop.
     */
    final int groep = Vfx.nieuweGroep();
    /**
     * One entry per laid step, in the order the steps were laid; tick walks this list to fire the
     * hits.
     */
    private final List<Gelegd> gelegd = new ArrayList<>();
    /**
     * Indexed like aanval.stappen, so each step is laid at most once.
     */
    private final boolean[] getoond;
    /**
     * Starts at 0 and is only raised at the end of tick, so a step with na 0 is laid on the first
     * tick.
     */
    private int ticks;
    /**
     * Stays true until the first impact; stop reads it to play the default hit animation when
     * nothing landed.
     */
    private boolean eersteTreffer = true;
    private boolean klaar;
    /** Opgelopen schade tijdens de cast; genoeg ervan onderbreekt de aanval. */
    double castSchade;
    /**
     * Starts at -1 so the first progress value, 0, differs by more than the 0.04 threshold and is
     * sent on tick 0.
     */
    private float breukGestuurd = -1f;
    /** Aantal treffers op spelers. */
    public int geraakt;
    /** Of de cast onderbroken werd. */
    public boolean onderbroken;

    Bouwdoos(VadsrijkBaas baas, Aanval aanval) {
        this.baas = baas;
        this.aanval = aanval;
        this.getoond = new boolean[aanval.stappen.size()];
    }

    /** Start cast-beeld, windup-pose, deeltjes en geluid. */
    void start(ServerLevel sl) {
        baas.getNavigation().stop();
        if (aanval.cast) Vfx.cast(baas, aanval.naamKey(), aanval.duur(), aanval.onderbreekbaar());
        // De vroegste inslag bepaalt hoe lang de windup-pose duurt.
        int eersteHit = Integer.MAX_VALUE;
        // For steps (na 10, telegraaf 20) and (na 5, telegraaf 40), the minimum is min(30, 45) =
        // 30, so the windup pose lasts 30 ticks.
        for (Aanval.Stap s : aanval.stappen) eersteHit = Math.min(eersteHit, s.na + s.telegraaf);
        if (aanval.windup != null) BaasAnims.speel(baas, aanval.windup);
        Vfx.pose(sl, baas, "windup", eersteHit);
        // Purple glow for interruptible attacks, warm yellow otherwise; the sound and pitch below
        // follow the same split.
        Vfx.deeltjes(sl, Deeltje.GLOED, baas.position().add(0, baas.getBbHeight() * 0.5, 0),
                12, aanval.onderbreekbaar() ? 0xA040FF : 0xFFE0A0, baas.getBbWidth() * 0.6, 0.02);
        sl.playSound(null, baas.blockPosition(),
                aanval.onderbreekbaar() ? SoundEvents.EVOKER_PREPARE_SUMMON : SoundEvents.RAVAGER_ROAR,
                SoundSource.HOSTILE, 1.4F, aanval.onderbreekbaar() ? 1.0F : 1.6F);
        // The attack's own start hook runs last, after the standard visuals and sound.
        if (aanval.bijStart != null) aanval.bijStart.accept(baas, sl);
    }

    boolean klaar() { return klaar; }

    int t() { return ticks; }

    /** @return true zolang de bouwdoos nog loopt. */
    boolean tick(ServerLevel sl) {
        if (klaar) return false;
        // A boss that is gone ends the attack without counting as an interruption; stop still
        // clears the decals.
        if (baas.geplofd() || !baas.isAlive()) { stop(sl, false); return false; }

        // Blijf staan en kijk naar het doel tijdens de cast.
        ServerPlayer d = BaasVfx.doel(baas);
        if (d != null) baas.getLookControl().setLookAt(d, 30f, 30f);
        baas.getNavigation().stop();

        // Onderbreekbaar: genoeg schade tijdens de cast, of verdoofd, breekt de aanval af.
        if (aanval.onderbreekbaar()) {
            // Example: onderbreek 0.1 and maxVadsZonderZone 500 give nodig 50, so castSchade 25
            // gives breuk 0.5. The max keeps the multiplier at 1 or more.
            double nodig = aanval.onderbreek * Math.max(1.0, baas.maxVadsZonderZone());
            float breuk = (float) Math.min(1.0, castSchade / nodig);
            if (breuk >= 1f || Statussen.heeft(baas, Status.VERDOOFD)) {
                onderbreek(sl);
                return false;
            }
            // Progress is sent only on every third tick and only after a change of more than 0.04,
            // which limits the number of updates.
            if (Math.abs(breuk - breukGestuurd) > 0.04f && ticks % 3 == 0) {
                breukGestuurd = breuk;
                Vfx.castBreuk(baas, breuk);
            }
        }

        // Stappen vuren op hun tijd.
        for (int i = 0; i < aanval.stappen.size(); i++) {
            Aanval.Stap s = aanval.stappen.get(i);
            if (!getoond[i] && ticks >= s.na) {
                getoond[i] = true;
                // The step is laid as soon as ticks reaches its na value.
                gelegd.add(leg(sl, s));
            }
        }
        // alles stays true only if every laid step has hit and, after the loop below, every step
        // has been laid.
        boolean alles = true;
        for (Gelegd g : gelegd) {
            if (!g.klaar()[0]) {
                // A step hits at tick na + telegraaf; with na 10 and telegraaf 20 it hits on tick
                // 30.
                if (ticks >= g.stap().na + g.stap().telegraaf) {
                    // The flag is set before raak, so each laid step hits exactly once.
                    g.klaar()[0] = true;
                    raak(sl, g);
                } else alles = false;
            }
        }
        for (boolean b : getoond) alles &= b;

        ticks++;
        // With duur 40, this passes on the call where ticks goes from 46 to 47, six ticks after
        // the duration.
        if (alles && ticks > aanval.duur() + 6) {
            klaar = true;
            if (aanval.cast) Vfx.castStop(baas, false);
            // This hook runs only for interruptible attacks that reached the end; onderbreek
            // returns before this point.
            if (aanval.onderbreekbaar() && aanval.nietOnderbroken != null) {
                aanval.nietOnderbroken.accept(baas, sl);
            }
            return false;
        }
        return true;
    }

    /** Resolveert centra voor alle ankers van deze stap en zet de decals neer. */
    private Gelegd leg(ServerLevel sl, Aanval.Stap s) {
        List<Vec3> plekken = new ArrayList<>();
        List<Double> richtingen = new ArrayList<>();
        // The boss's ground point; anchors without a target or a player fall back to it.
        Vec3 b = grond(baas.position());
        ServerPlayer d = BaasVfx.doel(baas);
        List<ServerPlayer> vechters = BaasVfx.vechters(baas);
        if (d == null && !vechters.isEmpty()) d = vechters.get(0);
        // Angle in the XZ plane, where cos gives x and sin gives z. Without a player, yaw 0
        // becomes π/2, i.e. (0, 1), which is +Z.
        double naarDoel = d == null
                ? Math.toRadians(baas.getYRot() + 90)
                : Math.atan2(d.getZ() - baas.getZ(), d.getX() - baas.getX());
        // Step rotation is stored in degrees and added to every anchor direction except the random
        // ones.
        double draai = Math.toRadians(s.draai);

        switch (s.anker) {
            case BAAS -> { plekken.add(b); richtingen.add(naarDoel + draai); }
            case DOEL -> {
                // Onder de voeten, niet onder de center van de massa.
                plekken.add(d == null ? b : baas.voetenVan(d));
                richtingen.add(naarDoel + draai);
            }
            case ELKE_SPELER -> {
                for (ServerPlayer p : vechters) {
                    plekken.add(baas.voetenVan(p));
                    richtingen.add(Math.atan2(p.getZ() - baas.getZ(), p.getX() - baas.getX()) + draai);
                }
                // With no fighters, there is one decal at the boss, facing naarDoel without the
                // step rotation.
                if (plekken.isEmpty()) { plekken.add(b); richtingen.add(naarDoel); }
            }
            case WILLEKEURIG -> {
                // Willekeurige plekken binnen driekwart van de gevechtsstraal rond het midden.
                Vec3 m = baas.gevechtsMidden();
                // The radius is never below 4 blocks.
                double r = Math.max(4.0, baas.gevechtsStraal() * 0.75);
                for (int i = 0; i < s.aantal; i++) {
                    double a = baas.getRandom().nextDouble() * Math.PI * 2;
                    // The square root of a uniform value spreads the points evenly over the disc's
                    // area instead of bunching them near the centre.
                    double rr = Math.sqrt(baas.getRandom().nextDouble()) * r;
                    // The point is lifted 0.01 before grond so a height exactly on a block edge
                    // still rounds to that block.
                    plekken.add(grond(new Vec3(m.x + Math.cos(a) * rr, m.y + 0.01, m.z + Math.sin(a) * rr)));
                    richtingen.add(baas.getRandom().nextDouble() * Math.PI * 2);
                }
            }
            case MIDDEN -> {
                Vec3 m = baas.gevechtsMidden();
                plekken.add(grond(m.add(0, 0.01, 0)));
                richtingen.add(naarDoel + draai);
            }
        }

        // plekken and richtingen are filled in pairs, so index i matches in both.
        for (int i = 0; i < plekken.size(); i++) {
            if (s.vorm.soort() == Vorm.Soort.VEILIG) {
                // Buitenring markeert het gevaar, binnencirkel is het veilige veld.
                double wijdBuiten = Math.max(s.vorm.r() + 4.0, baas.gevechtsStraal() + 4.0);
                Vfx.decal(sl, Vorm.donut(s.vorm.r(), wijdBuiten),
                        plekken.get(i), 0, s.telegraaf, 0xFF2A2A, groep);
                Vfx.decal(sl, s.vorm, plekken.get(i), 0, s.telegraaf, 0xFF5FC8, groep);
                // Zuil boven het veilige veld.
                Vfx.zuil(sl, plekken.get(i), 6.0, 0xFF8AD0, s.telegraaf);
            } else {
                Vfx.decal(sl, s.vorm, plekken.get(i), richtingen.get(i), s.telegraaf, s.kleur, groep);
            }
        }
        // The one-element array lets tick mark the step as hit even though the record's fields are
        // final.
        return new Gelegd(s, plekken, richtingen, new boolean[1]);
    }

    /** Drop waarschuwing/inslag op de GROND, niet op de mobcenter. */
    private Vec3 grond(Vec3 v) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(v.x);
        int z = Mth.floor(v.z);
        int y0 = Mth.floor(v.y + 0.01);
        // Scans downward from the block at y0 to y0 - 5 and takes the first solid block with a
        // non-solid block above it. For v.y 64.0, the first check is block 64 under 65, which
        // returns 65.
        for (int dy = 1; dy >= -4; dy--) {
            m.set(x, y0 + dy - 1, z);
            if (!baas.level().getBlockState(m).getCollisionShape(baas.level(), m).isEmpty()
                    && baas.level().getBlockState(m.above()).getCollisionShape(baas.level(), m.above()).isEmpty()) {
                return new Vec3(v.x, y0 + dy, v.z);
            }
        }
        // With no standing surface in range, the floored height is used.
        return new Vec3(v.x, Math.floor(v.y + 0.01), v.z);
    }

    /** Inslag: schade, status, duw, effect. */
    private void raak(ServerLevel sl, Gelegd g) {
        Aanval.Stap s = g.stap();
        if (eersteTreffer) {
            eersteTreffer = false;
            // Eigen treffer-animatie als die er is, daarna altijd de standaard.
            BaasAnims.speel(baas, aanval.treffer == null ? "vfx_treffer" : aanval.treffer);
            if (aanval.treffer != null) BaasAnims.speel(baas, "vfx_treffer");
            Vfx.pose(sl, baas, "treffer", 8);
        }
        List<ServerPlayer> vechters = BaasVfx.vechters(baas);
        double slag = baas.tVfxSlag();
        // Zonder stapel telt een speler per stap maar één keer, ook op meerdere plekken.
        Set<ServerPlayer> alGeraakt = new HashSet<>();

        for (int i = 0; i < g.plekken().size(); i++) {
            Vec3 plek = g.plekken().get(i);
            double richting = g.richtingen().get(i);
            List<ServerPlayer> binnen = new ArrayList<>();
            for (ServerPlayer p : vechters) {
                if (s.vorm.soort() == Vorm.Soort.VEILIG) {
                    // For VEILIG, each player is checked only at index 0. The player is hit when
                    // veilig returns false, i.e. when vorm.raakt is true at every plek.
                    if (i == 0 && !veilig(g, p)) binnen.add(p);
                    continue;
                }
                // Players 3 or more blocks above or below the impact height are skipped.
                if (Math.abs(p.getY() - plek.y) >= 3.0) continue;
                // Without stapel, add returns false for a player already hit at an earlier plek.
                // With stapel, the set is skipped entirely.
                if (s.vorm.raakt(plek, richting, p.position()) && (s.stapel || alGeraakt.add(p))) {
                    binnen.add(p);
                }
            }
            // Stacked damage is split: one player takes 0.6, three take 1/3 each. Unstacked hits
            // deal full damage.
            double deel = s.stapel ? (binnen.size() <= 1 ? 0.6 : 1.0 / binnen.size()) : 1.0;
            for (ServerPlayer p : binnen) {
                Schade.doe(new Schade.Klap(baas, p, slag * s.factor * deel,
                        baas.element(), Schade.Soort.MAGIE, false, "vfx_" + aanval.id));
                if (s.status != null) {
                    // Status strength is half the mob level, at least 0.4; level 3 gives 1.5.
                    Statussen.geef(p, s.status, s.stTicks, Math.max(0.4, baas.mobLevel() * 0.5), baas);
                }
                if (s.duw > 0) {
                    // Horizontal push away from the impact. Within 0.1 blocks of the centre, the
                    // step direction is used instead.
                    Vec3 weg = p.position().subtract(plek).multiply(1, 0, 1);
                    weg = weg.lengthSqr() < 0.01
                            ? new Vec3(Math.cos(richting), 0, Math.sin(richting)) : weg.normalize();
                    p.setDeltaMovement(weg.x * s.duw, 0.45, weg.z * s.duw);
                    // Marks the player so the new velocity is sent to their client.
                    p.hurtMarked = true;
                }
                // Counted per player per plek, so stacked hits can count the same player more than
                // once.
                geraakt++;
            }
            // Zichtbaar inslageffect per plek.
            effect(sl, s, plek, richting);
        }
        // Shakes at the first plek, or at the boss when the step has no plekken.
        Vfx.schud(sl, g.plekken().isEmpty() ? baas.position() : g.plekken().get(0), 24, s.schud, 10);
    }

    private static boolean veilig(Gelegd g, ServerPlayer p) {
        // True as soon as any plek does not contain the player, checked with rotation 0.
        for (Vec3 v : g.plekken()) if (!g.stap().vorm.raakt(v, 0, p.position())) return true;
        return false;
    }

    /** Leesbare inslag, afgestemd op de vorm. */
    private void effect(ServerLevel sl, Aanval.Stap s, Vec3 plek, double richting) {
        int k = s.effect.kleur;
        Vec3 op = plek.add(0, 0.3, 0);
        switch (s.vorm.soort()) {
            case CIRKEL -> {
                Vfx.golf(sl, plek, s.vorm.r() * 1.15, k, 10);
                Vfx.flits(sl, op.add(0, 0.5, 0), Math.max(1.5, s.vorm.r() * 0.7), k);
                // Particle count is 8 + 5r, capped at 40; radius 4 gives 28.
                Vfx.deeltjes(sl, s.effect.deeltje, op, (int) Math.min(40, 8 + s.vorm.r() * 5),
                        k, s.vorm.r() * 0.6, 0.25);
            }
            case LIJN, KRUIS -> {
                double len = s.vorm.lengte();
                // One particle burst per 1.5 blocks, kept between 3 and 10; length 12 gives 8.
                int stappen = (int) Math.min(10, Math.max(3, len / 1.5));
                // A cross fires four arms a quarter turn apart from the same origin.
                double[] rs = s.vorm.soort() == Vorm.Soort.KRUIS
                        ? new double[]{richting, richting + Math.PI / 2, richting + Math.PI, richting - Math.PI / 2}
                        : new double[]{richting};
                for (double r : rs) {
                    Vec3 u = new Vec3(Math.cos(r), 0, Math.sin(r));
                    // Straal langs de strook plus deeltjes per stap.
                    Vfx.straal(sl, op.add(0, 0.6, 0), op.add(u.scale(len)).add(0, 0.6, 0),
                            Math.max(0.6, s.vorm.breedte() * 0.5), k, 8);
                    for (int i = 1; i <= stappen; i++) {
                        Vfx.deeltjes(sl, s.effect.deeltje, op.add(u.scale(len * i / stappen)),
                                3, k, 0.6, 0.15);
                    }
                }
                Vfx.flits(sl, op.add(0, 0.6, 0), 1.6, k);
            }
            case KEGEL -> {
                // The cone's radius serves as the length of its beam.
                double len = s.vorm.r();
                int stappen = (int) Math.min(10, Math.max(3, len / 1.5));
                Vec3 u = new Vec3(Math.cos(richting), 0, Math.sin(richting));
                Vfx.straal(sl, op.add(0, 0.6, 0), op.add(u.scale(len)).add(0, 0.6, 0),
                        Math.max(0.6, s.vorm.breedte() * 0.5), k, 8);
                for (int i = 1; i <= stappen; i++) {
                    Vfx.deeltjes(sl, s.effect.deeltje, op.add(u.scale(len * i / stappen)),
                            3, k, 0.6, 0.15);
                }
                Vfx.flits(sl, op.add(0, 0.6, 0), 1.6, k);
            }
            case DONUT -> {
                Vfx.golf(sl, plek, s.vorm.r2(), k, 12);
                Vfx.golf(sl, plek, s.vorm.r(), 0xFFFFFF, 8);
                for (int i = 0; i < 10; i++) {
                    double a = Math.PI * 2 * i / 10;
                    // The particles sit halfway between the inner and outer radius of the ring.
                    double r = (s.vorm.r() + s.vorm.r2()) / 2;
                    Vfx.deeltjes(sl, s.effect.deeltje, op.add(Math.cos(a) * r, 0, Math.sin(a) * r),
                            4, k, 0.8, 0.2);
                }
            }
            case VEILIG -> {
                // The wave covers at least the whole fight radius.
                Vfx.golf(sl, plek, Math.max(s.vorm.r() + 4.0, baas.gevechtsStraal()), k, 14);
                Vfx.flits(sl, plek.add(0, 1, 0), s.vorm.r(), 0xFF8AD0);
                // Hartjes in het veilige veld.
                Vfx.deeltjes(sl, Deeltje.HART, plek.add(0, 1, 0), 10, 0xFF8AD0, s.vorm.r() * 0.5, 0.1);
                // Deeltjes over het hele gevechtsveld.
                Vfx.deeltjes(sl, s.effect.deeltje, baas.gevechtsMidden().add(0, 1, 0),
                        40, k, baas.gevechtsStraal() * 0.6, 0.3);
            }
        }
    }

    /** Breekt de cast af: wist de waarschuwingen, verdooft de baas en meldt het de kijkers. */
    private void onderbreek(ServerLevel sl) {
        // Set before stop so callers can read the result; stop(true) also reports the cast as
        // interrupted.
        onderbroken = true;
        stop(sl, true);
        // A 50-tick stun. tick no longer checks it, because stop has already set klaar.
        Statussen.geef(baas, Status.VERDOOFD, 50, 1.0, null);
        BaasAnims.speel(baas, "vfx_geraakt");
        Vfx.pose(sl, baas, "geraakt", 14);

        Vec3 kop = baas.position().add(0, baas.getBbHeight() + 0.3, 0);
        Vfx.deeltjes(sl, Deeltje.STER, kop, 24, 0xFFF0A0, baas.getBbWidth() * 0.5, 0.15);
        Vfx.flits(sl, kop, 2.5, 0xFFFFFF);
        sl.playSound(null, baas.blockPosition(), SoundEvents.SHIELD_BREAK.value(),
                SoundSource.HOSTILE, 2.0F, 0.8F);
        // Each viewer gets a yellow overlay naming the attack.
        for (ServerPlayer p : Vfx.kijkers(baas, sl)) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.vfx.onderbroken",
                    Component.translatable(aanval.naamKey())).withStyle(ChatFormatting.YELLOW));
        }
    }

    /** Sluit af en wist de decals van deze aanval. */
    void stop(ServerLevel sl, boolean doorOnderbreking) {
        // This guard makes repeated calls, including calls after a normal finish, do nothing.
        if (klaar) return;
        klaar = true;
        Vfx.weg(sl, baas.position(), groep);
        // If the attack ends without interruption and nothing has hit yet, the default hit
        // animation still plays.
        if (!doorOnderbreking && eersteTreffer) {
            BaasAnims.speel(baas, "vfx_treffer");
        }
        if (aanval.cast) Vfx.castStop(baas, doorOnderbreking);
    }

    @Nullable
    Aanval aanval() { return aanval; }

    /**
     * A laid step with its impact points, the matching directions and a one-element flag for
     * whether it has hit.
     */
    private record Gelegd(Aanval.Stap stap, List<Vec3> plekken, List<Double> richtingen,
                           boolean[] klaar) {}
}
