/*
 * Defines four lightning monsters that build on Z7Wezen and share a cooldown, charge and fire
 * cycle. Each server tick runs the base tick first, then skips client levels and exploded mobs.
 * Three of them count `pauze` down while a valid target is near, then set `laden` to a charge
 * length and draw a warning shape. While `laden` is above zero they only count it down, and at
 * zero the attack goes off. Vonkje uses its own `zap` cooldown for close hits, and the flyers get
 * their movement target from `stuur`, which returns null when there is no target.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/** <b>De Vonken</b> — bliksemwezens van zone 7, allemaal met afloop {@link Z7Wezen.Afloop#VONK}. */
public final class Vonken {
    /**
     * Only a holder for the nested classes, so it cannot be instantiated.
     */
    private Vonken() {}

    /** Gemeenschappelijke basis: een vonk laadt een aanval op en vuurt die af als het laden afloopt. */
    abstract static class Vonk extends Z7Wezen {
        /** Ticks tot de volgende lading. Begint laag: de eerste vuurt snel. */
        protected int pauze = 60;
        /** Opladen van een aanval; bij 0 vuurt ze. -1 betekent: niet aan het laden. */
        protected int laden = -1;

        Vonk(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public Afloop afloop() { return Afloop.VONK; }
    }

    /** Vonkje — vlieger die om het doel heen zweeft en van dichtbij toeslaat. */
    public static class Vonkje extends Vonk {
        /**
         * Ticks until the next close strike; reset to 30 only when a strike lands.
         */
        private int zap = 30;

        public Vonkje(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "vonkje"; }
        @Override protected double hpBasis() { return 12; }
        @Override protected double klapBasis() { return 3.8; }
        @Override protected double xpGewicht() { return 0.45; }
        @Override public boolean vliegt() { return true; }
        @Override protected double vliegSnelheid() { return 0.22; }
        @Override public double aggroBereik() { return 9; }

        /** Cirkelt dicht om het doel, golvend op en neer. */
        @Override @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            if (doel == null) return null;
            // The entity id shifts the phase so several vonkjes on one target don't overlap; at
            // 0.12 rad per tick one orbit takes about 52 ticks, and the doubled angle makes it bob
            // twice per orbit between 0.7 and 1.5 blocks above the target's feet.
            double a = tickCount * 0.12 + getId();
            return doel.position().add(Math.cos(a) * 1.2,
                    1.1 + Math.sin(a * 2) * 0.4, Math.sin(a) * 1.2);
        }

        @Override public void tick() {
            super.tick();
            // Attack logic runs only on the server and stops once the mob has exploded.
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (!geldig(d)) return;
            // The decrement comes before the distance test, so zap keeps falling below zero while
            // out of range and the strike fires on the first tick the target is within 1.9 blocks.
            if (--zap <= 0 && distanceTo(d) < 1.9) {
                zap = 30;
                speel("aanval");
                klap(d, 1.0, Schade.Soort.MELEE, "vonkje");
                Z7Vfx.vonken(sl, d.position().add(0, 1, 0), 0.4);
                sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT,
                        SoundSource.HOSTILE, 0.7f, 2.0f);
            }
        }
    }

    /** Vonkwezen — vlieger die bliksemlijnen over de grond trekt. */
    public static class Vonkwezen extends Vonk {
        /**
         * Start and end of the ground line; set in startLading and read only when the charge
         * finishes, so they are always set by the time laden reaches 0.
         */
        private Vec3 van, naar;

        public Vonkwezen(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "vonkwezen"; }
        @Override protected double hpBasis() { return 30; }
        @Override protected double klapBasis() { return 6.4; }
        @Override public boolean vliegt() { return true; }
        @Override protected double vliegHoogte() { return 2.6; }
        @Override public double aggroBereik() { return 12; }

        /** Cirkelt langzaam om het doel op vijf blokken afstand. */
        @Override @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            if (doel == null) return null;
            // The horizontal bearing from target to self plus 0.03 rad puts the goal slightly
            // ahead on a 5-block circle, 2.4 above the target's feet, so following it each tick
            // walks the circle.
            Vec3 r = position().subtract(doel.position()).multiply(1, 0, 1);
            double a = Math.atan2(r.z, r.x) + 0.03;
            return doel.position().add(Math.cos(a) * 5, 2.4, Math.sin(a) * 5);
        }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();

            // During the charge the early return freezes pauze and skips the target check, so the
            // arc fires along the stored line even if the target is gone.
            if (laden > 0) {
                if (--laden == 0) {
                    speel("speciaal");
                    // Boog langs de lijn; raakt wie in de strook staat.
                    Z7Vfx.boog(sl, van.add(0, 0.4, 0), naar.add(0, 1, 0), 8);
                    // The 1.6 width matches the width of the warning line drawn in startLading.
                    for (var p : inStrook(van, naar, 1.6)) {
                        klap(p, 1.3, Schade.Soort.AFSTAND, "bliksemboog");
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                            SoundSource.HOSTILE, 0.35f, 1.8f);
                }
                return;
            }
            if (!geldig(d)) return;
            // pauze counts down only while the target is valid, and once at zero it waits there
            // until the target is within 10 blocks.
            if (--pauze <= 0 && distanceTo(d) < 10) {
                startLading(sl, d);
            }
        }

        private void startLading(ServerLevel sl, LivingEntity d) {
            // pauze is frozen during the charge, so a full cycle is 16 charge ticks plus 100 to
            // 129 ticks of pause.
            pauze = 100 + getRandom().nextInt(30);
            laden = 16;
            // The line starts below the mob, snapped to ground height.
            van = new Vec3(getX(), grond(position()), getZ());
            // De lijn loopt twee blokken voorbij de speler door.
            Vec3 r = d.position().subtract(van).multiply(1, 0, 1);
            // For a target 6 blocks east, r is (6,0,0) and naar is van plus (8,0,0); under 0.1
            // blocks of horizontal distance normalize is not used, and the line shrinks to a
            // point.
            naar = r.lengthSqr() < 0.01 ? van
                    : van.add(r.normalize().scale(r.length() + 2));
            // The end is snapped to the ground at its own spot, so the line can slope.
            naar = new Vec3(naar.x, grond(naar), naar.z);
            Z7Vfx.lijn(sl, van, naar, 1.6, 16, 0xFF2A2A);
        }
    }

    /** Spoelvonk — hupt rond en stoot dan een spoelring uit. */
    public static class Spoelvonk extends Vonk {
        public Spoelvonk(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "spoelvonk"; }
        @Override protected double hpBasis() { return 34; }
        @Override protected double klapBasis() { return 6.4; }
        @Override protected String loopAnim() { return "hop"; }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();

            // Same as Vonkwezen: the early return freezes pauze until the ring has fired.
            if (laden > 0) {
                if (--laden == 0) {
                    speel("speciaal");
                    Z7Vfx.golf(sl, position(), 6, 0xFF6FC8);
                    Z7Vfx.vonken(sl, position().add(0, 0.8, 0), 1.2);
                    // Binnen twee blokken van het midden ben je veilig.
                    for (var p : spelersRond(position(), 6)) {
                        // The distance is measured to a point at the player's own height, so only
                        // horizontal distance counts; a player 1.5 blocks to the side but high
                        // above is still safe.
                        double a = p.position().distanceTo(new Vec3(getX(), p.getY(), getZ()));
                        if (a >= 2) klap(p, 1.25, Schade.Soort.AFSTAND, "spoelring");
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                            SoundSource.HOSTILE, 1.0f, 1.8f);
                }
                return;
            }
            if (!geldig(d)) return;
            // The 20-tick charge is shown by a donut from 2 to 6 blocks, the same safe radius and
            // reach used when the ring fires; the next pause is 120 to 149 ticks.
            if (--pauze <= 0 && distanceTo(d) < 7) {
                pauze = 120 + getRandom().nextInt(30);
                laden = 20;
                Z7Vfx.donut(sl, position(), 2, 6, 20, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.HOSTILE, 0.8f, 1.6f);
            }
        }
    }

    /** Kopervonk — markeert plekken rond de speler die na het laden met kopersplinters ontploffen
     *  en spelers daar laten sporen. */
    public static class Kopervonk extends Vonk {
        /**
         * Spots marked at the start of a charge and read when it detonates; cleared on each new
         * charge so only the latest three are used.
         */
        private final List<Vec3> plekken = new ArrayList<>();

        public Kopervonk(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "kopervonk"; }
        @Override protected double hpBasis() { return 32; }
        @Override protected double klapBasis() { return 6.6; }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();

            if (laden > 0) {
                if (--laden == 0) {
                    speel("spuug");
                    for (Vec3 v : plekken) {
                        Z7Vfx.koper(sl, v.add(0, 0.3, 0), 0.8);
                        for (var p : spelersRond(v, 1.5)) {
                            klap(p, 0.9, Schade.Soort.AFSTAND, "kopersplinter");
                            // The effect lasts 40 ticks with strength mobLevel times 0.4, at least
                            // 1; level 5 gives 2.0 and level 2 gives 0.8, raised to 1. A player
                            // standing where circles overlap is hit once per circle.
                            Statussen.geef(p, Status.GESPOREN, 40, Math.max(1, mobLevel() * 0.4), this);
                        }
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.COPPER_BREAK,
                            SoundSource.HOSTILE, 1.0f, 1.4f);
                }
                return;
            }
            if (!geldig(d)) return;
            if (--pauze <= 0 && distanceTo(d) < 9) {
                pauze = 110 + getRandom().nextInt(30);
                laden = 18;
                plekken.clear();
                // The first spot is the target's feet at the start of the charge and does not
                // follow the player afterwards.
                Vec3 c = voetVan(d);
                plekken.add(c);
                // Twee extra plekken op 2.6 blokken rond de speler, in willekeurige richting.
                for (int i = 0; i < 2; i++) {
                    // Each extra spot gets its own random angle, so the two can land close
                    // together or overlap.
                    double a = getRandom().nextDouble() * Math.PI * 2;
                    Vec3 v = c.add(Math.cos(a) * 2.6, 0, Math.sin(a) * 2.6);
                    plekken.add(new Vec3(v.x, grond(v), v.z));
                }
                for (Vec3 v : plekken) {
                    // The 1.5 radius matches the spelersRond radius used when the spots explode.
                    Z7Vfx.cirkel(sl, v, 1.5, 18, 0xFF2A2A);
                }
            }
        }
    }
}
