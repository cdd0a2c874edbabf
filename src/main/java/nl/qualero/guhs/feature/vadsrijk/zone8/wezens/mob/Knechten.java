/*
 * Defines the four regular zone-8 mobs as nested subclasses of a shared Knecht base on top of
 * Z8Wezen. Each one overrides gevecht, which advances one step of a telegraphed attack per call.
 * While laden is positive it counts down, and the hit lands on the call that brings it to zero;
 * otherwise pauze counts down, and once it expires with the target in range a new wind-up is set
 * and its area is drawn with Z8Vfx. The Piekenier strip and the Plopschutter landing spot are
 * fixed when the wind-up starts, so the hit lands where the warning was drawn even if the target
 * has moved. The Trommelaar also speeds up nearby Knecht instances, which can include any of the
 * four kinds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8Vfx;

/**
 * Knechten: de gewone vijanden van zone 8.
 *
 * <ul>
 *   <li><b>Piekenier</b> — prikt in een lange, smalle strook.
 *   <li><b>Schilddrager</b> — frontaal afgeschermd door zijn schild; stoot terug met een schildstoot.
 *   <li><b>Plopschutter</b> — schiet klodders die schade doen en plakkerig maken, en houdt afstand.
 *   <li><b>Trommelaar</b> — versnelt andere knechten in de buurt met zijn trommel.
 * </ul>
 */
public final class Knechten {

    /**
     * The private constructor means the outer class only groups the nested mob types and cannot be
     * instantiated from outside.
     */
    private Knechten() { }

    /** Gedeelde basis: afloop als knecht en aggro-bereik. */
    public abstract static class Knecht extends Z8Wezen {
        /**
         * The constructor is package-private, so only classes in this package can extend Knecht
         * directly; the four subclasses below pass the entity type and level straight up.
         */
        Knecht(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

        @Override public Afloop afloop() { return Afloop.KNECHT; }

        /** Hoe ver ze je opmerken. */
        @Override public double aggroBereik() { return 11.0; }
    }

    // =========================================================================
    //  Piekenier
    // =========================================================================

    public static class Piekenier extends Knecht {
        /**
         * These hold the start and end of the strip chosen by mik. prik reads them when the
         * wind-up expires, so the strip stays where it was drawn.
         */
        private Vec3 van = Vec3.ZERO;
        private Vec3 tot = Vec3.ZERO;
        /**
         * These count finished thrusts. geprikt rises once per thrust that hit at least one
         * player, and gemist once per thrust that hit nobody, however many players were struck.
         */
        public int geprikt;
        public int gemist;

        public Piekenier(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

        @Override public String naam() { return "piekenier"; }
        @Override protected double hpBasis() { return 30.0; }
        @Override protected double klapBasis() { return 6.2; }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // laden is only decremented while it is positive, so the thrust fires once, on the
            // call that brings it to zero. While it is still counting down, the else branch fails
            // on laden <= 0. pauze only ticks between attacks while a target is present.
            if (laden > 0 && --laden == 0) {
                prik(sl);
            } else if (laden <= 0 && d != null && --pauze <= 0 && distanceTo(d) < 6.0F) {
                // This sets a cooldown of 100 to 129 calls before the next thrust can be aimed;
                // mik then sets the 18-call wind-up.
                pauze = 100 + getRandom().nextInt(30);
                mik(sl, d);
            }
        }

        /** Zet een prik klaar: een strook van 6 blokken richting het doel, iets opzij verschoven. */
        public void mik(ServerLevel sl, LivingEntity d) {
            laden = 18;
            draaiNaar(d);
            // This is the horizontal direction to the target. If the target stands within 0.1
            // blocks horizontally (squared length under 0.01), the mob's own facing from voor() is
            // used instead of normalising a near-zero vector.
            Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? voor() : r.normalize();
            // This is perpendicular to r in the horizontal plane, 1.5 long, on a random side.
            // Example: r = (1,0,0) on the positive side gives opzij = (0,0,1.5). Then van sits
            // 1.05 blocks to the side and tot = van + (6,0,0.45), so the strip drifts slightly
            // further outward along its length.
            Vec3 opzij = new Vec3(-r.z, 0, r.x).scale(getRandom().nextBoolean() ? 1.5 : -1.5);
            van = position().add(opzij.scale(0.7));
            tot = van.add(r.scale(6.0)).add(opzij.scale(0.3));
            Z8Vfx.lijn(sl, van, tot, 1.1, 18, 0xff2a2a);
        }

        private void prik(ServerLevel sl) {
            speel("uithaal");
            // inStrook gets the same points and the same 1.1 width as the telegraph line. Its list
            // drives both the damage loop and which counter rises.
            List<Player> raak = inStrook(van, tot, 1.1);
            for (Player p : raak) {
                klap(p, 1.3, Schade.Soort.MELEE, "piek");
                duw(p, 0.5, 0.2);
            }
            if (raak.isEmpty()) {
                gemist++;
                zeg(sl, "mis");
            } else {
                geprikt++;
            }
            sl.playSound(null, blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                    SoundSource.HOSTILE, 0.9f, 0.8f);
        }
    }

    // =========================================================================
    //  Schilddrager
    // =========================================================================

    public static class Schilddrager extends Knecht {
        /** Minimale overeenkomst met de kijkrichting waarboven een klap op het schild valt. */
        public static final double SCHILD = 0.35;

        /**
         * This is the game time of the last shout. Because it starts at 0, the first block after
         * game time 30 is announced.
         */
        private long laatstGezegd;

        public Schilddrager(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

        @Override public String naam() { return "schilddrager"; }
        @Override protected double hpBasis() { return 34.0; }
        @Override protected double klapBasis() { return 5.6; }

        /**
         * De schild-check: komt de klap van {@code bron} van voren?  Niet als hij geplofd
         * of verdoofd is.
         */
        public boolean achterSchild(LivingEntity bron) {
            if (geplofd() || Statussen.heeft(this, Status.VERDOOFD)) return false;
            Vec3 w = bron.position().subtract(position()).multiply(1, 0, 1);
            double a = Math.toRadians(yBodyRot);
            // This is the unit facing vector from the body yaw, using Minecraft's convention that
            // yaw 0 faces positive Z.
            Vec3 voorRicht = new Vec3(-Math.sin(a), 0, Math.cos(a));
            // A dot product above 0.35 means the attacker is within roughly 69.5 degrees of the
            // facing on either side. Example: an attacker straight ahead gives 1 and is blocked,
            // while one directly to the side gives 0 and is not. A source within 0.2 blocks
            // horizontally (squared length 0.04) is never blocked.
            return w.lengthSqr() > 0.04 && w.normalize().dot(voorRicht) > SCHILD;
        }

        /** Zegt hoogstens eens per 30 ticks "schild" en speelt dan het blokgeluid. */
        public void geblokt(ServerLevel sl) {
            // The difference must be strictly more than 30, so shouts and block sounds are at
            // least 31 ticks apart.
            if (sl.getGameTime() - laatstGezegd > 30) {
                laatstGezegd = sl.getGameTime();
                zeg(sl, "schild");
                sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
                        SoundSource.HOSTILE, 0.8f, 1.1f);
            }
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // This uses the same countdown pattern as the Piekenier: the shield bash fires once,
            // when laden reaches zero.
            if (laden > 0 && --laden == 0) {
                speel("ram");
                // De schildstoot: kegel op korte afstand, duwt je terug.
                for (Player p : inKegel(3.6, 0.45)) {
                    klap(p, 1.1, Schade.Soort.MELEE, "schildstoot");
                    duw(p, 1.0, 0.3);
                }
                sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
                        SoundSource.HOSTILE, 1.2f, 0.6f);
            } else if (laden <= 0 && d != null && --pauze <= 0 && distanceTo(d) < 3.6) {
                pauze = 110 + getRandom().nextInt(30);
                laden = 18;
                draaiNaar(d);
                Z8Vfx.kegel(sl, position(), voor(), 3.6, 80.0, 18, 0xff2a2a);
            }
        }
    }

    // =========================================================================
    //  Plopschutter
    // =========================================================================

    public static class Plopschutter extends Knecht {
        /**
         * This is the landing spot chosen when a blob is aimed. The splash hits players around
         * this point, not around the target's current position.
         */
        private Vec3 plek = Vec3.ZERO;
        /**
         * This counts down between movement decisions. It keeps decreasing during a wind-up, so
         * movement can resume on the first call where laden is zero.
         */
        private int stap;

        public Plopschutter(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

        @Override public String naam() { return "plopschutter"; }
        @Override protected double hpBasis() { return 26.0; }
        @Override protected double klapBasis() { return 5.6; }
        @Override public double aggroBereik() { return 14.0; }

        @Override
        protected void doelen() {
            // Only floating and the goals from rustDoelen are registered; approaching and
            // retreating come from the stepping code in gevecht.
            goalSelector.addGoal(0, new FloatGoal(this));
            rustDoelen();
        }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // The splash resolves before the null and stun check below, so a blob that was already
            // aimed still lands if the target is lost or the mob is stunned.
            if (laden > 0 && --laden == 0) {
                speel("spuug");
                Z8Vfx.golf(sl, plek, 1.9, 0xff2a2a);
                for (Player p : spelersRond(plek, 1.9)) {
                    klap(p, 1.15, Schade.Soort.AFSTAND, "plop");
                    Statussen.geef(p, Status.PLAKKERIG, 30, 1.0, this);
                }
                zeg(sl, "plop");
                sl.playSound(null, plek.x, plek.y, plek.z, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                        SoundSource.HOSTILE, 2.0f, 0.6f);
                sl.playSound(null, blockPosition(), SoundEvents.SLIME_SQUISH,
                        SoundSource.HOSTILE, 0.8f, 1.4f);
            }
            if (d == null || Statussen.heeft(this, Status.VERDOOFD)) return;
            double af = distanceTo(d);
            // Mikt een klodder op de voeten van het doel.
            if (laden <= 0 && --pauze <= 0 && af < 14.0 && hasLineOfSight(d)) {
                pauze = 64 + getRandom().nextInt(24);
                laden = 20;
                plek = voetVan(d);
                draaiNaar(d);
                Z8Vfx.cirkel(sl, plek, 1.9, 20, 0xff2a2a);
                sl.playSound(null, blockPosition(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                        SoundSource.HOSTILE, 1.0f, 1.0f);
            }
            // Afstand houden: loopt naar je toe als je ver bent, deinst terug als je dichtbij bent, blijft anders staan.
            if (--stap <= 0 && laden <= 0) {
                stap = 12;
                getLookControl().setLookAt(d);
                if (af > 10.0) {
                    getNavigation().moveTo(d, 1.0);
                } else if (af < 5.5) {
                    // This is the horizontal direction away from the target. It falls back to the
                    // facing when both stand at almost the same spot.
                    Vec3 weg = position().subtract(d.position()).multiply(1, 0, 1);
                    weg = weg.lengthSqr() < 0.01 ? voor() : weg.normalize();
                    getNavigation().moveTo(getX() + weg.x * 5.0, getY(), getZ() + weg.z * 5.0, 1.05);
                } else {
                    getNavigation().stop();
                }
            }
        }
    }

    // =========================================================================
    //  Trommelaar
    // =========================================================================

    public static class Trommelaar extends Knecht {
        /** Bereik waarbinnen de trommel andere knechten versnelt. */
        public static final double BEREIK = 12.0;
        /**
         * This is the beat countdown. trommel runs every 20 calls that get past the target and
         * stun check, so drumming stops while stunned or without a target.
         */
        private int maat;
        /**
         * This is a running total of allies sped up, counting one per ally per beat.
         */
        public int versneld;

        public Trommelaar(EntityType<? extends Monster> type, Level lvl) { super(type, lvl); }

        @Override public String naam() { return "trommelaar"; }
        @Override protected double hpBasis() { return 32.0; }
        @Override protected double klapBasis() { return 5.4; }
        @Override protected double xpGewicht() { return 1.15; }

        @Override
        protected void gevecht(ServerLevel sl, @Nullable LivingEntity d) {
            // Like the Plopschutter splash, the drum attack lands before the target check. It hits
            // players within 3.4 blocks of where the mob stands at that moment.
            if (laden > 0 && --laden == 0) {
                for (Player p : spelersRond(position(), 3.4)) {
                    klap(p, 1.2, Schade.Soort.MELEE, "roffel");
                    duw(p, 0.6, 0.3);
                }
                Z8Vfx.golf(sl, position().add(0, 0.2, 0), 3.4, 0xff2a2a);
                sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                        SoundSource.HOSTILE, 1.6f, 0.5f);
            }
            if (d == null || Statussen.heeft(this, Status.VERDOOFD)) return;
            if (laden <= 0 && --pauze <= 0 && distanceTo(d) < 3.4) {
                // The cooldown is 130 to 159 calls and the wind-up is 20. A wind-up only starts
                // when the target is within the same 3.4 blocks the attack covers.
                pauze = 130 + getRandom().nextInt(30);
                laden = 20;
                speel("speciaal");
                Z8Vfx.cirkel(sl, position(), 3.4, 20, 0xff2a2a);
            }
            if (--maat <= 0) {
                maat = 20;
                trommel(sl);
            }
        }

        /** De roffel: andere knechten binnen bereik krijgen kort Speed II. */
        public void trommel(ServerLevel sl) {
            // inflate(BEREIK) grows the bounding box by 12 on every axis, so the area is a box,
            // not a sphere, and also reaches 12 blocks up and down. The filter drops the drummer
            // itself and any knecht that has geplofd; other Trommelaars are included.
            for (Knecht k : sl.getEntitiesOfClass(Knecht.class,
                    getBoundingBox().inflate(BEREIK), k -> k != this && !k.geplofd())) {
                // Amplifier 1 is Speed II, lasting 50 ticks. The two false flags make it
                // non-ambient and hide its potion particles, so the note particle sent next marks
                // each sped-up ally instead.
                k.addEffect(new MobEffectInstance(MobEffects.SPEED, 50, 1, false, false));
                sl.sendParticles(ParticleTypes.NOTE,
                        k.getX(), k.getY() + k.getBbHeight() + 0.3, k.getZ(),
                        1, 0.2, 0.1, 0.2, 0.0);
                versneld++;
            }
            Z8Vfx.noten(sl, position().add(0.0, getBbHeight(), 0.0), 2);
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_SNARE.value(),
                    SoundSource.HOSTILE, 0.7f, 0.9f);
        }
    }
}
