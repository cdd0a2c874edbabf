/*
 * Defines four hostile creatures for a frozen lake as nested subclasses, each overriding
 * base-class hooks for name, kind, element, health and damage scaling, xp, sound and pose
 * animation. Attacks run as server-side countdown fields: starting an attack draws a Telegraaf
 * warning circle and sets a counter, and the effect lands when the counter reaches zero. The
 * flying one supplies a destination through stuur, which Vliegwezen.tick calls every server tick.
 * The ground ones override tick after super.tick and skip client side, geplofd or no-AI. Pose
 * numbers set with zetHouding are mapped to animation names by houdingAnim.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Bevroren;

/**
 * Wezens van het bevroren meer:
 * <ul>
 *   <li><b>IJzelgeest</b> — zweeft om je heen en schiet ijsscherven.</li>
 *   <li><b>Schotsbijter</b> — duikt onder het ijs; na scheuren in het ijs springt hij omhoog.</li>
 *   <li><b>Versteende Wacht</b> — heft zich op en slaat dan met een grondklap toe.</li>
 *   <li><b>Ijspuffer</b> — blaast zich op en puft een vrieswolk uit.</li>
 * </ul>
 */
public final class Meer {

    /**
     * Ice colour as packed RGB, the same value written literally for the shard particles and the
     * blue telegraph circles below.
     */
    public static final int IJS = 0x8FD8FF;

    /**
     * Only a holder for the nested creature classes, so it is never instantiated.
     */
    private Meer() {
    }

    /**
     * Flying creature that circles its target, fires shard projectiles and periodically marks a
     * ground spot that freezes after a delay.
     */
    public static class IJzelgeest extends Vliegwezen {

        /**
         * Ticks until the next shard. It only counts down while stuur has a target, so the first
         * shot comes at least 40 targeted ticks after spawn.
         */
        private int schietPauze = 40;
        private int vriesPauze = 100;
        /**
         * Freeze countdown: -1 when idle, otherwise ticks left until vriesPlek freezes.
         */
        private int vriesOver = -1;
        private Vec3 vriesPlek;

        public IJzelgeest(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "ijzelgeest";
        }

        @Override
        public Aard aard() {
            return Aard.KRISTAL;
        }

        @Override
        public Element standaardElement() {
            return Element.WATER;
        }

        @Override
        protected double basisVads(int level) {
            return vads(34, level);
        }

        @Override
        protected double basisSchade(int level) {
            return schade(6.5, level);
        }

        @Override
        public int xp() {
            return 30 + 3 * mobLevel();
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.VEX_AMBIENT;
        }

        @Override
        protected double minHoogte() {
            return 1.8;
        }

        /**
         * Called once per server tick by Vliegwezen.tick while not stil. Returning null hands
         * movement back to the base class's wandering.
         */
        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // Aftellen voorbij — bevries alles rond de opgeslagen plek.
            if (vriesOver > 0 && --vriesOver == 0 && vriesPlek != null) {
                // The freeze check runs before the null-target return, so a marked spot still
                // freezes after the target is lost. Because the counter is only decremented while
                // above 0, the idle value -1 never triggers it; 24 fires on the 24th call.
                Vec3 plek = vriesPlek;
                sl.playSound(null, BlockPos.containing(plek), SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.2F, 0.6F);
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()), plek.x, plek.y + 0.1, plek.z, 40, 1.4, 0.05, 1.4, 0.1);
                Effecten.wolk(sl, plek, 3.0, 100, ParticleTypes.SNOWFLAKE,
                        wezen -> Bevroren.geef(wezen, 60, this));
                // Players within 3 blocks also get Bevroren directly, in addition to whatever the
                // cloud callback reaches.
                for (Player p : spelersRond(plek, 3.0)) {
                    Bevroren.geef(p, 60, this);
                }
            }
            // No target: the freeze countdown above still runs, but no shooting, freeze scheduling
            // or circling happens.
            if (doel == null) {
                return null;
            }
            // Advances 0.035 radians per targeted tick, so one lap around the target takes about
            // 2π / 0.035 ≈ 180 ticks.
            hoek += 0.035;
            // The counter is decremented first on every targeted tick, whether in range or not.
            // Once it reaches 0 it keeps going negative, so the shot fires on the first tick the
            // target is within 14 blocks and in sight.
            if (--schietPauze <= 0 && distanceTo(doel) < 14F && hasLineOfSight(doel)) {
                // Next shot comes after 45 to 64 ticks.
                schietPauze = 45 + getRandom().nextInt(20);
                speel("spreuk");
                playSound(SoundEvents.GLASS_BREAK, 0.6F, 1.8F);
                // The shot starts one block above the creature's feet and aims 0.4 below the
                // target's eyes. Each player it hits is passed to klap as magic damage.
                Effecten.schiet(sl, position().add(0, 1.0, 0), doel.getEyePosition().subtract(0, 0.4, 0), 0.55,
                        new DustParticleOptions(0x8FD8FF, 1.3F), speler -> klap(speler, 1.0, Schade.Soort.MAGIE, "ijsscherf"));
            }
            if (--vriesPauze <= 0 && distanceTo(doel) < 16F) {
                // Next freeze is 140 to 179 ticks away.
                vriesPauze = 140 + getRandom().nextInt(40);
                // The spot is fixed at the target's column and ground height at this moment, so a
                // target can step out during the 24-tick warning. The circle's radius 3.0 and
                // duration 24 match the freeze radius and countdown.
                vriesPlek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                vriesOver = 24;
                speel("speciaal");
                Telegraaf.cirkel(sl, vriesPlek, 3.0, 24, 0x8FD8FF);
                sl.playSound(null, doel.blockPosition(), SoundEvents.POWDER_SNOW_FALL, SoundSource.HOSTILE, 1.2F, 0.6F);
            }
            // A point 5.5 blocks out on the circle around the target and 2.4 higher. Vliegwezen
            // still raises y to at least ground plus minHoogte (1.8).
            return doel.position().add(Math.cos(hoek) * 5.5, 2.4, Math.sin(hoek) * 5.5);
        }
    }

    /**
     * Ground creature that alternates between pose 9, under the ice and held still by stil, and
     * surfaced pursuit.
     */
    public static class Schotsbijter extends Z2Wezen {

        /**
         * -1 means no ambush is pending. A positive value counts the ticks until it surfaces under
         * the target.
         */
        private int scheur = -1;
        /**
         * Ticks spent above the ice. It is reset by both boven and duik.
         */
        private int bovenTijd;

        public Schotsbijter(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "schotsbijter";
        }

        @Override
        public Aard aard() {
            return Aard.BEEST;
        }

        @Override
        public Element standaardElement() {
            return Element.WATER;
        }

        @Override
        protected double basisVads(int level) {
            return vads(52, level);
        }

        @Override
        protected double basisSchade(int level) {
            return schade(9, level);
        }

        @Override
        public int xp() {
            return 34 + 4 * mobLevel();
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.GUARDIAN_HURT;
        }

        @Override
        protected String houdingAnim(int h) {
            // Only pose 9 has an animation, "onder".
            return h == 9 ? "onder" : null;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.0, true);
        }

        @Override
        public boolean stil() {
            return super.stil() || houding() == 9; // onder het ijs staat hij stil
        }

        @Override
        public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
            // The pose is only set server-side and only when no ambush countdown is running, so a
            // freshly configured creature starts submerged.
            super.stelIn(level, element, elite, affixen);
            if (!level().isClientSide() && scheur < 0) {
                zetHouding(9); // begint onder het ijs
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            // Submerged branch: either run the crack countdown or scan for prey. Nothing below
            // runs while it is submerged.
            if (houding() == 9) {
                // Onder het ijs: zoek een doel, laat scheuren zien en spring dan naar boven.
                if (scheur > 0) {
                    LivingEntity doel = getTarget();
                    // The counter is checked before decrementing at values 20..1, so with a start
                    // of 20, cracks show four times: at 20, 15, 10 and 5.
                    if (scheur % 5 == 0) {
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                                getX(), getY() + 0.1, getZ(), 10, 0.7, 0.05, 0.7, 0.05);
                        sl.playSound(null, blockPosition(), SoundEvents.GLASS_HIT, SoundSource.HOSTILE, 1.0F, 0.5F);
                    }
                    if (--scheur == 0) {
                        boven(sl, doel);
                    }
                    // Returning here prevents a new scan or retarget during the countdown.
                    return;
                }
                // Scans every 10 ticks. It keeps a still-valid target, otherwise it takes the
                // nearest player within 9 blocks who is neither in creative nor spectating.
                if (tickCount % 10 == 0) {
                    LivingEntity doel = geldig(getTarget()) ? getTarget()
                            : sl.getNearestPlayer(getX(), getY(), getZ(), 9.0, pp -> pp instanceof Player q && !q.isCreative() && !q.isSpectator());
                    if (doel != null) {
                        setTarget(doel);
                        double g = grond(doel.position());
                        // It only moves under the target when the ground there lies within 6
                        // blocks vertically. Otherwise it stays put but still starts the
                        // countdown.
                        if (Math.abs(g - getY()) < 6.0) {
                            setPos(doel.getX(), g, doel.getZ()); // verplaats naar de plek onder het doel
                        }
                        // The 20 ticks match the red circle's duration. The circle's radius is
                        // 2.0, while boven hits players within 2.2.
                        scheur = 20; // aftellen tot hij bovenkomt
                        Telegraaf.cirkel(sl, position(), 2.0, 20, 0xFF2A2A);
                    }
                }
            } else if (geldig(getTarget())) {
                // With a valid target it resurfaces for over 160 ticks and dives only once it is
                // on the ground. Without a target it dives after 100 ticks.
                if (++bovenTijd > 160 && onGround()) {
                    duik(sl);
                }
            } else if (++bovenTijd > 100) {
                duik(sl);
            }
        }

        /** Springt omhoog uit het ijs en slaat toe. */
        private void boven(ServerLevel sl, @Nullable LivingEntity doel) {
            // Clearing pose 9 and bovenTijd moves the next tick into the surfaced branches.
            zetHouding(0);
            bovenTijd = 0;
            speel("speciaal");
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()), getX(), getY() + 0.5, getZ(), 50, 1.0, 0.4, 1.0, 0.25);
            sl.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.5, getZ(), 30, 0.8, 0.3, 0.8, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.3F, 0.5F);
            sl.playSound(null, blockPosition(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 1.0F, 1.2F);
            for (Player p : spelersRond(position(), 2.2)) {
                klap(p, 1.6, Schade.Soort.MELEE, "ijsbeet");
                p.push(0, 0.55, 0); // gooi omhoog
                // Marks the player's velocity as changed, so the upward push reaches the client.
                p.hurtMarked = true;
            }
        }

        /** Duikt terug onder het ijs. */
        private void duik(ServerLevel sl) {
            zetHouding(9);
            getNavigation().stop();
            // Resetting to -1 makes the next submerged tick scan for prey instead of resuming an
            // old countdown.
            scheur = -1;
            bovenTijd = 0;
            sl.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.3, getZ(), 25, 0.8, 0.2, 0.8, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_SPLASH, SoundSource.HOSTILE, 1.0F, 0.7F);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            // Only the submerged flag is saved. On load a missing key counts as submerged, and
            // scheur starts again from its field default of -1.
            out.putBoolean("vr_onder", houding() == 9);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            zetHouding(in.getBooleanOr("vr_onder", true) ? 9 : 0);
        }
    }

    /**
     * Replaces a normal melee hit with a delayed ground slam at a point ahead of it.
     */
    public static class VersteendeWacht extends Z2Wezen {

        /** Houding tijdens het heffen voor de grondklap. */
        public static final int HEF = 1;

        /**
         * -1 means idle. Otherwise it counts down 24..0 to the slam. slagPlek is fixed when the
         * slam starts.
         */
        private int slag = -1;
        private Vec3 slagPlek;

        public VersteendeWacht(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "versteende_wacht";
        }

        @Override
        public Aard aard() {
            return Aard.KRISTAL;
        }

        @Override
        public boolean versteend() {
            return true;
        }

        @Override
        public Element standaardElement() {
            return Element.GEEN;
        }

        @Override
        protected double basisVads(int level) {
            return vads(95, level);
        }

        @Override
        protected double basisSchade(int level) {
            return schade(10, level);
        }

        @Override
        public int xp() {
            return 44 + 5 * mobLevel();
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.STONE_HIT;
        }

        @Override
        protected String houdingAnim(int h) {
            return h == HEF ? "hef" : null;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(0.85, false);
        }

        @Override
        public void aanval(LivingEntity doel) {
            // Ignored while a slam is pending, while the inherited aanvalPauze is above 0, or off
            // the server.
            if (slag >= 0 || aanvalPauze > 0 || !(level() instanceof ServerLevel sl)) {
                return;
            }
            slag = 24;
            aanvalPauze = 60;
            lookAt(doel, 90F, 90F);
            setYBodyRot(getYRot()); // draai het lichaam mee naar het doel
            // The slam point lies 2.2 blocks along voor(). The circle's radius 2.6 and duration 24
            // match the hit radius and the countdown.
            slagPlek = position().add(voor().scale(2.2));
            zetHouding(HEF);
            Telegraaf.cirkel(sl, slagPlek, 2.6, 24, 0xFF2A2A);
            sl.playSound(null, blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1.2F, 0.5F);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            // While a slam is pending, movement stops and head yaw is locked to body yaw, so the
            // strike keeps its aimed direction.
            if (slag >= 0) {
                getNavigation().stop();
                setYRot(yBodyRot);
                // Post-decrement: the slam fires on the tick that sees 0, the 25th tick after
                // aanval sets 24, and it leaves slag at -1, which is idle again.
                if (slag-- == 0) {
                    zetHouding(0);
                    speel("klap");
                    for (Player p : spelersRond(slagPlek, 2.6)) {
                        klap(p, 2.4, Schade.Soort.MELEE, "verpletter");
                        Statussen.geef(p, Status.VERDOOFD, 20, 1.0, this);
                    }
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.CALCITE.defaultBlockState()),
                            slagPlek.x, slagPlek.y + 0.1, slagPlek.z, 50, 1.2, 0.1, 1.2, 0.2);
                    sl.sendParticles(ParticleTypes.EXPLOSION, slagPlek.x, slagPlek.y + 0.3, slagPlek.z, 1, 0, 0, 0, 0);
                    sl.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 1.2F, 0.6F);
                }
            } else if (houding() == HEF) {
                // Clears a HEF pose that outlives the slam state, so the lifted pose never stays
                // without a pending slam.
                zetHouding(0);
            }
        }
    }

    /**
     * Slow melee creature that stops, inflates for 15 ticks, then releases a freezing cloud around
     * itself.
     */
    public static class Ijspuffer extends Z2Wezen {

        /**
         * -1 means idle, positive means ticks until the puff. pufPauze is the cooldown before it
         * may inflate again.
         */
        private int puf = -1;
        private int pufPauze = 60;

        public Ijspuffer(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "ijspuffer";
        }

        @Override
        public Aard aard() {
            return Aard.BEEST;
        }

        @Override
        public Element standaardElement() {
            return Element.WATER;
        }

        @Override
        protected double basisVads(int level) {
            return vads(42, level);
        }

        @Override
        protected double basisSchade(int level) {
            return schade(5.5, level);
        }

        @Override
        public int xp() {
            return 28 + 3 * mobLevel();
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.PUFFER_FISH_BLOW_UP;
        }

        @Override
        protected String houdingAnim(int h) {
            return h == 8 ? "opblazen" : null;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(0.8, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            LivingEntity doel = getTarget();
            // While inflating, navigation is stopped every tick. At zero it returns to pose 0 and
            // releases a cloud of radius 3.5, the same radius as the warning circle.
            if (puf > 0) {
                getNavigation().stop();
                if (--puf == 0) {
                    zetHouding(0);
                    speel("puf");
                    sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.HOSTILE, 1.3F, 0.6F);
                    sl.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.6, getZ(), 50, 1.6, 0.6, 1.6, 0.05);
                    // Each entity the cloud passes to this callback is frozen and takes a small
                    // magic klap.
                    Effecten.wolk(sl, position(), 3.5, 100, ParticleTypes.SNOWFLAKE, p -> {
                        Bevroren.geef(p, 50, this);
                        klap(p, 0.35, Schade.Soort.MAGIE, "vrieswolk");
                    });
                }
            } else if (geldig(doel) && --pufPauze <= 0 && distanceTo(doel) < 6F) {
                // The cooldown is only decremented while the target is valid, but it counts down
                // out of range too. Once expired it fires on the first tick within 6 blocks, then
                // waits 160 to 199 ticks.
                pufPauze = 160 + getRandom().nextInt(40);
                puf = 15;
                // Pose 8 plays the "opblazen" animation for the 15 ticks that match the circle's
                // duration.
                zetHouding(8); // opgeblazen
                Telegraaf.cirkel(sl, position(), 3.5, 15, 0x8FD8FF);
                sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.HOSTILE, 1.2F, 0.7F);
            }
        }
    }
}
