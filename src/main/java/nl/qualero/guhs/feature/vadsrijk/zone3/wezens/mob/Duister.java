/*
 * Defines two server-side monsters on top of Z3Wezen that run their attacks from their own tick
 * methods using countdown fields. The Wortelschim, when donker() holds, periodically jumps 2.6
 * blocks behind its target. Close up it winds up a telegraphed strip swipe. The Dove Ziener has no
 * sight range and picks targets only through hoort. Hearing a player makes it roar and summon
 * Wortelschims, and it drops the target after a long silence. Up close it winds up a telegraphed
 * circular slam. While either creature is winding up, navigation stops and the rest of tick is
 * skipped.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;

/** Duister-tak: het Wortelschim (geest) en de Dove Ziener (rot). */
public final class Duister {
    private Duister() {}

    /** Het Wortelschim: sluipt in het donker achter zijn doel en haalt uit met KLAUW. */
    public static class Wortelschim extends Z3Wezen {
        public static final int KLAUW = 1;
        /**
         * Ticks until the next sneak check while a valid target exists; it starts at 80 and is
         * then reset to between 100 and 149.
         */
        private int sluip = 80;
        /**
         * Wind-up counter: -1 means idle, and the swipe lands on the tick it reads 0, so the value
         * 12 set below gives the swipe 13 ticks after the wind-up starts.
         */
        private int klauw = -1;
        /**
         * Fixed when the wind-up starts, so the swipe hits the strip that was telegraphed even if
         * the target has moved since.
         */
        private Vec3 klauwRichting;

        public Wortelschim(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "wortelschim"; }
        @Override public WezenAard wezenAard() { return WezenAard.GEEST; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int level) { return vads3(38, level); }
        @Override protected double basisSchade(int level) { return schade3(9, level); }
        @Override public int xp() { return xp3(1.0); }
        @Override public double aggroBereik() { return 11; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.PHANTOM_AMBIENT; }
        @Override protected String houdingAnim(int h) { return h == KLAUW ? "uithaal" : null; }

        /**
         * The name is hidden whenever donker() holds, in addition to whatever the parent hides.
         */
        @Override public boolean zonderNaam() { return donker() || super.zonderNaam(); }

        @Override
        protected void registerGoals() { standaardDoelen(1.1, true); }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi()) return;
            if (stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            if (klauw >= 0) {
                getNavigation().stop();
                if (klauw-- == 0) {
                    zetHouding(0);
                    speel("aanval");
                    sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 1.2f, 0.6f);
                    // The inflated box only pre-filters players; inStrook applies the exact 3.2 by
                    // 2.2 strip, the same shape drawn by Telegraaf.lijn.
                    for (Player p : spelersIn(getBoundingBox().inflate(3.5, 2.0, 3.5))) {
                        if (voor(p) && Hulp.inStrook(position(), klauwRichting, 3.2, 2.2, p.position())) {
                            klap(p, 1.6, Schade.Soort.MELEE, "schimklauw");
                        }
                    }
                }
                // Returning here freezes the sneak timer for the whole wind-up.
                return;
            }
            // in het donker en dichtbij: duik achter het doelwit
            if (geldig(doel) && --sluip <= 0) {
                sluip = 100 + getRandom().nextInt(50);
                if (donker() && distanceTo(doel) < 12) {
                    Vec3 kijk = doel.getLookAngle().multiply(1, 0, 1);
                    // A target looking straight up or down has an almost zero horizontal look
                    // vector, so +Z is used instead of normalising it.
                    kijk = kijk.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : kijk.normalize();
                    Vec3 achter = doel.position().subtract(kijk.scale(2.6));
                    double g = grond(achter.add(0, 2, 0));
                    // The jump only happens if the height from grond lies within 2.5 of the
                    // target's Y, so it does not land far above or below the target.
                    if (Math.abs(g - doel.getY()) < 2.5) {
                        // Smoke is sent once before and once after snapTo, which marks both the
                        // old and the new position.
                        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                        snapTo(achter.x, g, achter.z, getYRot(), 0);
                        sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                        sl.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.5f, 0.5f);
                    }
                }
                // This runs after a possible jump in the same tick: landing 2.6 behind on level
                // ground puts it about 2.6 away, which is under 4, so the wind-up starts at once.
                if (distanceTo(doel) < 4.0f) {
                    klauw = 12;
                    zetHouding(KLAUW);
                    klauwRichting = Hulp.richting(position(), doel.position());
                    lookAt(doel, 180, 30);
                    Telegraaf.lijn(sl, position(), position().add(klauwRichting.scale(3.2)), 2.2, 12, 0xFF2A2A);
                }
            }
        }
    }

    /** De Dove Ziener: BRUL (jaagt op geluid) en SLAG (wortelslag rondom). */
    public static class DoveZiener extends Z3Wezen {
        public static final int BRUL = 1;
        public static final int SLAG = 2;
        /**
         * Roar counter; -1 means not roaring, and while it is 0 or more the creature stands still.
         */
        private int brul = -1;
        /** Wachttijd tot hij weer wortelschimmen kan roepen. */
        private int roepPauze;
        private int slag = -1;
        /**
         * Ticks before the first slam is allowed; later it is reset to between 120 and 159.
         */
        private int slagPauze = 80;
        /**
         * Silent ticks counted in steps of 10, one step per check.
         */
        private int stil;

        public DoveZiener(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "dove_ziener"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override protected double basisVads(int level) { return vads3(100, level); }
        @Override protected double basisSchade(int level) { return schade3(11, level); }
        @Override public int xp() { return xp3(1.6); }
        @Override public double aggroBereik() { return 0; } // reageert alleen op gehoor
        @Override protected SoundEvent piepGeluid() { return SoundEvents.WARDEN_AMBIENT; }
        @Override protected String houdingAnim(int h) { return h == BRUL ? "brul" : h == SLAG ? "hef" : null; }

        /** Nog geen doel en niet aan het brullen. */
        public boolean onwetend() { return getTarget() == null && brul < 0; }

        /** Hoort hij deze speler? Sprinten of vechten altijd, lopen dichtbij, sluipen alleen heel dichtbij. */
        public boolean hoort(Player p) {
            if (p.isCreative() || p.isSpectator() || !p.isAlive() || !voor(p)) return false;
            double d = p.distanceTo(this);
            // Beyond 16 blocks nobody is heard, whatever they do.
            if (d > 16) return false;
            if (p.isShiftKeyDown()) {
                // Onder het contract de_stille_ziener hoort hij sluipers verder.
                return d < 1.8 || "de_stille_ziener".equals(contract()) && d < 6;
            }
            // Counts as fighting if the player hit a mob within the last 40 ticks.
            boolean vecht = p.tickCount - p.getLastHurtMobTimestamp() < 40;
            // The && binds tighter than ||. For example, a player standing still 3 blocks away who
            // is not sprinting or fighting is not heard, but at 1.5 blocks they are.
            return p.isSprinting() || vecht || d < 5 && p.getDeltaMovement().horizontalDistanceSqr() > 0.0001 || d < 2;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.0, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi()) return;
            if (stil() || !(level() instanceof ServerLevel sl)) return;
            // This cooldown counts down every tick, including while roaring.
            if (roepPauze > 0) roepPauze--;
            if (brul >= 0) {
                getNavigation().stop();
                if (brul-- == 0) zetHouding(0);
                return;
            }
            LivingEntity doel = getTarget();
            // Without a target it only listens every 10 ticks. It returns either way, so the slam
            // code never runs without a target.
            if (doel == null && tickCount % 10 == 0) {
                for (Player p : spelersIn(getBoundingBox().inflate(16, 6, 16))) {
                    if (hoort(p)) { hoorde(sl, p); return; }
                }
                return;
            }
            // Hebben we hem nog? Na ruim 60 ticks stilte raakt hij het doel kwijt.
            if (doel instanceof Player p && tickCount % 10 == 0) {
                // With checks every 10 ticks, the count reaches 70 on the seventh silent check in
                // a row, and that first exceeds 60.
                stil = hoort(p) || distanceTo(p) < 4 ? 0 : stil + 10;
                if (stil > 60) {
                    stil = 0;
                    setTarget(null);
                    Hulp.zeg(sl, this, "ziener.kwijt");
                    return;
                }
            }
            if (slag >= 0) {
                getNavigation().stop();
                // Set to 24 below, so the slam lands 25 ticks after the circle is drawn.
                if (slag-- == 0) {
                    zetHouding(0);
                    speel("klap");
                    sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.6f, 0.5f);
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                        getX(), getY() + 0.2, getZ(), 50, 2.5, 0.2, 2.5, 0.2);
                    // The 4.5 radius matches the telegraphed circle.
                    for (Player p : spelersRond(position(), 4.5)) {
                        if (!voor(p)) continue;
                        klap(p, 1.8, Schade.Soort.MELEE, "wortelslag");
                        // Replaces the player's velocity with a horizontal push of 0.8 away from
                        // the creature plus 0.5 upward.
                        Hulp.duw(p, Hulp.richting(position(), p.position()).scale(0.8).add(0, 0.5, 0));
                    }
                }
                return;
            }
            // The slam pause only counts down while a valid target is within 5 blocks.
            if (geldig(doel) && --slagPauze <= 0 && distanceTo(doel) < 5) {
                slagPauze = 120 + getRandom().nextInt(40);
                slag = 24;
                zetHouding(SLAG);
                Telegraaf.cirkel(sl, position(), 4.5, 24, 0xFF2A2A);
            }
        }

        /**
         * Starts a 31-tick roar facing the player and targets them. The roar and its text play
         * every time, but summoning is rate-limited separately.
         */
        public void hoorde(ServerLevel sl, Player p) {
            brul = 30;
            zetHouding(BRUL);
            lookAt(p, 180, 30);
            setTarget(p);
            sl.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.2f, 1.3f);
            sl.sendParticles(new DustParticleOptions(0x6A6080, 1.6f), getX(), getY() + getBbHeight() * 0.8, getZ(),
                30, 1.0, 0.6, 1.0, 0.0);
            Hulp.zeg(sl, this, "ziener.brul");
            if (roepPauze <= 0) {
                // This gives 600 ticks between summons.
                roepPauze = 600;
                int n = "de_stille_ziener".equals(contract()) ? 3 : 2;
                for (int i = 0; i < n; i++) {
                    // Summons are one level below its own level, but never below 1, and the loop
                    // index is passed along.
                    roep(sl, Z3WezensRegistry.WORTELSCHIM.get(), Math.max(1, mobLevel() - 1), i);
                }
            }
        }

        @Override
        public void setTarget(@Nullable LivingEntity target) { super.setTarget(target); }
    }
}
