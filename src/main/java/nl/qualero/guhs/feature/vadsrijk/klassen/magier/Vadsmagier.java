/*
 * Defines the singleton Klasse for a magic class: its base stats grow linearly with level, and it
 * sets energy, titles, allowed weapon kinds and four Vaardigheid objects. Every skill extends the
 * private Skill base, whose final gebruik runs doe and, after a successful non-ult cast, reports
 * the cast's energy cost to overloop. overloop keeps a per-player counter in the static OVERLOOP
 * map and refunds energy on every third counted cast. Most skill effects are deferred through
 * Later.na: the fireball explodes in its end callback, the healing zone pulses over time, and the
 * meteor moves a block display down a curved path before impact. init must run to register
 * INSTANCE with Klassen.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.magier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.SkillContext;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.Basisaanval;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.klassen.Later;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.jager.Pluisjager;
import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;
import nl.qualero.guhs.storage.Nbt;

/**
 * VADSMAGIER
 * • ROZE VUURBAL  [1] — ontploffend projectiel met elementstatus.
 * • BLINK         [2] — korte knipperteleport.
 * • VADSBRON      [3] — zone die een tijd lang vrienden geneest.
 * • ULTIMATE: METEOORGUH [ult] — een meteoor slaat in.
 */
public final class Vadsmagier implements Klasse {

    /**
     * Only instance, because the constructor is private; init registers exactly this object.
     */
    public static final Vadsmagier INSTANCE = new Vadsmagier();

    /**
     * The list order matches the slot numbers the constructors pass: fireball 0, blink 1, fountain
     * 2, meteor 3.
     */
    private final List<Vaardigheid> skills = List.of(
            new RozeVuurbal(), new Blink(), new Vadsbron(), new Meteoorguh());
    private final List<BoomKnoop> boom = Bomen.magier();

    private Vadsmagier() {}

    public static void init() {
        Klassen.registreer(INSTANCE);
    }

    @Override public String id() { return "vadsmagier"; }

    @Override
    public Stats basis(int level) {
        // Shifting by one makes level 1 yield the base numbers; at level 5, l is 4, so VADS is 80
        // + 40 = 120 and WIJSHEID is 11 + 8.4 = 19.4. Levels below 1 make l negative and lower
        // every scaled stat.
        int l = level - 1;
        return Stats.van(
            Stat.VADS,             80 + 10 * l,
            Stat.KRACHT,            2.0 + 0.4 * l,
            Stat.BEHENDIGHEID,      4.0 + 0.5 * l,
            Stat.WIJSHEID,         11.0 + 2.1 * l,   // sterke schaal
            Stat.VERDEDIGING,       4.0 + 0.9 * l,
            Stat.KRITIEK,           5,
            Stat.ELEMENTSCHADE,     5,
            Stat.HEALKRACHT, 10);
    }

    @Override public List<Vaardigheid> vaardigheden() { return skills; }
    @Override public List<BoomKnoop> boom() { return boom; }

    @Override
    public Set<String> wapenSoorten() { return Set.of("staf", "toverstok", "boek"); }

    /**
     * Level 1 gives 130 and level 10 gives 157, while regeneration stays a flat 8.0 at every
     * level.
     */
    @Override public double maxEnergie(int level) { return (double) (130 + 3 * (level - 1)); }
    @Override public double energieRegen(int level) { return 8.0; }

    /** Eigen titel vanaf level 10 en 20; daaronder de klassenaam. */
    @Override
    public String titelKey(int level) {
        // Level 20 and up uses the .2 key, levels 10 to 19 use the .1 key, and anything lower
        // falls back to naamKey().
        return level >= 20 ? "vadsrijk.klassen.titel.vadsmagier.2"
                : level >= 10 ? "vadsrijk.klassen.titel.vadsmagier.1" : naamKey();
    }

    /** Sterrenwever: elke 3e niet-ult vaardigheid met energiekosten geeft die energie terug. */
    private static final Map<UUID, Integer> OVERLOOP = new HashMap<>();
    /**
     * The counter lives in OVERLOOP under the player's UUID and persists across casts. It is reset
     * to 0 after a refund and is not removed here.
     */
    static void overloop(ServerPlayer p, double energie) {
        // Returning before the merge means players without the spec, or casts costing nothing,
        // never move the counter.
        if (!Specs.heeft(p, Spec.STERRENWEVER, 1) || energie <= 0) return;
        // merge stores 1 on a first cast and otherwise adds 1, so three counted casts read 1, 2
        // and 3; the third one triggers the refund and the reset.
        int n = OVERLOOP.merge(p.getUUID(), 1, Integer::sum);
        if (n >= 3) {
            OVERLOOP.put(p.getUUID(), 0);
            // The refund is read and written inside the scheduled task, so it uses the energy
            // value at that moment. For example, with max 157, current 150 and a cost of 25, the
            // result is capped at 157.
            Later.na(0, () -> {
                var d = Spelers.data(p);
                d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + energie);
                p.level().sendParticles(ParticleTypes.END_ROD,
                        p.getX(), p.getY() + 1.2, p.getZ(), 12, 0.4, 0.6, 0.4, 0.05);
            });
        }
    }

    // =====================================================================
    //  Basis voor de vaardigheden: na een geslaagde niet-ult cast telt de
    //  overloop mee.
    // =====================================================================
    private abstract static class Skill implements Vaardigheid {
        private final String id;
        private final int slot;
        private final int cooldown;
        /**
         * Cost that gebruik forwards to overloop; zero means the cast is never counted.
         */
        private final double energie;

        /**
         * The argument order is energy before cooldown, unlike the field order, so RozeVuurbal's
         * 25.0 is its cost and 90 is its cooldown in ticks.
         */
        Skill(String id, int slot, double energie, int cooldown) {
            this.id = id;
            this.slot = slot;
            this.energie = energie;
            this.cooldown = cooldown;
        }

        @Override public String id() { return id; }
        @Override public int slot() { return slot; }
        @Override public double energie() { return energie; }
        @Override public int cooldownTicks() { return cooldown; }

        /**
         * Being final, subclasses cannot bypass the overloop bookkeeping. Only casts whose doe
         * returns true and whose ult() is false are counted.
         */
        @Override
        public final boolean gebruik(SkillContext c) {
            boolean ok = doe(c);
            // Sterrenwever: 3e cast = energie terug.
            if (ok && !ult()) Vadsmagier.overloop(c.speler(), energie);
            return ok;
        }
        /**
         * Returns whether the cast actually happened; Blink returns false when it finds no landing
         * spot.
         */
        abstract boolean doe(SkillContext c);
    }

    /** Magische treffer van de roze vuurbal. */
    static Schade.Uitkomst vuurbalTreffer(ServerPlayer p,
                                          LivingEntity e,
                                          double schade, Element el) {
        // Every fireball hit is tagged as MAGIE with the source key roze_vuurbal, whatever element
        // was chosen.
        return Basisaanval.treffer(p, e, schade, el,
                Schade.Soort.MAGIE, false, "roze_vuurbal");
    }

    /** Magische roze treffer van de meteoor. */
    static Schade.Uitkomst meteoorTreffer(ServerPlayer p,
                                          LivingEntity e,
                                          double schade) {
        // The meteor always deals ROZE damage and ignores the player's selected element.
        return Basisaanval.treffer(p, e, schade,
                Element.ROZE, Schade.Soort.MAGIE, false, "meteoorguh");
    }

    /** Bij DRIEVUUR: de eerste treffer per doelwit telt volledig, elke volgende
     *  bal nog maar 35% van de schade. */
    public static double drievuurDeel(@Nullable Set<UUID> geraakt,
                                      LivingEntity e) {
        // Set.add is true only the first time a UUID enters the set, so it both records the target
        // and picks the factor. With three 30-damage explosions on one target, that target takes
        // 30 + 10.5 + 10.5 = 51. A null set, as with a single ball, always gives 1.0.
        return geraakt == null || geraakt.add(e.getUUID())
                ? 1.0 : 0.35;
    }

    // =====================================================================
    //  1 · ROZE VUURBAL — projectiel dat aan het eind ontploft:
    //      VUUR: BRANDEND
    //      WATER: PLAKKERIG
    //      NATUUR: GESPOREN
    //      DRIEVUUR: drie ballen in een waaier, kleinere ontploffing
    //      REUZENBAL: x1.2 schade en grotere ontploffing
    //      STERRENWEVER: na-zone op de grond
    // =====================================================================
    static final class RozeVuurbal extends Skill {
        /**
         * Slot 0, costs 25 energy, cooldown 90 ticks.
         */
        RozeVuurbal() { super("roze_vuurbal", 0, 25.0, 90); }

        @Override
        boolean doe(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // GEEN becomes ROZE, which hits the default branch of status, so such a fireball
            // applies no status.
            Element el = c.element() == Element.GEEN ? Element.ROZE : c.element();
            boolean groot = Boom.heeft(p, "m_reuzenbal");
            boolean drie = Boom.heeft(p, "m_drievuur");
            var kijk = p.getLookAngle();
            // DRIEVUUR wins over REUZENBAL: when both are owned, the three balls get neither the
            // 1.2 multiplier nor the larger radius.
            if (drie) {
                // Gedeelde set: elk doelwit krijgt maar één keer de volle schade.
                Set<UUID> geraakt = new HashSet<>();
                // z runs -1, 0, 1, rotating the look vector about the vertical axis by -14, 0 and
                // +14 degrees, a 28 degree fan. With weapon damage 10, each ball carries 30 and
                // explodes with radius 2.6.
                for (int z = -1; z <= 1; z++) {
                    bal(p, kijk.yRot((float) Math.toRadians(14 * z)),
                            c.wapenSchade() * 3 * (1.0),
                            2.6, el, geraakt);
                }
            } else {
                // A single ball with weapon damage 10 deals 30 in radius 3.5; REUZENBAL raises
                // this to 36 in radius 5.25.
                bal(p, kijk, c.wapenSchade() * 3 * (groot ? 1.2 : 1.0) * 1.0, groot ? 5.25 : 3.5, el, null);
            }
            Fx.geluid(sl, p.position(), SoundEvents.FIRECHARGE_USE, 0.9f,
                    el == Element.VUUR ? 0.9f : 1.4f);
            Fx.geluid(sl, p.position(), SoundEvents.EVOKER_CAST_SPELL, 0.5f, 1.5f);
            return true;
        }

        /**
         * Spawns the shot 0.8 along the aim direction from the eyes and 0.2 lower, with the
         * direction normalised and scaled to 1.15 as velocity. All its behaviour is set through
         * the shot's fields and callbacks.
         */
        private static void bal(ServerPlayer p, Vec3 richting,
                                double schade, double straal, Element el, @Nullable Set<UUID> geraakt) {
            Schoten.Schot s = Schoten.vuur(p,
                    p.getEyePosition().add(richting.scale(0.8)).add(0, -0.2, 0),
                    richting.normalize().scale(1.15));
            s.straal = 0.6;
            s.maxLeeftijd = 30;
            int k = Fx.kleur(el);
            // Trail callback: a colored line between a and b, plus an element-specific particle
            // and one END_ROD at b.
            s.spoor = (l, a, b, t) -> {
                Fx.lijn(l, Fx.stof(k, 2.4f), a, b, 0.3);
                l.sendParticles(el == Element.VUUR ? ParticleTypes.FLAME
                        : el == Element.WATER ? ParticleTypes.DRIPPING_WATER
                        : el == Element.NATUUR ? ParticleTypes.SPORE_BLOSSOM_AIR : ParticleTypes.CHERRY_LEAVES,
                        b.x, b.y, b.z, 3, 0.2, 0.2, 0.2, 0.01);
                l.sendParticles(ParticleTypes.END_ROD, b.x, b.y, b.z, 1, 0.15, 0.15, 0.15, 0.01);
            };
            // Geen directe treffer; de schade komt bij de ontploffing aan het einde.
            s.opRaak = (x, e) -> false;
            // The radius, damage and shared set are captured here, so all three DRIEVUUR balls
            // feed the same set created in doe.
            s.opEinde = (x, waar, blok) -> ontplof(p, waar, straal, schade, el, geraakt);
        }

        private static void ontplof(ServerPlayer p, Vec3 waar, double straal,
                                    double schade, Element el, @Nullable Set<UUID> geraakt) {
            ServerLevel sl = p.level();
            // Damage is scaled by drievuurDeel, but status gets the unscaled amount, so repeated
            // DRIEVUUR hits still apply full-strength status.
            for (LivingEntity e : Fx.mobsBij(sl, waar, straal)) {
                vuurbalTreffer(p, e, schade * drievuurDeel(geraakt, e), el);
                status(p, e, el, schade);
            }
            Fx.plof(sl, waar, straal * 0.7, el);
            // The particle count is the radius times 8, truncated: 3.5 gives 28, 5.25 gives 42,
            // and 2.6 gives 20.
            Fx.ring(sl, Fx.stof(Fx.kleur(el), 2f), waar, straal, (int) (straal * 8));
            Fx.geluid(sl, waar, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.5f);
            Fx.geluid(sl, waar, SoundEvents.AMETHYST_BLOCK_BREAK, 1.0f, 0.8f);

            // STERRENWEVER: zone op de grond die nog drie keer schade doet.
            if (Specs.heeft(p, Spec.STERRENWEVER, 1)) {
                var g = Fx.grond(sl, waar);
                for (int i = 1; i <= 3; i++)
                    Later.na(i * 20, () -> {
                        Fx.ring(sl, Fx.stof(Fx.kleur(el), 1.6f), g, 2.5, 18);
                        sl.sendParticles(Fx.stof(Fx.kleur(el), 1.2f),
                                g.x, g.y + 0.2, g.z, 14, 1.2, 0.05, 1.2, 0);
                        for (LivingEntity e : Fx.mobsBij(sl, g, 2.5)) {
                            // Each pulse deals 17.5% of the explosion damage, for example 5.25
                            // from 30, is not reduced by drievuurDeel, and reapplies the status.
                            Basisaanval.treffer(p, e, schade * 0.175, el, Schade.Soort.MAGIE, false, "sterrenwever");
                            status(p, e, el, schade);
                        }
                    });
            }
        }

        /**
         * Duration is 80 for every element. Strength for VUUR is 12% and for NATUUR 10% of the
         * damage, with a floor of 1: 30 damage gives 3.6, while 5 damage gives 1 instead of 0.6.
         * WATER always uses 1.0, and any other element applies nothing.
         */
        static void status(ServerPlayer p, LivingEntity e, Element el, double schade) {
            switch (el) {
                case VUUR -> Statussen.geef(e, Status.BRANDEND, 80, Math.max(1, schade * 0.12), p);
                case NATUUR -> Statussen.geef(e, Status.GESPOREN, 80, Math.max(1, schade * 0.10), p);
                case WATER -> Statussen.geef(e, Status.PLAKKERIG, 80, 1.0, p);
                default -> { }
            }
        }
    }

    // =====================================================================
    //  2 · BLINK — korte knipperteleport (tot 10 blokken).
    //      GLITTERBLINK: knal op je oude plek
    //      TIJDSPRONG: 15 energie terug en de resterende cooldown van de
    //                  roze vuurbal gehalveerd
    // =====================================================================
    static final class Blink extends Skill {
        /**
         * Slot 1, costs 20 energy, cooldown 120 ticks.
         */
        Blink() { super("blink", 1, 20.0, 120); }

        @Override
        boolean doe(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            var kijk = p.getLookAngle();
            // A downward look steeper than y = -0.3 is flattened to -0.3 and renormalised, so a
            // blink never dives steeply; upward looks are left as they are.
            if (kijk.y < -0.3) kijk = new Vec3(kijk.x, -0.3, kijk.z).normalize();
            var oud = p.position();
            Vec3 best = null;
            // Tries 18 distances from 10 down to 1.5 in steps of 0.5 and takes the farthest that
            // passes both checks: the moved bounding box must have no collision, and the eye-level
            // ray must hit no block, which stops blinks through walls.
            for (double d = 10.0; d >= 1.5; d -= 0.5) {
                var v = oud.add(kijk.scale(d));
                if (sl.noCollision(p, p.getBoundingBox().move(v.subtract(oud))) && vrijPad(sl, p.getEyePosition(), p.getEyePosition().add(kijk.scale(d)))) {
                    best = v;
                    break;
                }
            }
            // No valid spot makes the cast fail, so gebruik skips the overloop count.
            if (best == null) return false;

            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, oud.x, oud.y + 1, oud.z, 30, 0.3, 0.6, 0.3, 0.05);
            sl.sendParticles(Fx.stof(0xFF7AC8, 1.6f), oud.x, oud.y + 1, oud.z, 16, 0.3, 0.6, 0.3, 0.02);
            Fx.lijn(sl, Fx.stof(0xFFC2E8, 0.8f), oud.add(0, 1, 0), best.add(0, 1, 0), 0.5);
            p.teleportTo(best.x, best.y, best.z);
            // Clears the fall distance built up before the jump, so landing after a blink does not
            // count that earlier fall.
            p.resetFallDistance();
            sl.sendParticles(ParticleTypes.END_ROD, best.x, best.y + 1, best.z, 16, 0.3, 0.6, 0.3, 0.05);
            Fx.geluid(sl, oud, SoundEvents.ENDERMAN_TELEPORT, 0.7f, 1.5f);
            Fx.geluid(sl, best, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);

            // The knal comes 4 ticks later at the old position, in radius 3 for 1.2 times weapon
            // damage, using the same GEEN-to-ROZE rule as the fireball.
            if (Boom.heeft(p, "m_glitterblink")) {
                Element el = c.element() == Element.GEEN ? Element.ROZE : c.element();
                var o = oud;
                Later.na(4, () -> {
                    Basisaanval.gebied(p, o, 3.0, c.wapenSchade() * 1.2, el, Schade.Soort.MAGIE, "glitterblink", null);
                    Fx.plof(sl, o, 1.6, el);
                    Fx.geluid(sl, o, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0f, 1.2f);
                });
            }
            if (Boom.heeft(p, "m_tijdsprong")) {
                // The 15-energy refund is capped at max energy before the fireball cooldown is
                // shortened in the same task.
                Later.na(0, () -> {
                    var d = Spelers.data(p);
                    d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + 15.0);
                    tijdsprong(p, d);
                });
            }
            return true;
        }

        /**
         * klaarOp holds the game time at which the fireball is ready again; a missing entry reads
         * as 0, which is never in the future, so nothing changes. With now 1000 and ready 1060,
         * the new ready time is 1030; integer halving turns 61 remaining ticks into 30.
         */
        static void tijdsprong(ServerPlayer p, SpelerData d) {
            long nu = p.level().getGameTime();
            long klaar = d.klaarOp.getOrDefault("roze_vuurbal", 0L);
            if (klaar > nu) d.klaarOp.put("roze_vuurbal", nu + (klaar - nu) / 2);
        }

        private static boolean vrijPad(ServerLevel sl, Vec3 a, Vec3 b) {
            // Only block collision shapes count; fluids are ignored, and MISS means the path is
            // clear.
            var hit = sl.clip(new ClipContext(a, b,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    CollisionContext.empty()));
            return hit.getType() == HitResult.Type.MISS;
        }
    }

    // =====================================================================
    //  3 · VADSBRON — zone op de grond:
    //      basis: geneest vrienden in de cirkel
    //      BRONSCHILD: eenmalig KNUFFELSCHILD per vriend
    //      GROTE BRON: grotere radius + VAHOEG
    // =====================================================================
    static final class Vadsbron extends Skill {
        /**
         * Slot 2, costs 35 energy, cooldown 280 ticks.
         */
        Vadsbron() { super("vadsbron", 2, 35.0, 280); }

        @Override
        boolean doe(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // The spot is fixed at cast time, so the fountain stays put when the caster moves
            // away.
            var plek = Fx.grond(sl, p.position());
            boolean groot = Boom.heeft(p, "m_grote_bron");
            boolean schild = Boom.heeft(p, "m_bronschild");
            double r = groot ? 6.0 : 4.0;
            double wapen = c.wapenSchade();
            // One set shared by every scheduled task of this cast, so each friend gets the shield
            // at most once per fountain.
            Set<UUID> beschermd = new HashSet<>();

            Fx.geluid(sl, plek, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.6f);
            Fx.geluid(sl, plek, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.0f);
            // Elke 5 ticks effecten, 120 ticks lang.
            for (int t = 0; t <= 120; t += 5) {
                final int tt = t;
                Later.na(t, () -> {
                    // Once the caster is removed, every remaining task returns at once and the
                    // zone ends early.
                    if (p.isRemoved()) return;
                    Fx.ring(sl, Fx.stof(0xFF7AC8, 1.5f), plek, r, (int) (r * 7));
                    // This inner ring grows from 0 to 0.75 of the radius and restarts every 20
                    // ticks; for r = 4 it goes 0, 1, 2, 3.
                    Fx.ring(sl, Fx.stof(0xFFC2E8, 1f), plek, r * (tt % 20) / 20.0, (int) (r * 4));
                    sl.sendParticles(ParticleTypes.CHERRY_LEAVES, plek.x, plek.y + 0.5, plek.z,
                            3, r * 0.4, 0.2, r * 0.4, 0);
                    // Healing runs at 0, 20, 40 up to 120, which makes seven pulses out of the 25
                    // scheduled tasks.
                    if (tt % 20 != 0) return; // genezen elke 20 ticks, niet elke 5t
                    sl.sendParticles(ParticleTypes.HEART, plek.x, plek.y + 1, plek.z, 3, r * 0.4, 0.3, r * 0.4, 0);
                    for (ServerPlayer s : Fx.vriendenBij(p, plek, r)) {
                        // Heals 4% of the friend's max VADS plus a quarter of the weapon damage
                        // captured at cast: max 200 and weapon 10 give 8 + 2.5 = 10.5 per pulse,
                        // 73.5 over all seven.
                        Schade.heal(p, s, Spelers.maxVads(s) * 0.04 + wapen * 0.25);
                        if (groot) Statussen.geef(s, Status.VAHOEG, 30, 0.15, p);
                        if (schild && beschermd.add(s.getUUID())) {
                            // Shield strength is based on the caster's max VADS rather than the
                            // friend's: 120 gives 14.4, for 100 ticks.
                            Statussen.geef(s, Status.KNUFFELSCHILD, 100, Spelers.maxVads(p) * 0.12, p);
                            sl.sendParticles(ParticleTypes.END_ROD, s.getX(), s.getY() + 1, s.getZ(), 10, 0.4, 0.5, 0.4, 0.02);
                        }
                    }
                });
            }
            return true;
        }
    }

    // =====================================================================
    //  ULT · METEOORGUH — meteoor slaat in:
    //      basis: impact + brandende zone
    //      METEOORREGEN: drie kleinere bijmeteoren
    // =====================================================================
    static final class Meteoorguh extends Skill {
        /**
         * Slot 3, costs nothing, cooldown 900 ticks; with zero cost, overloop would ignore it in
         * any case.
         */
        Meteoorguh() { super("meteoorguh", 3, 0.0, 900); }

        @Override
        boolean doe(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            var doel = Fx.mikpunt(p, c.doel(), 30.0);
            double w = c.wapenSchade();

            // Main meteor: size 4.5, falls over 30 steps, radius 6, and 14 times weapon damage
            // (140 at weapon 10), followed by a burning zone.
            meteoor(p, sl, doel, 4.5f, 30, 6.0, w * 14, true);
            if (Boom.heeft(p, "m_meteoorregen")) {
                for (int i = 0; i < 3; i++) {
                    // Angles 0, 120 and 240 degrees, each shifted by a random amount below one
                    // radian, placed 5 blocks out horizontally. The starts at 10, 16 and 22 plus
                    // each fall of 24 put impacts at 35, 41 and 47, after the main one at 31.
                    double a = Math.PI * 2 * i / 3 + sl.getRandom().nextDouble();
                    var v = Fx.grond(sl, doel.add(Math.cos(a) * 5, 0, Math.sin(a) * 5));
                    int na = 10 + i * 6;
                    Later.na(na, () -> meteoor(p, sl, v, 1.8f, 24, 3.0, w * 1.5, false));
                }
            }
            Fx.geluid(sl, p.position(), SoundEvents.EVOKER_PREPARE_SUMMON, 1.0f, 0.8f);
            return true;
        }

        /**
         * If the display entity cannot be created, the method returns before scheduling anything,
         * so that meteor deals no damage at all.
         */
        private static void meteoor(ServerPlayer p, ServerLevel sl, Vec3 doel,
                                    float grootte, int val, double straal, double schade, boolean vuurzone) {
            Telegraaf.cirkel(sl, doel, straal, val, 0xFF5FC8);
            var d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
            if (d == null) return;
            var tag = new CompoundTag();
            var blok = new CompoundTag();
            blok.putString("Name", "guhs:tegel_guhgezicht");
            tag.put("block_state", blok);
            tag.putInt("teleport_duration", 2);
            tag.putFloat("view_range", 3f);
            var tr = new CompoundTag();
            // Translating by minus half the size centres the scaled block on the entity position,
            // and the left rotation gives it a fixed tilt.
            tr.put("translation", Schoten.floats(-grootte / 2, -grootte / 2, -grootte / 2));
            tr.put("left_rotation", Schoten.floats(0.2f, 0.3f, 0.1f, 0.92f));
            tr.put("scale", Schoten.floats(grootte, grootte, grootte));
            tr.put("right_rotation", Schoten.floats(0, 0, 0, 1));
            tag.put("transformation", tr);
            Nbt.load(d, tag);
            // Every meteor starts 32 blocks above its target, offset 10 on x and 6 on z, so they
            // all come in at the same slant.
            var start = doel.add(-10, 32, -6);
            d.snapTo(start.x, start.y, start.z, 0, 0);
            sl.addFreshEntity(d);
            for (int t = 1; t <= val; t++) {
                final int tt = t;
                Later.na(t, () -> {
                    if (d.isRemoved()) return;
                    double f = (double) tt / val;
                    // Progress is squared, so the fall speeds up: with val 30, step 15 covers only
                    // a quarter of the way. The end point sits half the size above the target, so
                    // the centred block lands with its underside near the ground.
                    var v = start.add(doel.add(0, grootte / 2f, 0).subtract(start).scale(f * f));
                    d.teleportTo(v.x, v.y, v.z);
                    sl.sendParticles(ParticleTypes.FLAME, v.x, v.y, v.z, 4, grootte * 0.3, grootte * 0.3, grootte * 0.3, 0.02);
                    sl.sendParticles(Fx.stof(0xFF7AC8, 3f), v.x, v.y, v.z, 6, grootte * 0.3, grootte * 0.3, grootte * 0.3, 0);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, v.x, v.y + 1, v.z, 2, 0.3, 0.3, 0.3, 0.01);
                    // val / 2 uses integer division: 15 for the main meteor and 12 for the side
                    // meteors.
                    if (tt == val / 2) Fx.geluid(sl, doel, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.5f, 0.5f);
                });
            }
            // Runs one tick after the last move. Each entity hit also burns for 60 ticks at 4% of
            // the damage, at least 1, so 140 damage gives 5.6.
            Later.na(val + 1, () -> {
                d.discard();
                for (LivingEntity e : Fx.mobsBij(sl, doel, straal)) {
                    meteoorTreffer(p, e, schade);
                    Statussen.geef(e, Status.BRANDEND, 60, Math.max(1, schade * 0.04), p);
                    // The push points horizontally away from the centre, with 0.6 sideways and 0.5
                    // upward; an entity at the exact centre normalises to a zero vector and is
                    // only lifted. Setting hurtMarked makes the server send the new velocity to
                    // clients.
                    var weg = e.position().subtract(doel).multiply(1, 0, 1).normalize();
                    e.setDeltaMovement(e.getDeltaMovement().add(weg.x * 0.6, 0.5, weg.z * 0.6));
                    e.hurtMarked = true;
                }
                sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, doel.x, doel.y + 0.5, doel.z, 1, 0, 0, 0, 0);
                Fx.plof(sl, doel, straal * 0.8, Element.ROZE);
                sl.sendParticles(ParticleTypes.HEART, doel.x, doel.y + 1.5, doel.z, 12, straal * 0.4, 0.5, straal * 0.4, 0);
                // The main meteor's explosion sound plays at volume 2, the side meteors' at volume
                // 1.
                Fx.geluid(sl, doel, SoundEvents.GENERIC_EXPLODE.value(), vuurzone ? 2f : 1f, 0.7f);
                Fx.geluid(sl, doel, SoundEvents.WOOL_BREAK, 2f, 0.5f);
                // Six burn pulses at 20 to 120 ticks after impact, each dealing 10% of the impact
                // damage: 14 each and 84 in total for 140.
                if (vuurzone) {
                    for (int s = 1; s <= 6; s++) {
                        Later.na(s * 20, () -> {
                            sl.sendParticles(Fx.stof(0xFF7AC8, 2f), doel.x, doel.y + 0.3, doel.z, 30, straal * 0.5, 0.2, straal * 0.5, 0);
                            sl.sendParticles(ParticleTypes.FLAME, doel.x, doel.y + 0.3, doel.z, 14, straal * 0.5, 0.2, straal * 0.5, 0.01);
                            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, doel.x, doel.y + 0.6, doel.z, 8, straal * 0.5, 0.3, straal * 0.5, 0.01);
                            for (LivingEntity e : Fx.mobsBij(sl, doel, straal)) {
                                Basisaanval.treffer(p, e, schade * 0.10, Element.ROZE, Schade.Soort.MAGIE, false, "meteoorvuur");
                                Statussen.geef(e, Status.BRANDEND, 40, Math.max(1, schade * 0.03), p);
                            }
                        });
                    }
                }
            });
        }
    }

    /** Delegeert naar {@link Pluisjager#verkort}. */
    static void verkort(ServerPlayer p, String skill, int ticks) {
        Pluisjager.verkort(p, skill, ticks);
    }
}
