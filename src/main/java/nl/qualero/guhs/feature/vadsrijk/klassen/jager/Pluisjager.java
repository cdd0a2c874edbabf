/*
 * Defines the ranged player class, with stats that grow per level, three weapon kinds, a fixed
 * energy regen, a title that depends on level, and four skills in slots 0 to 3. Each skill's
 * gebruik starts its effects on the server at once and schedules the rest through Later.na.
 * Skill-tree nodes checked with Boom.heeft change the skills' damage, statuses and visuals.
 * Rolsalto stores a pending crit through Basisaanval.geefSaltoKrit, and Knuffelpijl and
 * Sterrenschot take it with neemSaltoKrit. init must run so that Klassen knows INSTANCE.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.jager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Basisaanval;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.klassen.Later;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Bomen;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;

/** De pluisjager: schutter op afstand met boog, katapult of kruisboog. */
public final class Pluisjager implements Klasse {

    /**
     * Single shared instance; the private constructor prevents any others.
     */
    public static final Pluisjager INSTANCE = new Pluisjager();

    /**
     * The list order matches the slot numbers 0 to 3 passed by each skill's constructor, and
     * vaardigheden returns this same list.
     */
    private final List<Vaardigheid> skills = List.of(
            new Pluizenregen(), new Rolsalto(), new Knuffelpijl(), new Sterrenschot());
    /**
     * Built once, when INSTANCE is created.
     */
    private final List<BoomKnoop> boom = Bomen.jager();

    private Pluisjager() {}

    public static void init() {
        Klassen.registreer(INSTANCE);
    }

    @Override
    public String id() {
        return "pluisjager";
    }

    @Override
    public Stats basis(int level) {
        // Subtracting one makes level 1 get the bare base values. For example, at level 10 l is 9,
        // giving VADS 184, KRACHT 7.5, BEHENDIGHEID 28, WIJSHEID 8.5 and VERDEDIGING 14; the last
        // three stats stay flat.
        int l = level - 1;
        return Stats.van(
                Stat.VADS, 85 + 11 * l,
                Stat.KRACHT, 3.0 + 0.5 * l,
                Stat.BEHENDIGHEID, 10 + 2 * l,
                Stat.WIJSHEID, 4.0 + 0.5 * l,
                Stat.VERDEDIGING, 5.0 + 1.0 * l,
                Stat.KRITIEK, 10,
                Stat.KRITIEKSCHADE, 10,
                Stat.LOOPSNELHEID, 5);
    }

    @Override
    public List<Vaardigheid> vaardigheden() {
        return skills;
    }

    @Override
    public List<BoomKnoop> boom() {
        return boom;
    }

    @Override
    public Set<String> wapenSoorten() {
        return Set.of("boog", "katapult", "kruisboog");
    }

    @Override
    public double energieRegen(int level) {
        // The same value at every level.
        return 6.5;
    }

    @Override
    public String titelKey(int level) {
        // Level 20 and up gives the .2 title, levels 10 to 19 give .1, and anything lower falls
        // back to naamKey().
        return level >= 20 ? "vadsrijk.klassen.titel.pluisjager.2"
                : level >= 10 ? "vadsrijk.klassen.titel.pluisjager.1" : naamKey();
    }

    // ---------- vaardigheden ----------

    private static abstract class Skill implements Vaardigheid {
        /**
         * Shared holder for the four values that the Vaardigheid getters return; cd is in ticks,
         * which is why subclasses pass seconds times 20.
         */
        private final String id;
        private final int slot, cd;
        private final double energie;

        Skill(String id, int slot, double energie, int cd) {
            this.id = id;
            this.slot = slot;
            this.energie = energie;
            this.cd = cd;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public int slot() {
            return slot;
        }

        @Override
        public double energie() {
            return energie;
        }

        @Override
        public int cooldownTicks() {
            return cd;
        }
    }

    /** Pijlenregen op een cirkel rond het mikpunt: drie golven, vier met kleefregen. */
    static final class Pluizenregen extends Skill {
        Pluizenregen() {
            // Slot 0, costs 25 energy, cooldown 120 ticks.
            super("pluizenregen", 0, 25, 6 * 20);
        }

        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            Vec3 doel = Fx.mikpunt(p, c.doel(), 28);
            boolean vuur = Boom.heeft(p, "j_vuurregen");
            boolean kleef = Boom.heeft(p, "j_kleefregen");
            // Kleefregen adds a fourth wave; vuurregen changes only the effects and the colour,
            // not the count.
            int golven = kleef ? 4 : 3;
            double straal = 4.0;
            Element el = c.element();
            // Damage per mob per wave. For example, weapon damage 50 gives 36 per wave, so a mob
            // that stays in the circle for 3 waves takes three hits.
            double basis = c.wapenSchade() * 0.72;
            // The third argument grows with the wave count by the same step of 8 as the wave
            // schedule. Vuur takes priority over kleef for the colour.
            Telegraaf.cirkel(sl, doel, straal, 8 + 8 * golven, vuur ? 0xFF7A3A : kleef ? 0x7FE07F : 0xFF5FC8);
            Fx.geluid(sl, p.position(), SoundEvents.ARROW_SHOOT, 1.0f, 0.7f);
            Fx.geluid(sl, p.position(), SoundEvents.CROSSBOW_LOADING_END.value(), 0.8f, 1.4f);
            sl.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 2, p.getZ(), 20, 0.2, 1.5, 0.2, 0.4);

            // Waves are scheduled 8 ticks apart starting at tick 8, so three waves land at 8, 16
            // and 24.
            for (int g = 0; g < golven; g++) {
                // A copy is needed because the lambda can only capture an effectively final
                // variable, and the loop counter changes.
                final int golf = g;
                Later.na(8 + 8 * g, () -> {
                    // A wave is skipped if the player has left or moved to another level since
                    // casting.
                    if (p.isRemoved() || p.level() != sl) return;
                    for (int i = 0; i < 6; i++) {
                        double a = sl.getRandom().nextDouble() * Math.PI * 2;
                        // Taking the square root of a uniform value spreads the points evenly over
                        // the disk's area; without it the arrows would bunch up near the centre.
                        double d = Math.sqrt(sl.getRandom().nextDouble()) * straal;
                        // The arrows start 9 blocks up, shifted by +1.5 x and +0.5 z, which leans
                        // against the negative x and z of the velocity below.
                        Vec3 boven = doel.add(Math.cos(a) * d + 1.5, 9.0, Math.sin(a) * d + 0.5);
                        Schoten.Schot s = Schoten.vuur(p, boven, new Vec3(-0.25, -1.8, -0.08));
                        s.maxLeeftijd = 8;
                        // These arrows are visual only: zero radius and an opRaak that does
                        // nothing. The damage comes from the delayed area pass.
                        s.straal = 0;
                        s.opRaak = (sc, e) -> false;
                        Schoten.metBeeld(s, "minecraft:arrow", 0.8f, true);
                        s.spoor = (l, van, naar, t) -> l.sendParticles(
                                vuur ? ParticleTypes.SMALL_FLAME : ParticleTypes.CRIT,
                                naar.x, naar.y, naar.z, 1, 0, 0, 0, 0);
                    }
                    // Four ticks after each volley, every entity that Fx.mobsBij returns inside
                    // the circle is hit once.
                    Later.na(4, () -> {
                        double tot = 0;
                        for (LivingEntity e : Fx.mobsBij(sl, doel, straal)) {
                            tot += Basisaanval
                                    .treffer(p, e, basis, el, Schade.Soort.AFSTAND, false, "pluizenregen").schade();
                            // Burning strength is 40% of the wave damage, with 1 as the minimum; a
                            // basis of 36 gives 14.4.
                            if (vuur) Statussen.geef(e, Status.BRANDEND, 80, Math.max(1, basis * 0.4), p);
                            if (kleef) Statussen.geef(e, Status.PLAKKERIG, 80, 1, p);
                        }
                        sl.sendParticles(
                                vuur ? ParticleTypes.FLAME
                                        : kleef ? ParticleTypes.ITEM_SLIME : ParticleTypes.CHERRY_LEAVES,
                                doel.x, doel.y + 0.3, doel.z, 30, straal * 0.5, 0.2, straal * 0.5, 0.02);
                        // The pitch rises by 0.1 per wave, from 0.8 up to 1.1 on a fourth wave.
                        Fx.geluid(sl, doel, SoundEvents.ARROW_HIT, 1.0f, 0.8f + golf * 0.1f);
                    });
                });
            }
            // Returns true right away; the waves keep running through the scheduled tasks.
            return true;
        }
    }

    /** Salto achteruit; geeft een krit voor een volgende aanval. */
    static final class Rolsalto extends Skill {
        Rolsalto() {
            // Slot 1, costs 20 energy, cooldown 160 ticks.
            super("rolsalto", 1, 20, 8 * 20);
        }

        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // Multiplying by (1,0,1) removes pitch, so the leap is horizontal and backwards at
            // length 1.45. When looking straight up or down, Minecraft's normalize gives a zero
            // vector and only the 0.55 lift remains.
            Vec3 terug = p.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.45);
            // Taken before the push, so the particles, sounds and plakbom all use the take-off
            // spot, not the landing spot.
            Vec3 oud = p.position();
            Fx.duw(p, new Vec3(terug.x, 0.55, terug.z));
            // Clears fall distance built up before the leap, so the leap does not add to fall
            // damage.
            p.resetFallDistance();
            long nu = sl.getGameTime();
            // The crit stays available until the game time 100 ticks from now; Knuffelpijl and
            // Sterrenschot take it with neemSaltoKrit.
            Basisaanval.geefSaltoKrit(p, nu + 100);
            Statussen.geef(p, Status.SNELPOOTJES, 40, 1, p);
            sl.sendParticles(ParticleTypes.CLOUD, oud.x, oud.y + 0.2, oud.z, 14, 0.4, 0.1, 0.4, 0.04);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, oud.x, oud.y + 1, oud.z, 12, 0.4, 0.5, 0.4, 0.02);
            Fx.geluid(sl, oud, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 1.5f);
            Fx.geluid(sl, oud, SoundEvents.ENDER_DRAGON_FLAP, 0.4f, 2.0f);

            if (Boom.heeft(p, "j_plakbom")) {
                // The sticky bomb goes off 10 ticks later at the take-off spot, within a radius of
                // 3, for 80% of weapon damage as water.
                Later.na(10, () -> {
                    sl.sendParticles(ParticleTypes.ITEM_SLIME, oud.x, oud.y + 0.4, oud.z, 40, 1.3, 0.3, 1.3, 0.05);
                    Fx.geluid(sl, oud, SoundEvents.SLIME_SQUISH, 1, 0.8f);
                    for (LivingEntity e : Fx.mobsBij(sl, oud, 3.0)) {
                        Statussen.geef(e, Status.PLAKKERIG, 60, 1, p);
                        Basisaanval.treffer(p, e, c.wapenSchade() * 0.8, Element.WATER, Schade.Soort.AFSTAND,
                                false, "plakbom");
                    }
                });
            }
            if (Boom.heeft(p, "j_pluizenmantel")) {
                // The shield equals 20% of max VADS, so 184 max gives 36.8, and lasts 80 ticks.
                Statussen.geef(p, Status.KNUFFELSCHILD, 80, Spelers.maxVads(p) * 0.2, p);
                sl.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(), 16, 0.5, 0.6, 0.5, 0.02);
            }
            // spec: strikkenzetter - na de salto volgen nog drie pijlen op de dichtstbijzijnde vijand
            if (Specs.heeft(p, Spec.STRIKKENZETTER, 1)) {
                // The three follow-up shots fire at ticks 4, 7 and 10.
                for (int i = 0; i < 3; i++) {
                    Later.na(4 + 3 * i, () -> salvo(p, c));
                }
            }
            return true;
        }

        private static void salvo(ServerPlayer p, SkillContext c) {
            // Uses whatever level the player is in when the shot fires, and only aborts if the
            // player was removed.
            if (p.isRemoved()) return;
            // richt op de dichtstbijzijnde vijand binnen 22 blokken, anders vooruit
            LivingEntity doel = null;
            // Comparing squared distances avoids square roots; 484 is 22 squared. This also drops
            // entities in the corners of the inflated box, which are farther than 22 blocks away.
            double best = 22 * 22;
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(p.blockPosition()).inflate(22),
                    x -> x instanceof VadsrijkMob m && !m.geplofd())) {
                double d = e.distanceToSqr(p);
                if (d < best) {
                    best = d;
                    doel = e;
                }
            }
            // Aims from the eyes at the centre of the target's box; with no target it fires along
            // the current look direction.
            Vec3 richting = doel != null
                    ? doel.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize()
                    : p.getLookAngle();
            // Always fires as the "boog" kind, whatever weapon is held, for 70% of weapon damage.
            Basisaanval.vuur(p, "boog", Basisaanval.SOORTEN.get("boog"), richting,
                    c.wapenSchade() * 0.7, c.element(), false, false);
            Fx.geluid(p.level(), p.position(), SoundEvents.ARROW_SHOOT, 0.6f, 1.6f);
        }
    }

    /** Knuffelpijl: heelt een geraakte speler en doet roze schade aan een monster. */
    static final class Knuffelpijl extends Skill {
        Knuffelpijl() {
            // Slot 2, costs 25 energy, cooldown 140 ticks.
            super("knuffelpijl", 2, 25, 7 * 20);
        }

        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            boolean hartjes = Boom.heeft(p, "j_hartjespijl");
            Vec3 kijk = p.getLookAngle();
            // The arrow starts half a block in front of the eyes and slightly lower, at speed 2.4
            // along the look direction.
            Schoten.Schot s = Schoten.vuur(p, p.getEyePosition().add(kijk.scale(0.5)).add(0, -0.12, 0), kijk.scale(2.4));
            // Needed so an allied player can be hit and healed instead of being passed through.
            s.raaktSpelers = true;
            s.straal = 0.6;
            s.maxLeeftijd = 18;
            s.zwaartekracht = 0.005;
            Schoten.metBeeld(s, "minecraft:tipped_arrow", 1.0f, true);
            s.spoor = (l, a, b, t) -> {
                Fx.lijn(l, Fx.stof(0xFF7AC8, 1.0f), a, b, 0.5);
                // A heart appears only on even ticks, to halve the particle count.
                if (t % 2 == 0) l.sendParticles(ParticleTypes.HEART, b.x, b.y, b.z, 1, 0, 0, 0, 0);
            };
            s.opRaak = (schot, doel) -> {
                if (doel instanceof ServerPlayer vriend) {
                    // Example: max VADS 200 and weapon damage 50 give 24 plus 25, which is 49, or
                    // 78.4 with hartjes.
                    double n = (Spelers.maxVads(vriend) * 0.12 + c.wapenSchade() * 0.5) * (hartjes ? 1.6 : 1);
                    Schade.heal(p, vriend, n);
                    if (hartjes) Statussen.geef(vriend, Status.SNELPOOTJES, 80, 1, p);
                    sl.sendParticles(ParticleTypes.HEART, vriend.getX(), vriend.getY() + 1.8, vriend.getZ(),
                            10, 0.5, 0.4, 0.5, 0);
                    Fx.geluid(sl, vriend.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1, 1.5f);
                } else {
                    // The crit is taken only when a mob is hit; healing a player leaves the stored
                    // crit in place.
                    boolean krit = Basisaanval.neemSaltoKrit(p);
                    // 2.4 times weapon damage, times 1.3 with hartjes: weapon damage 50 gives 120,
                    // or 156.
                    Basisaanval.treffer(p, doel, c.wapenSchade() * 2.4 * (hartjes ? 1.3 : 1), Element.ROZE,
                            Schade.Soort.AFSTAND, krit, "knuffelpijl");
                    sl.sendParticles(Fx.stof(0xFF7AC8, 2.0f), doel.getX(), doel.getY() + 1, doel.getZ(), 16, 0.4, 0.4, 0.4, 0.02);
                }
                // Both branches return false after their effect.
                return false;
            };
            Fx.geluid(sl, p.position(), SoundEvents.ARROW_SHOOT, 1, 1.8f);
            Fx.geluid(sl, p.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.6f);
            return true;
        }
    }

    /** Sterrenschot: een seconde opladen, dan schiet een laser door alles voor je. Met de vallende ster
     *  laadt hij ook de ultieme kracht op. */
    static final class Sterrenschot extends Skill {
        Sterrenschot() {
            // Slot 3, costs no energy, cooldown 900 ticks.
            super("sterrenschot", 3, 0, 45 * 20);
        }

        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // The caster is made sticky for 20 ticks, the same length as the charge-up before the
            // laser.
            Statussen.geef(p, Status.PLAKKERIG, 20, 1, p);
            Fx.geluid(sl, p.position(), SoundEvents.BEACON_POWER_SELECT, 1, 1.6f);
            // Ten charge-effect tasks, at ticks 0, 2, up to 18.
            for (int t = 0; t < 20; t += 2) {
                final int tt = t;
                Later.na(t, () -> {
                    Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(1.2));
                    // The ring shrinks from radius 2.0 at tick 0 to 0.2 at tick 18. Its six points
                    // sit 60 degrees apart and turn 0.6 rad per tick.
                    double r = 2.0 * (1 - tt / 20.0);
                    for (int i = 0; i < 6; i++) {
                        double a = tt * 0.6 + i * Math.PI / 3;
                        sl.sendParticles(ParticleTypes.END_ROD, hand.x + Math.cos(a) * r,
                                hand.y + Math.sin(a) * r * 0.6, hand.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
                    }
                    sl.sendParticles(Fx.stof(0xFFD24A, 1.6f), hand.x, hand.y, hand.z, 3, 0.1, 0.1, 0.1, 0);
                    // A chime every 4 ticks, with pitch rising from 0.6 to 1.56 at tick 16.
                    if (tt % 4 == 0) Fx.geluid(sl, p.position(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6f,
                            0.6f + tt * 0.06f);
                });
            }
            // Fires at tick 20, after the last charge task at tick 18.
            Later.na(20, () -> laser(p, c));
            return true;
        }

        private static void laser(ServerPlayer p, SkillContext c) {
            // Reads the player's current level again, because the player may have changed worlds
            // during the charge-up.
            if (p.isRemoved() || !(p.level() instanceof ServerLevel sl)) return;
            boolean ster = Boom.heeft(p, "j_vallende_ster");
            Vec3 a = p.getEyePosition().add(0, -0.2, 0);
            // The beam runs 40 blocks along the look direction at the moment of firing, not at the
            // moment of casting.
            Vec3 b = a.add(p.getLookAngle().scale(40));
            double tot = 0;
            Set<UUID> al = new HashSet<>();
            // A broad box around the whole segment gathers candidates, and the clip test below
            // keeps only those whose box, grown by 1.3, actually crosses the line.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(a, b).inflate(1.6),
                    x -> x instanceof VadsrijkMob m && !m.geplofd())) {
                // Set.add returns false for a UUID already seen, so no entity is hit twice.
                if (e.getBoundingBox().inflate(1.3).clip(a, b).isPresent() && al.add(e.getUUID())) {
                    // neemSaltoKrit is called once per entity hit, in the order getEntitiesOfClass
                    // returns them.
                    boolean krit = Basisaanval.neemSaltoKrit(p);
                    // 11 times weapon damage, times 1.5 with the falling star: weapon damage 50
                    // gives 550, or 825. A missing element becomes ROZE.
                    tot += Basisaanval.treffer(p, e, c.wapenSchade() * 11 * (ster ? 1.5 : 1),
                            c.element() == Element.GEEN ? Element.ROZE : c.element(), Schade.Soort.AFSTAND, krit,
                            "sterrenschot").schade();
                    sl.sendParticles(ParticleTypes.FIREWORK, e.getX(), e.getY() + 1, e.getZ(), 20, 0.3, 0.5, 0.3, 0.15);
                }
            }
            Fx.lijn(sl, ParticleTypes.END_ROD, a, b, 0.4);
            Fx.lijn(sl, Fx.stof(0xFF7AC8, 2.5f), a, b, 0.3);
            Fx.lijn(sl, Fx.stof(0xFFD24A, 1.5f), a.add(0, 0.15, 0), b.add(0, 0.15, 0), 0.6);
            Fx.geluid(sl, p.position(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 0.8f);
            Fx.geluid(sl, p.position(), SoundEvents.TRIDENT_THUNDER.value(), 0.4f, 1.8f);
            // A small push back and up against the look direction.
            Fx.duw(p, p.getLookAngle().scale(-0.4).add(0, 0.1, 0)); // terugslag
            if (ster) {
                SpelerData d = Spelers.data(p);
                // Adds 25 ult charge, capped at 100, so 90 becomes 100.
                Later.na(0, () -> d.ultLading = Math.min(100, d.ultLading + 25));
            }
        }
    }

    /** Haalt een aantal ticks af van de wachttijd van een vaardigheid. */
    public static void verkort(ServerPlayer p, String skill, int ticks) {
        // Moves the stored ready time earlier; skills with no entry are left alone. For example, a
        // ready time of 1000 with ticks 40 becomes 960.
        SpelerData d = Spelers.data(p);
        Long t = d.klaarOp.get(skill);
        if (t != null) d.klaarOp.put(skill, t - ticks);
    }
}
