/*
 * Holds the coast creatures, each a hostile mob that extends Z4Wezen and runs its behaviour in a
 * server-only tick(). Most attacks follow the same cycle: a pause counter runs down while a valid
 * target is near, then a laden counter shows a warning shape (line or circle) for as many ticks as
 * it lasts, and the attack fires on the tick it reaches zero. Flying types steer through stuur(),
 * which returns a point to fly to, their own position to hold still, or null for no target. The
 * posture constants are passed to zetHouding(), and each type's houdingAnim() turns only its own
 * constant into an animation name. Bromvlieger.inStrook is the strip hit test that Vliegerknecht
 * also uses.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4Vfx;

/** Wezens van de kust. */
public final class Kust {
    /**
     * Posture ids for zetHouding() and houding(); each value is used by one creature only, and
     * every reset in this class goes back to posture 0.
     */
    public static final int SCHILD = 1;
    public static final int LAND = 2;
    public static final int SCHELP = 3;
    public static final int GLIJ = 4;
    public static final int MIST = 5;

    /**
     * Only a holder for constants and nested types, so it is never instantiated.
     */
    private Kust() {
    }

    /** Zet af en toe z'n schild op tegen klappen van voren. */
    public static class Mopperkrab extends Z4Wezen {
        public Mopperkrab(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "mopperkrab"; }
        @Override protected double hpBasis() { return 34; }
        @Override protected double klapBasis() { return 6; }
        @Override public double aggroBereik() { return 8; }

        /**
         * schildPauze counts down only on ticks with a target, so the first shield comes 80 such
         * ticks after aggro; schildOver is how many ticks the raised shield has left.
         */
        private int schildPauze = 80;
        private int schildOver;

        /**
         * Only SCHILD has its own animation; any other posture returns null.
         */
        @Override
        protected String houdingAnim(int h) { return h == SCHILD ? "schild" : null; }

        /** Staat de bron vóór hem terwijl het schild op is? */
        public boolean schildVoor(@Nullable LivingEntity bron) {
            // With the shield down or no source, nothing counts as blocked.
            if (houding() != SCHILD || bron == null) return false;
            // Horizontal offset only: y is zeroed, so a source above or below still counts by
            // compass direction.
            Vec3 d = bron.position().subtract(position()).multiply(1, 0, 1);
            // A source within 0.1 block horizontally (squared length 0.01) gives no usable
            // direction and is treated as not in front.
            if (d.lengthSqr() <= 0.01) return false;
            // The unit offset must have a dot product above 0.2 with voor(); if voor() is a unit
            // vector, that is an angle under about 78 degrees.
            return d.normalize().dot(voor()) > 0.2;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd()) return;
            if (!(level() instanceof ServerLevel sl)) return;
            // Runs before the target check so the shield still drops when the target is lost; the
            // > 0 guard keeps an idle counter at 0 instead of resetting the posture on every tick.
            if (schildOver > 0 && --schildOver == 0) zetHouding(0);

            LivingEntity doel = getTarget();
            if (doel == null) return;
            // The next shield comes after 110 to 149 ticks (nextInt(40) gives 0–39), and each
            // shield stays up for 30 of them.
            if (--schildPauze <= 0) {
                schildPauze = 110 + getRandom().nextInt(40);
                schildOver = 30;
                zetHouding(SCHILD);
                sl.playSound(null, blockPosition(), SoundEvents.ARMADILLO_SCUTE_DROP,
                        SoundSource.HOSTILE, 1f, 1.4f);
                mopper(sl);
            }
        }
    }

    /** Duikvogel: cirkelt boven je en duikt met tussenpozen op je neer. */
    public static class Mokmeeuw extends Z4Wezen {
        public Mokmeeuw(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "mokmeeuw"; }
        /**
         * Counts as flying and ignores gravity only while not sitting (zitT is 0), and once
         * geplofd() is true gravity applies again.
         */
        @Override public boolean vliegt() { return zitT <= 0; }
        @Override public boolean isNoGravity() { return !geplofd() && zitT <= 0; }
        @Override protected double hpBasis() { return 26; }
        @Override protected double klapBasis() { return 6; }
        @Override public double aggroBereik() { return 12; }
        @Override protected String loopAnim() { return "vlieg"; }
        @Override protected double vliegHoogte() { return 5; }

        /**
         * duikPauze counts down between dives, laden is the charge (-1 or 0 means idle), duikT
         * runs 0 to 10 during a dive and is -1 otherwise, and zitT is the number of ticks left
         * sitting.
         */
        private int duikPauze = 70;
        private int laden = -1;
        private int duikT = -1;
        private int zitT;
        /**
         * Set when a dive starts and only read while duikT is 0 or more, so they may be null
         * before the first dive.
         */
        private Vec3 duikVan, duikNaar;

        @Override
        protected String houdingAnim(int h) { return h == LAND ? "zit" : null; }

        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // Returning its own position during a dive or sit stops the steering from fighting the
            // setPos movement in tick().
            if (duikT >= 0 || zitT > 0) return position(); // vast tijdens duik of zit
            if (doel == null) return null;
            // Cirkelt met straal 5 op 5 blokken boven het doel.
            double a = tickCount * 0.06 + getId();
            // The angle grows 0.06 radians per tick, so one circle takes about 105 ticks (2π /
            // 0.06); adding getId() gives each gull its own phase so several don't overlap.
            return doel.position().add(Math.cos(a) * 5, 5, Math.sin(a) * 5);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd()) return;
            if (!(level() instanceof ServerLevel sl)) return;
            // While sitting nothing else runs; on the last sitting tick it drops the land posture
            // and gets 0.5 upward velocity so it takes off again.
            if (zitT > 0) { if (--zitT == 0) { zetHouding(0); setDeltaMovement(0, 0.5, 0); } return; }

            // The dive moves by setPos along a straight line from duikVan to duikNaar over 10
            // ticks: at duikT 5, f is 0.5 and the gull is halfway down.
            if (duikT >= 0) {
                duikT++;
                double f = Math.min(1, duikT / 10.0);
                Vec3 v = duikVan.lerp(duikNaar, f);
                setPos(v.x, v.y, v.z);
                // Clearing velocity keeps physics from adding drift on top of the placed position.
                setDeltaMovement(Vec3.ZERO);
                // Every player within 1.4 of the current point is hit on the same tick; setting
                // duikT to 10 ends the dive after the loop rather than stopping it, so a second
                // player in range is still hit.
                for (Player p : spelersRond(v, 1.4)) {
                    klap(p, 1.3, Schade.Soort.MELEE, "meeuwenduik");
                    sl.playSound(null, blockPosition(), SoundEvents.PARROT_IMITATE_BLAZE,
                            SoundSource.HOSTILE, 0.8f, 1.6f);
                    duikT = 10;
                }
                // Reached either after 10 ticks or at once on a hit; the gull then sits in the
                // LAND posture for 40 ticks and makes a splash at its position.
                if (duikT >= 10) {
                    duikT = -1;
                    zitT = 40;
                    zetHouding(LAND);
                    Z4Vfx.plons(sl, position(), 0.6);
                }
                return;
            }

            LivingEntity doel = getTarget();
            // When the 18-tick charge runs out, the dive aims at the ground under the target's
            // position at that moment, not where the warning line was drawn; if the target is no
            // longer valid the dive is simply skipped.
            if (laden > 0 && --laden == 0) {
                if (geldig(doel)) {
                    duikVan = position();
                    duikNaar = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                    duikT = 0;
                    speel("aanval");
                }
            } else if (laden <= 0 && geldig(doel) && --duikPauze <= 0
                    && distanceTo(doel) < 14) {
                // Next dive after 120 to 159 ticks; the charge lasts 18 ticks, the same count
                // passed to the warning line.
                duikPauze = 120 + getRandom().nextInt(40);
                laden = 18;
                // The warning line runs at ground height from below the gull to 1.5 blocks past
                // the target: with the target 4 blocks away horizontally the line is 5.5 blocks
                // long.
                Vec3 g = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                Vec3 o = new Vec3(getX(), g.y, getZ());
                Z4Vfx.lijn(sl, o, g.add(g.subtract(o).normalize().scale(1.5)), 1.6, 18, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.PARROT_AMBIENT,
                        SoundSource.HOSTILE, 1f, 0.7f);
            }
        }
    }

    /** Zweeft naar je toe en laadt een stroomprik die plakkerig maakt. */
    public static class Lampionkwal extends Z4Wezen {
        public Lampionkwal(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "lampionkwal"; }
        @Override public boolean vliegt() { return true; }
        @Override protected double hpBasis() { return 30; }
        @Override protected double klapBasis() { return 5.5; }
        @Override public double aggroBereik() { return 9; }
        @Override protected String loopAnim() { return "zweef"; }
        @Override protected double vliegHoogte() { return 1.4; }
        @Override protected double vliegSnelheid() { return 0.08; }

        /**
         * prikPauze counts down between stings; laden is the sting charge, idle at -1 or 0.
         */
        private int prikPauze = 60;
        private int laden = -1;

        @Override
        protected net.minecraft.world.phys.Vec3 stuur(ServerLevel sl,
                                                      @Nullable LivingEntity doel) {
            // While charging it holds still, even without a target; with no target and no charge
            // it returns null.
            if (doel == null || laden > 0) return laden > 0 ? position() : null;
            Vec3 naar = doel.position().subtract(position()).multiply(1, 0, 1);
            // Within 2.2 blocks horizontally it stops; comparing squared lengths avoids a square
            // root.
            if (naar.lengthSqr() < 2.2 * 2.2) return position();
            // Otherwise it heads for a point 1.2 above the target's feet.
            return doel.position().add(0, 1.2, 0);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            // Lampion gloeit
            if (tickCount % 10 == 0)
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xB0A8B8, 0.9f),
                        getX(), getY() + 0.3, getZ(), 2, 0.3, 0.2, 0.3, 0);

            LivingEntity doel = getTarget();
            // The ground point under the jelly is worked out every tick but only used for the
            // warning circle.
            Vec3 g = new Vec3(getX(), grondOfWater(position()), getZ());
            // On the tick the charge runs out, every player within 3.2 of a point half a block
            // below the jelly is hit and gets PLAKKERIG with 40 and 1; the warning circle has
            // radius 3, slightly less than the hit radius.
            if (laden > 0 && --laden == 0) {
                // Kwallenprik: stroomstoot rond de kwal.
                speel("speciaal");
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        getX(), getY(), getZ(), 30, 1.6, 0.6, 1.6, 0.1);
                for (Player p : spelersRond(new Vec3(getX(), getY() - 0.5, getZ()), 3.2)) {
                    klap(p, 1.2, Schade.Soort.MAGIE, "kwallenprik");
                    nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(p,
                            nl.qualero.guhs.feature.vadsrijk.kern.Status.PLAKKERIG, 40, 1, this);
                }
            } else if (laden <= 0 && geldig(doel) && --prikPauze <= 0 && distanceTo(doel) < 5) {
                prikPauze = 140 + getRandom().nextInt(40);
                laden = 20;
                Z4Vfx.cirkel(sl, g, 3, 20, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 1f, 2f);
            }
        }
    }

    /** Cirkelt rond je en blaast spelers met een windstoot weg. */
    public static class Bromvlieger extends Z4Wezen {
        public Bromvlieger(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "bromvlieger"; }
        @Override public boolean vliegt() { return true; }
        @Override public nl.qualero.guhs.feature.vadsrijk.kern.Element standaardElement() {
            return nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR;
        }
        @Override protected double hpBasis() { return 28; }
        @Override protected double klapBasis() { return 6; }
        @Override public double aggroBereik() { return 13; }
        @Override protected String loopAnim() { return "vlieg"; }
        @Override protected double vliegHoogte() { return 4.5; }

        /**
         * windPauze and zwiepPauze are separate countdowns, so the tail swipe can happen in the
         * same tick as a wind blast; windNaar is the end of the blast strip, fixed when the charge
         * starts.
         */
        private int windPauze = 60;
        private int laden = -1;
        private int zwiepPauze = 40;
        private net.minecraft.world.phys.Vec3 windNaar;

        @Override
        protected net.minecraft.world.phys.Vec3 stuur(ServerLevel sl,
                                                      @Nullable LivingEntity doel) {
            if (doel == null) return null;
            // While charging the gust it holds still, so the strip starts where it was drawn.
            if (laden > 0) return position();
            // Wisselt elke 80 ticks tussen laag en hoog rondcirkelen.
            boolean laag = (tickCount / 80) % 2 == 1;
            double a = tickCount * 0.05 + getId();
            // Radius 4 at 0.05 radians per tick (about 126 ticks per circle); (tickCount / 80) % 2
            // is 1 for ticks 80–159, 240–319 and so on, which gives height 1.4, and 0 otherwise,
            // which gives 4.5.
            return doel.position().add(Math.cos(a) * 4, laag ? 1.4 : 4.5, Math.sin(a) * 4);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            if (laden > 0 && --laden == 0) {
                // The strip starts on the ground below its current position and ends at the
                // windNaar stored at charge start.
                Vec3 van = new Vec3(getX(), grond(position()), getZ());
                Z4Vfx.wind(sl, van, windNaar);
                sl.playSound(null, blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                        SoundSource.HOSTILE, 1f, 1.2f);
                speel("speciaal");
                // Flat unit direction of the blast, used as the push direction.
                Vec3 r = windNaar.subtract(van).multiply(1, 0, 1).normalize();
                // Schop spelers in de windstrook weg.
                for (Player p : level().getEntitiesOfClass(Player.class,
                        getBoundingBox().inflate(12, 8, 12), Z4Wezen::geldig)) {
                    if (inStrook(p.position(), van, windNaar, 3)) {
                        klap(p, 0.6, Schade.Soort.MAGIE, "windstoot");
                        // Pushes 1.1 along the strip and 0.35 up; setting hurtMarked makes the
                        // server send the new velocity to the player's client.
                        p.push(r.x * 1.1, 0.35, r.z * 1.1);
                        p.hurtMarked = true;
                    }
                }
            } else if (laden <= 0 && geldig(doel) && --windPauze <= 0 && distanceTo(doel) < 14) {
                windPauze = 130 + getRandom().nextInt(30);
                laden = 18;
                Vec3 van = new Vec3(getX(), grond(position()), getZ());
                Vec3 r = doel.position().subtract(van).multiply(1, 0, 1);
                // The strip reaches at least 6 blocks, otherwise 4 past the target: target 3
                // blocks away gives 6, target 10 away gives 14. With the target straight below,
                // normalize() gives a zero vector, windNaar equals van, and inStrook rejects that
                // zero-length strip.
                windNaar = van.add(r.normalize().scale(Math.max(6, r.length() + 4)));
                Z4Vfx.lijn(sl, van, windNaar, 3, 18, 0xA040FF);
            }
            // Staartzwiep als hij laag vliegt en het doel dichtbij is.
            if (geldig(doel) && --zwiepPauze <= 0 && getY() - grond(position()) < 2.6
                    && distanceTo(doel) < 2.8) {
                zwiepPauze = 30;
                speel("aanval");
                klapRond(position(), 2.6, 1, Schade.Soort.MELEE, "staartzwiep");
            }
        }

        /** Ligt punt p in de strook van a naar b met breedte br? */
        static boolean inStrook(Vec3 p, Vec3 a, Vec3 b, double br) {
            // The test works on the flat plane: both vectors have y zeroed, so height is ignored.
            Vec3 ab = b.subtract(a).multiply(1, 0, 1);
            Vec3 ap = p.subtract(a).multiply(1, 0, 1);
            double l2 = ab.lengthSqr();
            // A strip shorter than 0.01 block (squared 1e-4) has no direction, and nothing counts
            // as inside it.
            if (l2 < 1e-4) return false;
            // t is where p projects onto the segment: 0 at a, 1 at b; values outside that range
            // lie beyond an end and are rejected.
            double t = ap.dot(ab) / l2;
            if (t < 0 || t > 1) return false;
            // The perpendicular distance must be at most half the width; for a at the origin, b at
            // (10,0,0), p at (4,y,1) and width 3, t is 0.4 and the distance is 1, so p is inside.
            return ap.subtract(ab.scale(t)).length() <= br / 2;
        }
    }

    /** Traag en taai; kruipt onder de helft van z'n vads in z'n schelp. */
    public static class Zeurslak extends Z4Wezen {
        public Zeurslak(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "zeurslak"; }
        @Override protected double hpBasis() { return 44; }
        @Override protected double klapBasis() { return 6.5; }
        @Override protected double xpGewicht() { return 1.2; }
        @Override public double aggroBereik() { return 7; }
        @Override protected String loopAnim() { return "kruip"; }

        /**
         * verstopt latches to true the first time, so it only hides in its shell once per life;
         * schelpOver is how many ticks the shell lasts.
         */
        private boolean verstopt;
        private int schelpOver;

        @Override
        protected String houdingAnim(int h) { return h == SCHELP ? "schelp" : null; }

        /**
         * Also reports stil() while in the shell, on top of whatever the base class says.
         */
        @Override public boolean stil() { return super.stil() || inSchelp(); }
        public boolean inSchelp() { return houding() == SCHELP; }

        /** In de schelp negeert hij alle schade. */
        @Override
        public void krijgSchade(double n, @Nullable LivingEntity bron) {
            // In the shell every hit is dropped before reaching the base class; the floating text
            // only shows on ticks where tickCount is a multiple of 10, so fast hits don't stack
            // it.
            if (inSchelp() && !geplofd()) {
                // Onkwetsbaar — de schelp neemt alle treffers.
                if (bron instanceof ServerPlayer sp && level() instanceof ServerLevel sl && tickCount % 10 == 0)
                    nl.qualero.guhs.feature.vadsrijk.kern.Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.3,
                            getZ(), net.minecraft.network.chat.Component.translatable("vadsrijk.z4wezens.verstopt"), 0.8f);
                return;
            }
            super.krijgSchade(n, bron);
            // Checked after the damage is applied: with maxVads() at 44, the first hit that leaves
            // it below 22 sends it into the shell for 50 ticks and stops its path.
            if (!verstopt && !geplofd() && vads() < maxVads() * 0.5) {
                verstopt = true;
                schelpOver = 50;
                zetHouding(SCHELP);
                getNavigation().stop();
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd()) return;
            if (!(level() instanceof ServerLevel sl)) return;
            // When the 50 ticks run out the posture goes back to 0; the > 0 guard keeps an idle
            // counter from resetting the posture every tick.
            if (schelpOver > 0 && --schelpOver == 0) zetHouding(0);

            // Trage taaie slijmwolk als hij achter je aan kruipt.
            LivingEntity doel = getTarget();
            // The slime cloud comes every 30 ticks, only on the ground while moving more than 0.01
            // block per tick horizontally (squared 1e-4); wolk gets 1.1 and 100, and the callback
            // gives PLAKKERIG with 30 and 1 to non-creative server players.
            if (doel != null && tickCount % 30 == 0 && onGround()
                    && getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
                nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten.wolk(sl, position(),
                        1.1, 100, new net.minecraft.core.particles.DustParticleOptions(0xC8B8D8, 1f), p -> {
                    if (p instanceof ServerPlayer sp && !sp.isCreative())
                        nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(sp,
                                nl.qualero.guhs.feature.vadsrijk.kern.Status.PLAKKERIG, 30, 1, this);
                });
            }
        }
    }

    /** Schiet koraalscherven van afstand; wijkt als je te dichtbij komt. */
    public static class Koraalkobold extends Z4Wezen {
        public Koraalkobold(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "koraalkobold"; }
        @Override protected double hpBasis() { return 22; }
        @Override protected double klapBasis() { return 5; }
        @Override protected double xpGewicht() { return 0.8; }
        @Override public double aggroBereik() { return 11; }

        /**
         * These goals give floating, wandering, looking at players and picking targets; walking
         * toward or away from the target is done in tick().
         */
        @Override
        protected void doelen() {
            goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
            goalSelector.addGoal(5, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.8));
            goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 12));
            targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this)
                    .setAlertOthers());
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        }

        private int gooiPauze = 40;
        private int laden = -1;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            // Everything below needs a valid target, so pauses and charges don't advance without
            // one.
            if (!geldig(doel)) return;
            lookAt(doel, 30, 30);

            // Houdt afstand: loopt naar je toe als je ver weg bent, wijkt als je te dichtbij komt.
            double af = distanceTo(doel);
            // Every 10 ticks, unless stil(), it keeps within 4.5 to 9 blocks: closer than 4.5 it
            // heads for a point 5 blocks straight away at speed 1.2, farther than 9 it walks
            // toward the target, and in between it stops.
            if (tickCount % 10 == 0 && !stil()) {
                if (af < 4.5) {
                    Vec3 weg = position().subtract(doel.position()).multiply(1, 0, 1).normalize().scale(5);
                    getNavigation().moveTo(getX() + weg.x, getY(), getZ() + weg.z, 1.2);
                } else if (af > 9) getNavigation().moveTo(doel, 1.0);
                else getNavigation().stop();
            }

            // On the tick the charge runs out it fires from 70% of its height toward 0.4 below the
            // target's eyes, passing 0.5 to schiet; the callback hits the player it reaches and
            // plays the break sound there.
            if (laden > 0 && --laden == 0) {
                // Schiet een koraalscherf naar het doel.
                speel("spuug");
                Effecten.schiet(sl, position().add(0, getBbHeight() * 0.7, 0),
                        doel.getEyePosition().subtract(0, 0.4, 0), 0.5,
                        new net.minecraft.core.particles.DustParticleOptions(0xFF8A9A, 1.3f), p -> {
                    klap(p, 1.1, Schade.Soort.AFSTAND, "koraalscherf");
                    p.level().playSound(null, p.blockPosition(),
                            SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 0.7f, 1.6f);
                });
            } else if (laden <= 0 && --gooiPauze <= 0 && af < 12 && hasLineOfSight(doel)) {
                gooiPauze = 50 + getRandom().nextInt(20);
                laden = 10;
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xFF8A9A, 1f),
                        getX(), getY() + getBbHeight() + 0.2, getZ(), 6, 0.2, 0.1, 0.2, 0);
            }
        }
    }

    /** Glijdt op z'n buik op je af en duwt je weg. */
    public static class Pruilrob extends Z4Wezen {
        public Pruilrob(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "pruilrob"; }
        @Override protected double hpBasis() { return 46; }
        @Override protected double klapBasis() { return 7; }
        @Override protected double xpGewicht() { return 1.3; }
        @Override public double aggroBereik() { return 8; }

        private int glijPauze = 80;
        private int laden = -1;
        private int glijT = -1;
        private net.minecraft.world.phys.Vec3 glijNaar;

        @Override
        protected String houdingAnim(int h) { return h == GLIJ ? "glij" : null; }

        /**
         * Reports stil() throughout the charge and the slide, on top of the base class rule.
         */
        @Override public boolean stil() { return super.stil() || laden > 0 || glijT >= 0; }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd()) return;
            if (!(level() instanceof ServerLevel sl)) return;
            // The slide ends when within 1 block of glijNaar (squared 1), after 24 ticks, or on
            // hitting a wall; posture and velocity are reset, and the return skips the rest of the
            // tick.
            if (glijT >= 0) {
                glijT++;
                Vec3 r = glijNaar.subtract(position()).multiply(1, 0, 1);
                if (r.lengthSqr() < 1 || glijT > 24 || horizontalCollision) {
                    glijT = -1;
                    zetHouding(0);
                    setDeltaMovement(Vec3.ZERO);
                    return;
                }
                // Sets 0.55 blocks per tick horizontally but keeps its vertical speed, so gravity
                // still works during the slide.
                Vec3 v = r.normalize().scale(0.55);
                setDeltaMovement(v.x, getDeltaMovement().y, v.z);
                // Players still in their hurt time are skipped, so someone touching the seal isn't
                // hit every tick; a hit pushes 0.88 horizontally (0.55 × 1.6) and 0.4 up.
                for (Player p : spelersRond(position(), 1.3))
                    if (p.hurtTime == 0) {
                        klap(p, 1.4, Schade.Soort.MELEE, "buikglijder");
                        p.push(v.x * 1.6, 0.4, v.z * 1.6);
                        p.hurtMarked = true;
                    }
                // Splash particles on every third tick of the slide.
                if (glijT % 3 == 0)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH, getX(), getY() + 0.2, getZ(), 6, 0.4, 0.1, 0.4, 0.1);
                return;
            }

            LivingEntity doel = getTarget();
            // The slide starts the moment the 20-tick charge runs out, toward the glijNaar chosen
            // at charge start.
            if (laden > 0 && --laden == 0) {
                glijT = 0;
                zetHouding(GLIJ);
                sl.playSound(null, blockPosition(), SoundEvents.DOLPHIN_PLAY, SoundSource.HOSTILE, 1f, 0.7f);
            } else if (laden <= 0 && geldig(doel) && --glijPauze <= 0
                    && distanceTo(doel) > 3 && distanceTo(doel) < 11) {
                glijPauze = 140 + getRandom().nextInt(40);
                laden = 20;
                Vec3 van = position();
                Vec3 r = doel.position().subtract(van).multiply(1, 0, 1).normalize();
                // The end point is 3 blocks past the target along the flat direction: target 6
                // blocks away gives a 9-block slide. The length uses the full 3D distance, so
                // height difference lengthens it.
                glijNaar = van.add(r.scale(distanceTo(doel) + 3));
                // A yaw limit of 360 turns it to face the target at once.
                lookAt(doel, 360, 30);
                speel("speciaal");
                Z4Vfx.lijn(sl, van, glijNaar, 1.6, 20, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.DOLPHIN_AMBIENT, SoundSource.HOSTILE, 1f, 0.6f);
            }
        }
    }

    /** Rolt rond en puft z'n stekels als je dichtbij komt. */
    public static class Stekelpluis extends Z4Wezen {
        public Stekelpluis(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "stekelpluis"; }
        @Override protected double hpBasis() { return 30; }
        @Override protected double klapBasis() { return 6; }
        /**
         * aggroBereik() returns 0 here while the others return 7 to 13.
         */
        @Override public double aggroBereik() { return 0; }
        @Override protected String loopAnim() { return "rol"; }

        @Override protected void doelen() { standaardDoelen(0.8, false); }

        /**
         * puf starts at 40 and resets to a fixed 100, with no random spread.
         */
        private int puf = 40;
        private int laden = -1;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            // On the tick the charge runs out it hits with radius 2.6 and 1.3 and returns, so no
            // new puff can start in the same tick; the warning circle has radius 2.5.
            if (laden > 0 && --laden == 0) {
                speel("puf");
                // Stekels puffen rondom.
                sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.5, getZ(), 30, 1.2, 0.4, 1.2, 0.3);
                sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.HOSTILE,
                        1f, 1f);
                klapRond(position(), 2.6, 1.3, Schade.Soort.MELEE, "stekelpuf");
                return;
            }
            LivingEntity doel = getTarget();
            // Starts a 20-tick charge when the valid target is within 4 blocks and the pause has
            // run out.
            if (laden <= 0 && geldig(doel) && --puf <= 0 && distanceTo(doel) < 4) {
                puf = 100;
                laden = 20;
                Z4Vfx.cirkel(sl, position(), 2.5, 20, 0xFF2A2A);
            }
        }
    }

    /** Verdwijnt in mist, duikt achter je op en valt dan aan. */
    public static class Mistmopje extends Z4Wezen {
        public Mistmopje(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "mistmopje"; }
        @Override public boolean vliegt() { return true; }
        @Override public nl.qualero.guhs.feature.vadsrijk.kern.Element standaardElement() {
            return nl.qualero.guhs.feature.vadsrijk.kern.Element.NATUUR;
        }
        @Override protected double hpBasis() { return 28; }
        @Override protected double klapBasis() { return 6; }
        @Override public double aggroBereik() { return 10; }
        @Override protected String loopAnim() { return "zweef"; }
        @Override protected double vliegHoogte() { return 1.2; }
        @Override protected double vliegSnelheid() { return 0.12; }

        /**
         * mistPauze counts down between vanishes; mistT runs from 0 during a mist phase and is -1
         * otherwise.
         */
        private int mistPauze = 80;
        private int mistT = -1;

        @Override
        protected String houdingAnim(int h) { return h == MIST ? "mist" : null; }

        @Override
        protected net.minecraft.world.phys.Vec3 stuur(ServerLevel sl,
                                                      @Nullable LivingEntity doel) {
            if (doel == null) return null;
            // Holds still during the whole mist phase, since tick() places it directly.
            if (mistT >= 0) return position();
            // Blijft hangen binnen 2 blokken van het doel.
            return distanceTo(doel) < 2 ? position() : doel.position().add(0, 1, 0);
        }

        /**
         * The MIST posture is the only state that makes it unhittable, so leaving the posture
         * makes it vulnerable again.
         */
        public boolean inMist() { return houding() == MIST; }

        /** In de mist is hij niet te raken. */
        @Override public boolean isPickable() { return !inMist() && super.isPickable(); }

        /**
         * Damage is ignored only in the MIST posture; it leaves that posture at mistT 20, so it
         * can be hit during the 16 ticks before the attack at 36.
         */
        @Override
        public void krijgSchade(double n, @Nullable LivingEntity bron) {
            if (inMist()) return;
            super.krijgSchade(n, bron);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            // Trail particles every 6 ticks, whether or not it is in mist.
            if (tickCount % 6 == 0)
                sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x9A98A6, 1.8f),
                        getX(), getY() + 0.4, getZ(), 2, 0.4, 0.3, 0.4, 0);

            LivingEntity doel = getTarget();
            // Mist phase: 20 ticks hidden, then it appears behind the target, and at tick 36 it
            // strikes.
            if (mistT >= 0) {
                mistT++;
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, getX(), getY() + 0.4, getZ(),
                        1, 0.3, 0.3, 0.3, 0.01);
                // If the target is invalid at tick 20 it does not move and stays in MIST until the
                // reset at tick 36.
                if (mistT == 20 && geldig(doel)) {
                    // Duikt achter het doel op
                    double a = Math.toRadians(doel.getYRot());
                    // With a Minecraft yaw of 0 the target faces +Z, so the offset (sin a, -cos a)
                    // × 2.2 gives (0, 0.8, -2.2), 2.2 blocks behind it.
                    Vec3 achter = doel.position().add(Math.sin(a) * 2.2, 0.8, -Math.cos(a) * 2.2);
                    setPos(achter.x, achter.y, achter.z);
                    zetHouding(0);
                    Z4Vfx.cirkel(sl, new Vec3(getX(), grond(position()), getZ()), 2, 16, 0xFF2A2A);
                }
                // At tick 36 every player within 2.2 is hit and gets Darkness for 60 ticks at
                // amplifier 0, not ambient and with no particles.
                if (mistT == 36) {
                    mistT = -1;
                    zetHouding(0);
                    speel("speciaal");
                    sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x8A8896, 2.2f),
                            getX(), getY() + 0.3, getZ(), 30, 1.2, 0.4, 1.2, 0);
                    for (Player p : spelersRond(position(), 2.2)) {
                        klap(p, 1.2, Schade.Soort.MAGIE, "mistzucht");
                        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.DARKNESS, 60, 0,
                                false, false));
                    }
                }
                if (mistT > 40) { mistT = -1; zetHouding(0); }
                return;
            }
            // Starts a mist phase when the valid target is within 9 blocks; the pause only goes
            // down with a valid target, then resets to 160 to 199 ticks.
            if (geldig(doel) && --mistPauze <= 0 && distanceTo(doel) < 9) {
                mistPauze = 160 + getRandom().nextInt(40);
                mistT = 0;
                zetHouding(MIST);
                sl.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.HOSTILE, 1f, 0.8f);
            }
        }
    }

    /** Gooit een enterhaak die spelers in de lijn naar zich toe trekt. */
    public static class Vliegerknecht extends Z4Wezen {
        public Vliegerknecht(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "vliegerknecht"; }
        @Override public boolean mika() { return true; }
        @Override public nl.qualero.guhs.feature.vadsrijk.kern.Element standaardElement() {
            return nl.qualero.guhs.feature.vadsrijk.kern.Element.VUUR;
        }
        @Override protected double hpBasis() { return 40; }
        @Override protected double klapBasis() { return 7; }
        @Override protected double xpGewicht() { return 1.2; }
        @Override public double aggroBereik() { return 12; }

        @Override protected void doelen() { standaardDoelen(1.1, true); }

        /**
         * haakNaar is the end of the hook strip, fixed when the charge starts.
         */
        private int haakPauze = 60;
        private int laden = -1;
        private net.minecraft.world.phys.Vec3 haakNaar;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();

            // When the charge runs out, players in a 12 by 4 by 12 box are tested against a
            // 1.6-wide strip from its current position to haakNaar; it is not held still while
            // charging, so the strip can be offset from the drawn line.
            if (laden > 0 && --laden == 0) {
                speel("spuug");
                Vec3 van = position();
                for (Player p : level().getEntitiesOfClass(Player.class,
                        getBoundingBox().inflate(12, 4, 12), Z4Wezen::geldig)) {
                    double a = Bromvlieger.inStrook(p.position(), van, haakNaar, 1.6)
                            ? 1 : 0;
                    // Each player in the strip is hit, gets PLAKKERIG with 40 and 1, and is pulled
                    // toward its position with 0.6 horizontally and 0.2 up; hurtMarked sends that
                    // velocity to the client.
                    if (a > 0) {
                        klap(p, 1.1, Schade.Soort.AFSTAND, "enterhaak");
                        nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(p,
                                nl.qualero.guhs.feature.vadsrijk.kern.Status.PLAKKERIG, 40, 1, this);
                        Vec3 r = van.subtract(p.position()).multiply(1, 0, 1).normalize();
                        p.push(r.x * 0.6, 0.2, r.z * 0.6);
                        p.hurtMarked = true;
                    }
                }
                // The throw sound plays even when nobody is caught.
                sl.playSound(null, blockPosition(), SoundEvents.FISHING_BOBBER_THROW,
                        SoundSource.HOSTILE, 1f, 0.8f);
                return;
            }
            // Only between 3 and 10 blocks; the next hook comes after 100 to 139 ticks.
            if (laden <= 0 && geldig(doel) && --haakPauze <= 0
                    && distanceTo(doel) > 3 && distanceTo(doel) < 10) {
                haakPauze = 100 + getRandom().nextInt(40);
                laden = 16;
                Vec3 van = position();
                Vec3 r = doel.position().subtract(van).multiply(1, 0, 1).normalize();
                // The strip is always 10 blocks long whatever the distance: with the target 7
                // blocks away it reaches 3 past them; the 16 given to the line matches the 16-tick
                // charge.
                haakNaar = van.add(r.scale(10));
                lookAt(doel, 360, 30);
                Z4Vfx.lijn(sl, van, haakNaar, 1.6, 16, 0xFF2A2A);
            }
        }
    }
}
