/*
 * Defines three zone-5 mobs whose behaviour runs in tick on the server only. Both Mika types work
 * as a small state machine. A pause counter runs down while a valid target exists, and in range
 * the mob stores the target's current position, draws a telegraph circle and starts a countdown.
 * When the countdown ends it strikes that stored spot. The Saboteur does nothing else during its
 * countdown, while the Lontlegger keeps repositioning. The pluismijt adds a chance-based status to
 * its normal attack.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** De buik: Mika Saboteur (gassleutel), Mika Lontlegger (kaasbom) en
 *  de grauwe pluismijt. */
public final class Buik {

    private Buik() {}

    // =========================================================================
    //  Mika Saboteur — gooit gassleutels die een plakkerige wolk laten
    // =========================================================================
    public static class MikaSaboteur extends Z5Wezen {
        /**
         * -1 means idle, and a value of 0 or more is the ticks left before impact. gooiPauze is
         * the delay before the next throw, starting at 80.
         */
        private int gooi = -1;
        private int gooiPauze = 80;
        /**
         * Fixed when the throw starts, so a target can walk out of the marked circle before
         * impact.
         */
        private Vec3 gooiDoel = Vec3.ZERO;

        public MikaSaboteur(EntityType<? extends Monster> t, Level w) { super(t, w); }

        @Override public String naam() { return "mika_saboteur"; }
        @Override public Soort soort() { return Soort.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int l) { return vads5(44, l); }
        @Override protected double basisSchade(int l) { return schade5(9, l); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }

        @Override
        protected void registerGoals() { standaardDoelen(1.05, true); }

        @Override
        public void tick() {
            super.tick();
            // This AI runs server side only and stops while the mob is geplofd, has no AI or is
            // stil.
            if (level().isClientSide() || geplofd() || isNoAi() || stil()) return;
            if (!(level() instanceof ServerLevel sl)) return;

            // While a throw is pending the rest of tick is skipped, so the mob neither picks a new
            // throw nor lets gooiPauze run down.
            if (gooi >= 0) {
                // The post-decrement fires on the tick gooi reads 0 and leaves it at -1. Starting
                // from 20, impact lands 21 ticks after the throw.
                if (gooi-- == 0) {
                    sl.playSound(null, gooiDoel.x, gooiDoel.y, gooiDoel.z,
                            SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6F, 1.6F);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, gooiDoel.x, gooiDoel.y + 0.4, gooiDoel.z,
                            20, 1.2, 0.3, 1.2, 0.02);
                    // The 2.5 radius matches the telegraph circle and the cloud below.
                    klapRond(gooiDoel, 2.5, 1.3, Schade.Soort.AFSTAND, "gassleutel");
                    // The lambda applies PLAKKERIG to whatever the cloud passes it, with this mob
                    // as the source.
                    Effecten.wolk(sl, gooiDoel, 2.5, 100,
                            new DustParticleOptions(0x8C8C98, 1.4F),
                            q -> status(q, Status.PLAKKERIG, 30, 1.0, this));
                }
                return;
            }
            LivingEntity doel = getTarget();
            if (!geldig(doel)) return;
            // gooiPauze only counts down while a valid target exists and no throw is pending. It
            // can go below zero while the target is far, so the throw fires on the first tick the
            // target is within 10.
            if (--gooiPauze <= 0 && distanceTo(doel) < 10) {
                // The next pause is 190 to 239 ticks, and the impact countdown is 20.
                gooiPauze = 190 + getRandom().nextInt(50);
                gooi = 20;
                gooiDoel = doel.position();
                speel("spuug");
                Telegraaf.cirkel(sl, gooiDoel, 2.5, 20, 0xFF2A2A);
            }
        }
    }

    // =========================================================================
    //  Mika Lontlegger — houdt afstand en legt kaasbommen met vertraging
    // =========================================================================
    public static class MikaLontlegger extends Z5Wezen {
        /**
         * Same scheme as the Saboteur: -1 is idle, and otherwise the value counts ticks until the
         * bomb goes off at bomDoel.
         */
        private int bom = -1;
        private int bomPauze = 60;
        private Vec3 bomDoel = Vec3.ZERO;

        public MikaLontlegger(EntityType<? extends Monster> t, Level w) { super(t, w); }

        @Override public String naam() { return "mika_lontlegger"; }
        @Override public Soort soort() { return Soort.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int l) { return vads5(34, l); }
        @Override protected double basisSchade(int l) { return schade5(9, l); }
        /**
         * A larger aggro range than Buik's other mobs, fitting its ranged role.
         */
        @Override public double aggroBereik() { return 13; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }

        @Override
        protected void registerGoals() {
            // No melee attack goal is registered, so approaching and retreating come only from the
            // navigation calls in tick.
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
            goalSelector.addGoal(6, new LookAtPlayerGoal(
                    this, Player.class, 14));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            // setAlertOthers makes mobs of the same type near it also target whoever hurt it.
            targetSelector.addGoal(1,
                    new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil()) return;
            if (!(level() instanceof ServerLevel sl)) return;

            // There is no early return here, so the mob keeps moving and aiming while the bomb
            // burns.
            if (bom >= 0) {
                // A spark appears every 6 ticks, at bom 30, 24, 18, 12, 6 and 0.
                if (bom % 6 == 0) {
                    sl.sendParticles(ParticleTypes.SMALL_FLAME, bomDoel.x, bomDoel.y + 0.4, bomDoel.z,
                            2, 0.05, 0.05, 0.05, 0.01);
                }
                // The bomb goes off on the tick bom reads 0, which is 31 ticks after it was laid.
                if (bom-- == 0) {
                    sl.playSound(null, bomDoel.x, bomDoel.y, bomDoel.z,
                            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 1.4F);
                    sl.sendParticles(ParticleTypes.EXPLOSION, bomDoel.x, bomDoel.y + 0.4, bomDoel.z,
                            2, 0.6, 0.2, 0.6, 0);
                    sl.sendParticles(new DustParticleOptions(0xF2C94A, 1.6F),
                            bomDoel.x, bomDoel.y + 0.4, bomDoel.z, 30, 1.4, 0.4, 1.4, 0);
                    // Only players within 3 of bomDoel are hit. Each gets 0.5 upward added to its
                    // current velocity.
                    for (Player p : spelersRond(bomDoel, 3)) {
                        klap(p, 1.7, Schade.Soort.AFSTAND, "kaasbom");
                        duw(p, p.getDeltaMovement().add(0, 0.5, 0));
                    }
                }
            }
            LivingEntity doel = getTarget();
            if (!geldig(doel)) return;
            lookAt(doel, 30, 30);
            double d = distanceTo(doel);
            // Paths are reissued only every 10 ticks. Below 6 blocks the mob heads 7 blocks along
            // weg, horizontally, at speed 1.3. Above 11 it closes in, and between 6 and 11 it
            // keeps its current path.
            if (d < 6 && tickCount % 10 == 0) {
                // te dichtbij: afstand nemen
                Vec3 weg = richting(doel.position(), position());
                getNavigation().moveTo(getX() + weg.x * 7, getY(), getZ() + weg.z * 7, 1.3);
            } else if (d > 11 && tickCount % 10 == 0) {
                getNavigation().moveTo(doel, 1.0);
            }
            // bom < 0 is checked because this line is reached while a bomb is burning. The target
            // needs line of sight and must be within 14. The next pause is 100 to 129 ticks.
            if (bom < 0 && --bomPauze <= 0 && d < 14 && hasLineOfSight(doel)) {
                bomPauze = 100 + getRandom().nextInt(30);
                bom = 30;
                bomDoel = doel.position();
                speel("spuug");
                Telegraaf.cirkel(sl, bomDoel, 3.0, 30, 0xFF2A2A);
            }
        }
    }

    // =========================================================================
    //  Grauwe pluismijt — snel, 30% kans op GESPOREN bij een aanval
    // =========================================================================
    public static class GrauwePluismijt extends Z5Wezen {
        public GrauwePluismijt(EntityType<? extends Monster> t, Level w) { super(t, w); }

        @Override public String naam() { return "grauwe_pluismijt"; }
        @Override public Soort soort() { return Soort.GRAUW; }
        @Override protected double basisVads(int l) { return vads5(18, l); }
        @Override protected double basisSchade(int l) { return schade5(5, l); }
        @Override public int xp() { return xp5(0.5); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SILVERFISH_HURT; }

        @Override
        protected void registerGoals() { standaardDoelen(1.25, true); }

        @Override
        public void aanval(LivingEntity doel) {
            super.aanval(doel);
            // The status roll happens after the normal attack. Its strength is mobLevel * 0.25
            // with a floor of 1: level 2 gives 1 and level 12 gives 3.0, lasting 50.
            if (getRandom().nextFloat() < 0.30F)
                status(doel, Status.GESPOREN, 50, Math.max(1, mobLevel() * 0.25), this);
        }
    }
}
