/*
 * Turns the Knuffelridder class into one with a skill tree and specs: identity, stats, weapons and
 * energy are passed straight to K, while each of its skills is wrapped so tree and spec effects
 * run after the inner skill succeeds. init registers the class and adds voorKlap and naKlap to the
 * damage hooks: the first scales a hit's damage before it lands, and the second adds statuses
 * after a landed hit on a mob. The ECHO map links the two. The delayed echo of kussenklap marks
 * the player in ECHO only while the inner skill runs again, so voorKlap can tell the echo from the
 * first hit. tick gives a periodic aura heal.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.SkillContext;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/**
 * De Knuffelridder met z'n boom: de vaardigheden van de Knuffelridder,
 * omhuld zodat de boomknopen en specs er hun effecten aan kunnen hangen,
 * plus de schade-regels die de boom verzet.
 */
public final class RidderMetBoom implements Klasse {

    /**
     * The base class that supplies every value not changed by the tree, including the list of
     * skills wrapped in the constructor.
     */
    private static final Knuffelridder K = Knuffelridder.INSTANCE;

    /** Spelers wier kussenklap nu als echo afgaat (met het tijdstip). */
    private static final Map<UUID, Long> ECHO = new HashMap<>();

    public static final RidderMetBoom INSTANCE = new RidderMetBoom();

    /**
     * Each instance builds its own node list once, and boom() returns that same list.
     */
    private final List<BoomKnoop> boom = Bomen.ridder();
    private final List<Vaardigheid> skills;

    /**
     * Wraps the skills in their original order, so slots and ids stay as K defines them.
     */
    private RidderMetBoom() {
        // Elke vaardigheid van de ridder krijgt een omhulsel voor de boom-effecten.
        List<Vaardigheid> l = new ArrayList<>();
        for (Vaardigheid v : K.vaardigheden()) {
            l.add(new Omhulsel(v));
        }
        // An unmodifiable copy, returned as is by vaardigheden().
        skills = List.copyOf(l);
    }

    /**
     * Call this once. Each call adds another copy of both hooks, and each copy would scale or add
     * effects again.
     */
    public static void init() {
        Klassen.registreer(INSTANCE);
        Schade.VOOR_KLAP.add(RidderMetBoom::voorKlap);
        Schade.NA_KLAP.add(RidderMetBoom::naKlap);
    }

    @Override public String id() { return K.id(); }
    @Override public String naamKey() { return K.naamKey(); }
    @Override public Stats basis(int level) { return K.basis(level); }
    @Override public List<Vaardigheid> vaardigheden() { return skills; }
    @Override public List<BoomKnoop> boom() { return boom; }
    @Override public Set<String> wapenSoorten() { return K.wapenSoorten(); }
    @Override public double maxEnergie(int level) { return K.maxEnergie(level); }
    @Override public double energieRegen(int level) { return K.energieRegen(level); }

    /**
     * Level 20 and up gives title 2, levels 10 to 19 give title 1, and lower levels show the plain
     * class name.
     */
    @Override public String titelKey(int level) {
        if (level >= 20) return "vadsrijk.klassen.titel.knuffelridder.2";
        if (level >= 10) return "vadsrijk.klassen.titel.knuffelridder.1";
        return naamKey();
    }

    // ── De skill-knoopjes ─────────────────────────────────────────────────

    private static final class Omhulsel implements Vaardigheid {
        private final Vaardigheid v;
        Omhulsel(Vaardigheid v) { this.v = v; }

        @Override public String id() { return v.id(); }
        @Override public int slot() { return v.slot(); }
        @Override public double energie() { return v.energie(); }
        @Override public int cooldownTicks() { return v.cooldownTicks(); }
        @Override public boolean ult() { return v.ult(); }
        @Override public String naamKey() { return v.naamKey(); }
        @Override public Identifier icoon() { return v.icoon(); }

        @Override
        public boolean gebruik(SkillContext c) {
            // The inner skill runs first. If it refuses, for example for lack of energy or a
            // target, no tree effect fires and false is passed on. Effects are chosen by the inner
            // skill's id, and any other id gets only the base behaviour.
            if (!v.gebruik(c)) return false;
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            switch (v.id()) {
                case "kussenklap" -> {
                    // Schildridder: dezelfde klap 6 ticks later nog eens, als echo.
                    if (Specs.heeft(p, Spec.SCHILDRIDDER, 1)) {
                        // Runs 6 ticks later and skips the echo if the player is gone or has left
                        // Vadsrijk by then.
                        Later.na(6, () -> {
                            if (p.isRemoved() || !Vadsrijk.in(p)) return;
                            ECHO.put(p.getUUID(), p.level().getGameTime());
                            // Builds a fresh context from the player's stats and weapon at echo
                            // time, so a weapon swap during those 6 ticks changes the echo. The
                            // echo's return value is ignored.
                            v.gebruik(new SkillContext(p, Spelers.stats(p),
                                c.level(), null, Spelers.wapenElement(p),
                                Spelers.wapenSchade(p)));
                            // Removed right after the call, so later kussenklap hits do full
                            // damage again.
                            ECHO.remove(p.getUUID());
                            sl.sendParticles(ParticleTypes.END_ROD,
                                p.getX(), p.getY() + 1.2, p.getZ(),
                                10, 1.2, 0.3, 1.2, 0.02);
                        });
                    }
                }
                case "stormsprong" -> {
                    // Aanloop: snelpootjes na de sprong.
                    if (Boom.heeft(p, "r_aanloop")) {
                        // 100 ticks of SNELPOOTJES at strength 1.0.
                        Statussen.geef(p, Status.SNELPOOTJES, 100, 1.0, p);
                    }
                }
                case "knuffelschild" -> {
                    // Doornknuffel: het schild heelt 8% van je max Vads.
                    if (Boom.heeft(p, "r_doornknuffel")) {
                        // With 200 max Vads the ridder heals 16.
                        Schade.heal(p, p, Spelers.maxVads(p) * 0.08);
                        sl.sendParticles(ParticleTypes.HEART,
                            p.getX(), p.getY() + 2.0, p.getZ(),
                            4, 0.4, 0.2, 0.4, 0);
                    }
                    // Beschermknuffel: 15% van je max Vads als knuffelschild
                    // voor je party, 5 sec, 8 blokken.
                    if (Boom.heeft(p, "r_beschermknuffel")) {
                        // The shield size comes from the caster's maximum, not each ally's. At 200
                        // max Vads every ally within 8 blocks gets 30 for 100 ticks, and the
                        // caster is skipped.
                        double n = Spelers.maxVads(p) * 0.15;
                        for (ServerPlayer l : Fx.party(p, 8.0)) {
                            if (l == p) continue;
                            Statussen.geef(l, Status.KNUFFELSCHILD, 100, n, p);
                            sl.sendParticles(ParticleTypes.END_ROD,
                                l.getX(), l.getY() + 1.0, l.getZ(),
                                10, 0.4, 0.5, 0.4, 0.02);
                        }
                        Fx.ring(sl, Fx.stof(0xFF7AC8, 1.4f),
                            p.position(), 8.0, 48);
                    }
                }
                case "vahoege_plof" -> {
                    // Reuzenkussen: 0,8s later heelt het iedereen rond het doel
                    // voor 25% en geeft 8s vahoeg.
                    if (Boom.heeft(p, "r_reuzenkussen")) {
                        // Uses the target's position, or else a point 6 blocks ahead on the
                        // horizontal plane. The spot is fixed now, so a target that moves off it
                        // during the delay is not followed.
                        Vec3 doel =
                            c.doel() != null ? c.doel().position()
                            : p.position().add(p.getLookAngle()
                                .multiply(1, 0, 1).normalize().scale(6.0));
                        // 16 ticks is the 0.8 s delay.
                        Later.na(16, () -> {
                            for (ServerPlayer l : Fx.party(p, 64.0)) {
                                // The caster is always healed wherever they stand. Other party
                                // members within 64 blocks count only if they are within 8 blocks
                                // of the fixed spot.
                                if (l != p && l.position().distanceTo(doel) > 8.0)
                                    continue;
                                // 25% of each recipient's own maximum, so an ally with 400 max
                                // Vads gets 100.
                                Schade.heal(p, l, Spelers.maxVads(l) * 0.25);
                                Statussen.geef(l, Status.VAHOEG, 160,
                                    0.2, p);
                            }
                            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                                doel.x, doel.y + 1.0, doel.z,
                                40, 3.0, 0.8, 3.0, 0.2);
                        });
                    }
                }
                default -> { }
            }
            return true;
        }
    }

    // ── De regels die de boom verzet ──────────────────────────────────────

    private static double voorKlap(Schade.Klap k, double n) {
        // Kussenklap: de echo doet 60%, kussenstorm geeft er 25% bij.
        if (k.bron() instanceof ServerPlayer p
            && "kussenklap".equals(k.skillId())) {
            // Both factors multiply: an echo with kussenstorm does 0.6 × 1.25 = 0.75 of the hit,
            // so 100 becomes 75.
            if (ECHO.containsKey(p.getUUID())) n *= 0.6;
            if (Spelers.heeftKnoop(p, "r_kussenstorm")) n *= 1.25;
        }
        // Taai: minder schade onder 35% Vads. Doornknuffel: wie een blokkende
        // ridder raakt, krijgt ware schade terug.
        if (k.doel() instanceof ServerPlayer d
            && k.soort() != Schade.Soort.WAAR
            && Spelers.klasse(d).id().equals("knuffelridder")) {
            // The check uses current Vads. With 200 max, any value below 70 turns damage of 10
            // into 7.
            if (Spelers.heeftKnoop(d, "r_taai")
                && Spelers.vads(d) < Spelers.maxVads(d) * 0.35) {
                n *= 0.7;
            }
            // Reflection needs an active block, the node, and a source that exists and is not the
            // ridder.
            if (Knuffelridder.blokt(d)
                && Spelers.heeftKnoop(d, "r_doornknuffel")
                && k.bron() != null && k.bron() != d) {
                LivingEntity bron = k.bron();
                // 2.5 times the damage left after taai but before bolwerk. A hit reduced to 8 here
                // sends back 20.
                double terug = (n / 0.2) * 0.5;
                // Deferred with a zero delay so the return hit is not dealt inside the current
                // damage pass. It is WAAR damage, so the taai, reflection and bolwerk branches
                // skip it and two blocking ridders cannot keep reflecting at each other.
                Later.na(0, () -> Schade.doe(new Schade.Klap(d, bron, terug,
                    Element.ROZE,
                    Schade.Soort.WAAR, false, "doornknuffel")));
            }
        }
        // Bolwerk: een blokkende ridder in de buurt dekt mob-klappen af,
        // en een blokkende ridder zelf ook.
        if (k.doel() instanceof ServerPlayer d
            && k.soort() != Schade.Soort.WAAR && k.bron() instanceof VadsrijkMob) {
            // Only mob hits on a player, of any class, are covered. The break caps the bonus from
            // nearby ridders at one 0.75, however many of them block.
            for (ServerPlayer r : Fx.party(d, 8.0)) {
                // The target is skipped here because its own block is handled below.
                if (r == d || !Knuffelridder.blokt(r)) continue;
                if (Spelers.heeftKnoop(r, "r_bolwerk")) { n *= 0.75; break; }
            }
            // Stacks with a nearby bolwerk: 100 × 0.75 × 0.75 = 56.25.
            if (Knuffelridder.blokt(d)
                && Spelers.heeftKnoop(d, "r_bolwerk")) n *= 0.75;
        }
        // The factors apply in this order: skill bonuses, taai, the reflect snapshot, then
        // bolwerk.
        return n;
    }

    private static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        if (!(k.bron() instanceof ServerPlayer p)) return;
        // Only landed hits that did damage to a mob that has not gone down get effects.
        if (!(k.doel() instanceof VadsrijkMob m) || m.geplofd() || u.schade() <= 0) return;
        if (!Spelers.klasse(p).id().equals("knuffelridder")) return;
        switch (k.skillId()) {
            case "kussenklap" -> {
                // Vuurkussen wins over slijmkussen when both are owned. Burning lasts 80 ticks at
                // a quarter of weapon damage, at least 1: weapon damage 12 gives 3, and 2 gives 1.
                if (Spelers.heeftKnoop(p, "r_vuurkussen")) {
                    Statussen.geef(m, Status.BRANDEND, 80,
                        Math.max(1.0, Spelers.wapenSchade(p) * 0.25), p);
                    ((ServerLevel) m.level()).sendParticles(
                        ParticleTypes.FLAME, m.getX(), m.getY() + 0.8, m.getZ(),
                        8, 0.3, 0.4, 0.3, 0.02);
                } else if (Spelers.heeftKnoop(p, "r_slijmkussen")) {
                    Statussen.geef(m, Status.PLAKKERIG, 80, 1.0, p);
                    // Slijmkussen: de mob wordt een tick later zachtjes naar
                    // de ridder toe getrokken.
                    Later.na(1, () -> {
                        // Measured a tick later from current positions, on the horizontal plane
                        // only.
                        Vec3 naar =
                            p.position().subtract(m.position())
                                          .multiply(1, 0, 1);
                        double d = naar.length();
                        // Mobs already within 1.2 blocks are not pulled.
                        if (d > 1.2) {
                            // The speed is 0.3 per block of distance, capped at 1.1. At 2 blocks
                            // that gives 0.6, and at 5 blocks or more it gives 1.1.
                            Vec3 v = naar.normalize()
                                .scale(Math.min(1.1, d * 0.3));
                            // A fixed 0.25 upward lift for a small hop toward the ridder.
                            m.setDeltaMovement(v.x, 0.25, v.z);
                            // Flags the entity so the server sends the new velocity to clients.
                            m.hurtMarked = true;
                        }
                    });
                    ((ServerLevel) m.level()).sendParticles(
                        ParticleTypes.ITEM_SLIME, m.getX(), m.getY() + 0.8, m.getZ(),
                        8, 0.3, 0.4, 0.3, 0.05);
                }
            }
            case "stormsprong" -> {
                // Schokgolf: de geraakte mob is 30 ticks verdoofd.
                if (Spelers.heeftKnoop(p, "r_schokgolf")) {
                    // 30 ticks of VERDOOFD.
                    Statussen.geef(m, Status.VERDOOFD, 30, 1.0, p);
                }
            }
            default -> { }
        }
    }

    // ── Het paladijn-ritme ────────────────────────────────────────────────

    static void tick(MinecraftServer server) {
        // Runs once every 40 ticks, which is 2 s.
        if (server.getTickCount() % 40 != 0) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            if (!Spelers.klasse(p).id().equals("knuffelridder")) continue;
            if (!Spelers.heeftKnoop(p, "r_paladijnsaura")) continue;
            // Unlike the shield loop, there is no self-skip here, so the ridder's own Vads count
            // as well.
            for (ServerPlayer l : Fx.party(p, 10.0)) {
                if (Spelers.vads(l) >= Spelers.maxVads(l)) continue;
                // 1.5% of each member's own maximum per pulse, so 200 max Vads regain 3 every 2 s
                // until full.
                Schade.heal(p, l, Spelers.maxVads(l) * 0.015);
            }
            // The ring is drawn on every pulse, even when nobody needed healing.
            Fx.ring(sl, Fx.stof(0xFFD24A, 0.9f),
                p.position(), 1.2, 10);
        }
    }
}
