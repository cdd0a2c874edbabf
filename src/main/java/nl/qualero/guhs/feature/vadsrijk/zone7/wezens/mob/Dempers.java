/*
 * Defines four silencer mobs on the Demper base, which fixes their afloop to DEMPER, sets a
 * 10-block aggro range and supplies the same pauze and laden counters. Each server tick, a mob
 * with a valid target, an expired pauze and the target in range records a spot or turns toward the
 * target, draws a warning shape and sets laden. When laden reaches zero, the blow hits the players
 * that spelersRond finds, and most variants also apply a status through Statussen. The toeteraar
 * adds a retreat hop on its own timer, and the rookguh adds a single jump behind its target at
 * half health.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/**
 * De dempers (4).
 *
 * <ul>
 *   <li><b>Demper</b> (basis): kegelstoot voor zich — DUIZELIG.</li>
 *   <li><b>Toeteraar</b> (AFSTAND): laat een stiltegolf op je plek los; iedereen erin krijgt PLAKKERIG.</li>
 *   <li><b>Rookguh</b> (AREA): onder de helft vitaliteit springt hij eenmalig achter zijn doel;
 *       gooit roetbommen (DARKNESS).</li>
 *   <li><b>Posterplakker</b> (MELEE): plakt een poster — PLAKKERIG.</li>
 * </ul>
 */
public final class Dempers {

    /** Demp-straal. */
    public static final double DEMP_STRAAL = 7.0;

    private Dempers() {}

    /**
     * pauze is the number of ticks until the next wind-up and starts at 70. laden is the telegraph
     * countdown, with -1 meaning idle. Subclasses reset both when an attack begins.
     */
    abstract static class Demper extends Z7Wezen {
        protected int pauze = 70;
        protected int laden = -1;

        Demper(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public Afloop afloop() {
            return Afloop.DEMPER;
        }

        @Override
        public double aggroBereik() {
            return 10.0;
        }
    }

    // ---------- Demper (basis, melee) ----------

    /** DEMPER — kegelstoot voor zich. MELEE / DUIZELIG. */
    public static class DemperGewoon extends Demper {
        public DemperGewoon(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "demper";
        }

        @Override
        protected double hpBasis() {
            return 30.0;
        }

        @Override
        protected double klapBasis() {
            return 6.2;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0) {
                if (--laden == 0) {
                    speel("klap");
                    Vec3 v = voor();
                    for (Player p : spelersRond(position(), 3.8)) {
                        Vec3 r = p.position().subtract(position()).multiply(1, 0, 1);
                        // A player within 3.8 is hit if they stand within about 0.71 blocks
                        // horizontally or if their horizontal direction has a dot product above
                        // 0.5 with voor(). Each player hit also receives DUIZELIG with 20 and 1.0
                        // as passed.
                        if (r.lengthSqr() < 0.5 || r.normalize().dot(v) > 0.5) {
                            klap(p, 1.2, Schade.Soort.MELEE, "dempslag");
                            Statussen.geef(p, Status.DUIZELIG, 20, 1.0, this);
                        }
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 1.2f, 0.6f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 4.0f) {
                // The cooldown is 120 to 149 ticks, and the mob turns to the target first so that
                // the cone and voor() aim at it.
                pauze = 120 + getRandom().nextInt(30);
                laden = 16;
                lookAt(d, 360, 30);
                setYBodyRot(getYRot());
                Z7Vfx.kegel(sl, position(), voor(), 3.8, 70, 16, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    // ---------- Toeteraar ----------

    /** TOETERAAR — laat een stiltegolf op je plek los (PLAKKERIG) en springt weg als je te dichtbij komt. AFSTAND. */
    public static class Toeteraar extends Demper {
        public Toeteraar(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "demper_toeteraar";
        }

        @Override
        protected double hpBasis() {
            return 26.0;
        }

        @Override
        protected double klapBasis() {
            return 5.6;
        }

        @Override
        public double aggroBereik() {
            return 13.0;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0) {
                if (--laden == 0) {
                    speel("spuug");
                    // The wave is centred on the spot captured at wind-up, not on where the target
                    // is now. Everyone within 2.4 also gets PLAKKERIG with 40, and no sound plays
                    // on the hit.
                    Z7Vfx.golf(sl, plek, 2.4, 0xA040FF);
                    for (Player p : spelersRond(plek, 2.4)) {
                        klap(p, 1.0, Schade.Soort.AFSTAND, "stiltegolf");
                        Statussen.geef(p, Status.PLAKKERIG, 40, 1.0, this);
                    }
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 11) {
                pauze = 100 + getRandom().nextInt(30);
                laden = 18;
                plek = voetVan(d);
                Z7Vfx.cirkel(sl, plek, 2.4, 18, 0xA040FF);
                sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.HOSTILE, 1f, 0.5f);
            }
            // te dichtbij: spring achteruit weg
            if (geldig(d) && --stapT <= 0 && distanceTo(d) < 3.5 && onGround()) {
                // stapT starts at 0 and counts down on every tick with a valid target, whatever
                // the distance. The first hop can therefore come at once, later hops come at most
                // every 70 ticks, and a hop can happen in the middle of a wind-up.
                stapT = 70;
                Vec3 weg = position().subtract(d.position()).multiply(1, 0, 1);
                // The mob jumps away from the target with horizontal speed 0.7 and 0.35 up. If
                // both stand on the same spot, it hops backward from its own facing instead.
                weg = weg.lengthSqr() < 0.01 ? voor().scale(-1) : weg.normalize();
                setDeltaMovement(weg.x * 0.7, 0.35, weg.z * 0.7);
            }
        }

        /**
         * plek is the wave centre, set in the wind-up branch before laden becomes positive.
         */
        private Vec3 plek;
        private int stapT;
    }

    // ---------- Rookguh ----------

    /** ROOKGUH — springt eenmalig achter je zodra z'n vitaliteit onder de helft zakt; gooit roetbommen. */
    public static class Rookguh extends Demper {
        public Rookguh(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "demper_rookguh";
        }

        @Override
        protected double hpBasis() {
            return 28.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        private Vec3 plek;
        /**
         * verstopt is set once the escape jump has been used and nothing clears it, so each
         * instance jumps at most once.
         */
        private boolean verstopt;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // eenmalig: onder de helft vitaliteit achter het doel verschijnen
            if (!verstopt && geldig(d) && vads() < maxVads() * 0.5) {
                verstopt = true;
                // wolk op, en duik achter de speler
                Z7Vfx.roet(sl, position().add(0, 1, 0), 1.2);
                // The new spot is 2.2 blocks behind the target, opposite its horizontal look
                // direction, with its height taken from grond(). A target facing north therefore
                // puts the rookguh 2.2 blocks south of it.
                Vec3 achter = d.position().subtract(d.getLookAngle().multiply(1, 0, 1).normalize().scale(2.2));
                setPos(achter.x, grond(achter), achter.z);
                Z7Vfx.roet(sl, position().add(0, 1, 0), 1.0);
                sl.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.8f, 1.6f);
                Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.4, getZ(),
                        Component.translatable("vadsrijk.z7wezens.rookguh.achter"), 0.8f);
            }
            if (laden > 0) {
                if (--laden == 0) {
                    speel("spuug");
                    Z7Vfx.roet(sl, plek.add(0, 0.5, 0), 1.6);
                    // The bomb hits everyone within 2.5 of the spot that was captured at wind-up.
                    for (Player p : spelersRond(plek, 2.5)) {
                        klap(p, 1.0, Schade.Soort.AFSTAND, "roetbom");
                        // The darkness lasts 30 ticks at amplifier 0, with the ambient and visible
                        // flags both off.
                        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false));
                    }
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 10) {
                pauze = 120 + getRandom().nextInt(30);
                laden = 20;
                plek = voetVan(d);
                Z7Vfx.cirkel(sl, plek, 2.5, 20, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    // ---------- Posterplakker ----------

    /** POSTERPLAKKER — plakt een poster op je plek: PLAKKERIG. */
    public static class Posterplakker extends Demper {
        public Posterplakker(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "demper_posterplakker";
        }

        @Override
        protected double hpBasis() {
            return 32.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        private Vec3 plek;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0) {
                if (--laden == 0) {
                    speel("uithaal");
                    // This is the smallest hit area of the four: radius 1.8 around the spot
                    // captured at wind-up. Each player hit gets PLAKKERIG with 50, and their own
                    // floating text appears 2.3 above their feet.
                    for (Player p : spelersRond(plek, 1.8)) {
                        klap(p, 1.1, Schade.Soort.MELEE, "poster");
                        Statussen.geef(p, Status.PLAKKERIG, 50, 1.0, this);
                        // tekst boven het hoofd van de geraakte speler
                        Getallen.tekst(sl, p.getX(), p.getY() + 2.3, p.getZ(),
                                Component.translatable("vadsrijk.z7wezens.poster.geplakt"), 0.8f);
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.SLIME_BLOCK_PLACE, SoundSource.HOSTILE, 1f, 1.2f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 5) {
                // The cooldown is a longer 140 to 169 ticks, and the target must be under 5 blocks
                // away.
                pauze = 140 + getRandom().nextInt(30);
                laden = 16;
                plek = voetVan(d);
                Z7Vfx.cirkel(sl, plek, 1.8, 16, 0xFF2A2A);
                mopper(sl);
            }
        }
    }
}
