/*
 * Adds a level-50 tree node for each class and attaches effects for the step-3 specs to shared
 * damage, skill and ceremony hooks. None of this is active until init() has run: it puts the nodes
 * into the tree rows and registers the callbacks. voorKlap scales damage before a hit, naKlap
 * schedules follow-up true damage or a fire field after it, and naGebruik adds the wing effect and
 * mob pull after a skill is used. naKlap, the field-once check and vergeet share the EENMAAL map.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.klassen.Later;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/**
 * <h2>ADVANCEMENT 4 (LEVEL 50)</h2>
 *
 * <p>Per klasse een eigen boomknoop ({@code r_adv4} / {@code j_adv4} /
 * {@code m_adv4}), extra schade-haken voor de stap-3-specs en een ceremonie.</p>
 */
public final class Advancement4 {
    private Advancement4() {}

    public static final int LEVEL = 50;
    public static final int STAP = 3;

    /**
     * Maps keys of the form "uuid:veld:tick" to their game tick. putIfAbsent on these keys allows
     * one fire field per player per tick, naKlap prunes old entries, and vergeet drops a player's
     * keys.
     */
    private static final Map<String, Long> EENMAAL = new ConcurrentHashMap<>();

    /** Per klasse de eigen adv-4-knoop met stat-bonus. */
    public static List<BoomKnoop> knopen() {
        // Each call builds new nodes and, through adv, writes the icon entries again, so calling
        // this has a side effect on Bomen.ICOON.
        return List.of(
                adv("knuffelridder", "r_adv4", Stats.van(
                        Stat.KRACHT, 8, Stat.VERDEDIGING, 10, Stat.VADS, 250)),
                adv("pluisjager", "j_adv4", Stats.van(
                        Stat.BEHENDIGHEID, 8, Stat.KRITIEKSCHADE, 20, Stat.VADS, 120)),
                adv("vadsmagier", "m_adv4", Stats.van(
                        Stat.WIJSHEID, 8, Stat.ELEMENTSCHADE, 12, Stat.HEALKRACHT, 10)));
    }

    private static BoomKnoop adv(String klasse, String id, Stats bonus) {
        // Putting the icon is a side effect of building the node; a repeated call overwrites it
        // with the same value.
        Bomen.ICOON.put(id, "minecraft:feather");
        return new BoomKnoop(id, klasse, 0, List.of(), -1, 3, bonus, id);
    }

    static void init() {
        // Each node becomes a one-element row under its own class name, so each class gets only
        // its own adv-4 node.
        for (BoomKnoop b : knopen()) Z3Boomrijen.voegToe(b.klasse(), List.of(b));
        Advancement.CEREMONIE.add(Advancement4::ceremonie);

        Schade.VOOR_KLAP.add(Advancement4::voorKlap);
        Schade.NA_KLAP.add(Advancement4::naKlap);
        Vaardigheden.NA_GEBRUIK.add(Advancement4::naGebruik);

        // Berekent alleen het deel vóór de laatste ':'; het resultaat wordt niet gebruikt.
        Haken.LEVEL_OP.add((p, wat) -> wat.substring(0, Math.max(0, wat.lastIndexOf(':'))));
    }

    /** Is deze speler (voorbij) de eigen stap 3 voor deze klasse? */
    public static boolean heeft(ServerPlayer p, String klasse) {
        // True for step 3 and for any higher step.
        return Advancement.stap(p, klasse) >= STAP;
    }

    /** Schade-tap VOOR de klap (niet voor WAAR-schade):
     *  - Vahoege plof + REUZENKUSSEN: +30%.
     *  - Sterrenschot + SCHERPSCHUTTER: +40%. */
    static double voorKlap(Schade.Klap k, double n) {
        if (!(k.bron() instanceof ServerPlayer p)) return n;
        if (k.soort() == Schade.Soort.WAAR) return n;
        // A null skill id becomes "", so the equals calls below never run on null and simply fail
        // to match.
        String id = k.skillId() == null ? "" : k.skillId();
        // The two ids differ, so at most one multiplier applies. For example, a 100-damage
        // sterrenschot with SCHERPSCHUTTER at 3 becomes 140.
        if (id.equals("vahoege_plof") && Specs.heeft(p, Spec.REUZENKUSSEN, 3)) n *= 1.3;
        if (id.equals("sterrenschot") && Specs.heeft(p, Spec.SCHERPSCHUTTER, 3)) n *= 1.4;
        return n;
    }

    /** Schade-tap NA de klap:
     *  - Sterrenschot + SCHERPSCHUTTER: 25% van de schade als ROZE WAAR-schade
     *    op dezelfde mob, een tik later.
     *  - Meteoorguh + STERRENWEVER: vuurveld op de plek. */
    static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        if (!(k.bron() instanceof ServerPlayer p) || !(k.doel() instanceof VadsrijkMob m)) return;
        // Particles and game time need a ServerLevel, so the hook does nothing elsewhere.
        if (!(p.level() instanceof ServerLevel sl)) return;
        String id = k.skillId() == null ? "" : k.skillId();
        long nu = sl.getGameTime();
        if (id.equals("sterrenschot") && Specs.heeft(p, Spec.SCHERPSCHUTTER, 3)
                && u.schade() > 0) {
            // Uses the damage actually dealt (u.schade()), so 140 dealt gives 35 true damage. The
            // follow-up carries the skill id "z3_kruinvalk", which does not match sterrenschot, so
            // it cannot set off this branch again.
            final double extra = u.schade() * 0.25;
            Later.na(1, () -> Schade.doe(new Schade.Klap(p, m, extra,
                    nl.qualero.guhs.feature.vadsrijk.kern.Element.ROZE,
                    Schade.Soort.WAAR, false, "z3_kruinvalk")));
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FIREWORK,
                    m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(), 10, 0.2, 0.2, 0.2, 0.1);
        }
        // — Meteoorguh + STERRENWEVER → vuurveld, eenmalig per speler per tik (via
        //   EENMAAL op spelerid:veld:nu) —
        if (id.equals("meteoorguh") && Specs.heeft(p, Spec.STERRENWEVER, 3)) {
            // putIfAbsent returns null only for the first hit with this key in this tick. A
            // meteoorguh that hits several mobs in one tick therefore places one field, at the
            // first mob handled.
            if (EENMAAL.putIfAbsent(p.getUUID() + ":veld:" + nu, nu) == null) {
                // Pruning runs only when a new key goes in. At tick 1000 it removes the entries
                // from tick 899 and earlier.
                EENMAAL.values().removeIf(t -> t < nu - 100);
                vuurveld(p, sl, m.position());
            }
        }
    }

    /** Vuurveld van 5 sec: ringen + vlam/kers elke 10 tik, en elke 20 tik
     *  0,3×wapenschade + brand op mobs in straal 3,5. */
    private static void vuurveld(ServerPlayer p, ServerLevel sl, Vec3 c) {
        // Damage is fixed when the field is placed, so later weapon changes have no effect. For
        // example, weapon damage 20 gives 6 per pulse and a burn strength of max(1.0, 1.8) = 1.8.
        double schade = Spelers.wapenSchade(p) * 0.3;
        // t = 0, 10, …, 100 gives 11 visual pulses. Only t = 0, 20, 40, 60, 80 and 100 deal
        // damage, six times in all.
        for (int t = 0; t <= 100; t += 10) {
            final int tt = t;
            Later.na(t, () -> {
                Fx.ring(sl, Fx.stof(0xFF7AC8, 2.0F), c.add(0, 0.15, 0), 3.5, 28);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        c.x, c.y + 0.2, c.z, 14, 1.6, 0.1, 1.6, 0.01);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                        c.x, c.y + 1.0, c.z, 4, 1.6, 0.4, 1.6, 0.01);
                // Once the player entity is removed, the field keeps its visuals but stops dealing
                // damage.
                if (tt % 20 == 0 && !p.isRemoved()) {
                    for (net.minecraft.world.entity.LivingEntity e : Fx.mobsBij(sl, c, 3.5)) {
                        Schade.doe(new Schade.Klap(p, e, schade,
                                nl.qualero.guhs.feature.vadsrijk.kern.Element.VUUR,
                                Schade.Soort.MAGIE, false, "z3_vuurveld"));
                        Statussen.geef(e, Status.BRANDEND, 40, Math.max(1.0, schade * 0.3), p);
                    }
                }
            });
        }
        Fx.geluid(sl, c, net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 1.0F, 0.7F);
    }

    /** Vahoege plof + REUZENKUSSEN: vleugel-deeltjes aan beide zijden, daarna
     *  worden mobs (geen bazen) binnen 8 blokken naar de speler getrokken. */
    static void naGebruik(ServerPlayer p, Vaardigheid v) {
        if ("vahoege_plof".equals(v.id())) {
            if (Specs.heeft(p, Spec.REUZENKUSSEN, 3) && p.level() instanceof ServerLevel sl) {
                Vec3 c = p.position();
                for (int i = 0; i < 2; i++) {
                    // a = -1 and +1 mirror the sideways vector. (cos yaw, 0, sin yaw) is
                    // perpendicular to the player's facing, which gives the left and right wings.
                    double a = i == 0 ? -1.0 : 1.0;
                    Vec3 zij = new Vec3(Math.cos(Math.toRadians(p.getYRot()))
                            * a, 0.0, Math.sin(Math.toRadians(p.getYRot())) * a);
                    for (int f = 0; f < 10; f++) {
                        // f runs from 0 to 9 and steps outward from 0.6 to 3.75 blocks. The sine
                        // term lifts the height between about 1.4 and 2.0 blocks, which curves the
                        // wing.
                        Vec3 v2 = c.add(zij.scale(0.6 + f * 0.35))
                                .add(0.0, 1.4 + Math.sin(f * 0.4) * 0.6, 0.0);
                        sl.sendParticles(Fx.stof(f % 2 == 0 ? 0xFFC2E8 : 0xFFFFFF, 1.6F),
                                v2.x, v2.y, v2.z, 2, 0.05, 0.1, 0.05, 0.0);
                    }
                }
                Fx.geluid(sl, c, SoundEvents.ENDER_DRAGON_FLAP, 1.2F, 1.4F);
                // The pull runs 4 ticks later and aims at c, the position at the moment of use,
                // not where the player stands by then.
                Later.na(4, () -> {
                    for (net.minecraft.world.entity.LivingEntity e
                            : Fx.mobsBij(sl, c, 8.0)) {
                        if (e instanceof nl.qualero.guhs.feature.vadsrijk
                                .kern.baas.VadsrijkBaas) continue;
                        Vec3 naar = c.subtract(e.position());
                        double d = naar.length();
                        // Mobs within 1.5 blocks are not moved but still get cloud particles.
                        // Speed is min(1.2, d·0.18): 0.9 at d = 5, and capped from about 6.7
                        // blocks on, plus 0.25 upward. Setting hurtMarked makes the server send
                        // the new velocity to clients.
                        if (d > 1.5) {
                            e.setDeltaMovement(
                                    naar.normalize().scale(Math.min(1.2, d * 0.18))
                                            .add(0.0, 0.25, 0.0));
                            e.hurtMarked = true;
                        }
                        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                                e.getX(), e.getY() + 0.5, e.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
                    }
                });
            }
        }
    }

    /** Ceremonie bij stap 2: dalende deeltjes-spiraal en een slot-uitbarsting. */
    static void ceremonie(ServerPlayer p, int stap) {
        // The callback receives every ceremony step and returns early unless the step is 2 and the
        // level is a ServerLevel.
        if (stap != 2 || !(p.level() instanceof ServerLevel sl)) return;
        Vec3 c = p.position();
        // There are 26 frames, at t = 0, 5, …, 125. The radius 3 + sin(t·0.05) stays between 2 and
        // 4, and the height falls from 7 to about 1.3. Six points 60° apart turn 0.06 rad per
        // tick.
        for (int t = 0; t < 130; t += 5) {
            final int tt = t;
            Later.na(t, () -> {
                double r = 3.0 + Math.sin(tt * 0.05);
                for (int i = 0; i < 6; i++) {
                    double a = Math.PI / 3 * i + tt * 0.06;
                    Vec3 v = c.add(Math.cos(a) * r, 7.0 - tt / 22.0, Math.sin(a) * r);
                    sl.sendParticles(Fx.stof(0xFFD24A, 1.8F), v.x, v.y, v.z, 2, 0.05, 0.05, 0.05, 0.0);
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                            v.x, v.y + 0.5, v.z, 1, 0.2, 0.2, 0.2, 0.01);
                }
                // Flaps play at t = 0, 25, 50, 75, 100 and 125.
                if (tt % 25 == 0) {
                    Fx.geluid(sl, c, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, 0.6F, 1.6F);
                }
            });
        }
        // The burst comes at tick 60, partway through the spiral, which keeps running until tick
        // 125.
        Later.na(60, () -> {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CHERRY_LEAVES,
                    c.x, c.y + 3.0, c.z, 200, 3.0, 2.0, 3.0, 0.05);
            sl.sendParticles(Fx.stof(0xFFD24A, 2.4F), c.x, c.y + 1.5, c.z, 80, 1.2, 1.5, 1.2, 0.0);
            Fx.geluid(sl, c, net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 0.4F, 1.8F);
        });
    }

    static void vergeet(java.util.UUID id) {
        // Every EENMAAL key starts with the player's UUID, so this prefix match clears all of that
        // player's entries.
        EENMAAL.keySet().removeIf(k -> k.startsWith(id.toString()));
    }
}
