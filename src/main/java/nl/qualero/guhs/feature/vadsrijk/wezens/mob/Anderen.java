/*
 * Defines two creature types built on RijkWezen, nested in a holder class that cannot be
 * instantiated. Mosgeest skips navigation and steers itself on each server tick: it circles its
 * target, fires particle shots through Effecten.schiet, keeps a hover height above the ground it
 * scans for, and may sidestep when probeerOntwijken is called. Knaag uses vanilla melee and wander
 * goals and hops back after each hit. Once per life, a Knaag tied to a spawner spawns one or two
 * companions from that spawner, as long as the spawner's cap allows it.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;

/**
 * Overige wezens: {@link Mosgeest Mosgeest} (Natuur) en {@link Knaag Knaag} (Geen).
 */
public final class Anderen {

    /**
     * Private constructor: the class only groups the nested creature types.
     */
    private Anderen() {
    }

    // ---- Mosgeest (Natuur) -----------------------------------------------

    /**
     * Zwevend wezen dat rond zijn doel cirkelt, mosballen schiet en soms
     * zijwaarts ontwijkt wanneer het geraakt wordt.
     */
    public static class Mosgeest extends RijkWezen {
        /**
         * Ticks until the next shot. It counts down only while a target exists, so a fresh
         * Mosgeest can fire about 40 ticks after first getting one.
         */
        private int schietPauze = 40;
        /**
         * Sidestep cooldown. probeerOntwijken sets it to 60, tick() lowers it by one per server
         * tick, and a value of 0 allows another attempt.
         */
        private int ontwijkPauze;
        /** Cirkelhoek rond het doel. */
        private double angle;

        public Mosgeest(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            // Sets the stored flag, but the override of isNoGravity below decides the real gravity
            // from geplofd().
            this.setNoGravity(true);
        }

        @Override
        protected double basisVads(int level) {
            return Klodders.groei(34.0, level, 0.30);
        }

        @Override
        protected double basisSchade(int level) {
            return Klodders.groei(6.0, level, 0.22);
        }

        @Override
        public int xp() {
            // For example, level 5 gives 18 + 15 = 33 xp.
            return 18 + 3 * mobLevel();
        }

        @Override
        public String lootTabel() {
            return "wezens:mosgeest";
        }

        @Override
        public Element standaardElement() {
            return Element.NATUUR;
        }

        @Override
        protected String tip() {
            return "mosgeest";
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM;
        }

        @Override
        protected void registerGoals() {
            // Beweging en aanval worden in tick() gestuurd; hier alleen kijken en doelkeuze.
            this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
            // First target choice is whoever hurt it, and vanilla alertOthers also sets that
            // attacker as the target of nearby mobs of the same class.
            this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            this.targetSelector.addGoal(2, new Aggro(this));
        }

        @Override
        public boolean isNoGravity() {
            // Floats while geplofd() is false; once it becomes true, gravity applies again and the
            // body falls.
            return !this.geplofd();
        }

        @Override
        protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
            // Zweeft — krijgt nooit valschade.
        }

        @Override
        public void tick() {
            super.tick();
            // Movement is server-driven only; the ServerLevel pattern below gives sl for block and
            // particle queries.
            if (this.level().isClientSide()) return;
            if (this.geplofd()) return;
            if (!(this.level() instanceof ServerLevel sl)) return;

            // The dodge cooldown ticks down even while stil() holds, since this runs before that
            // check.
            if (this.ontwijkPauze > 0) this.ontwijkPauze--;

            // Stilstaan zolang stil() geldt.
            if (this.stil()) {
                // Halving the velocity each tick brakes smoothly, e.g. 0.2 then 0.1 then 0.05.
                this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
                return;
            }

            var doel = this.getTarget();
            int grond = grondOnder(sl);

            // Doelpositie: cirkel rond het doel, of zonder doel een stukje in de
            // richting van thuis (of een willekeurige richting).
            Vec3 wil;
            if (doel != null) {
                // At 0.04 rad per tick, one full orbit takes about 157 ticks (2π / 0.04).
                this.angle += 0.04;
                // The orbit point lies 4.5 blocks from the target horizontally and 1.8 above its
                // feet.
                wil = doel.position().add(Math.cos(this.angle) * 4.5, 1.8, Math.sin(this.angle) * 4.5);
                this.lookAt(doel, 30.0f, 30.0f);
                // Schiet mosbal wanneer in zicht + afstand.
                if (--this.schietPauze <= 0 && this.distanceTo(doel) < 12.0f && this.hasLineOfSight(doel)) {
                    // The next shot comes 45 to 64 ticks later.
                    this.schietPauze = 45 + this.getRandom().nextInt(20);
                    speel("aanval");
                    playSound(SoundEvents.ALLAY_THROW, 1.0f, 0.8f);
                    // The shot starts 0.8 above its own feet, aims 0.4 below the target's eyes and
                    // moves 0.5 per step; with Effecten's 40-step lifetime it reaches at most 20
                    // blocks.
                    Effecten.schiet(sl, this.position().add(0.0, 0.8, 0.0),
                            doel.getEyePosition().subtract(0.0, 0.4, 0.0), 0.5,
                            new DustParticleOptions(7319630, 1.5F),
                            p -> klap(p, 1.0, Schade.Soort.AFSTAND, "mosbal"));
                }
            } else {
                Vec3 thuis = this.thuisDoel();
                if (thuis != null) {
                    // Heads straight toward home.
                    this.angle = Math.atan2(thuis.z - this.getZ(), thuis.x - this.getX());
                } else if (this.tickCount % 60 == 0) {
                    // Without a home, it picks a new random heading every 60 ticks and keeps the
                    // old angle in between.
                    this.angle = this.getRandom().nextDouble() * Math.PI * 2;
                }
                // The steering point lies 2 blocks ahead along the heading.
                wil = this.position().add(Math.cos(this.angle) * 2.0, 0.0, Math.sin(this.angle) * 2.0);
                // 2 s bewegen, 1 s stil, herhalen.
                if ((this.tickCount % 60) >= 40) wil = this.position();
            }

            // Blijf minstens 1.6 boven de grond; zonder doel niet hoger dan 6 erboven.
            double hoogte = Math.max(wil.y, grond + 1.6);
            // Without a target, once it is more than 6 above the ground the aim drops to ground +
            // 2, overriding the 1.6 minimum; e.g. with ground 64 and y 71 it aims for 66.
            if (this.getY() > grond + 6 && doel == null) hoogte = grond + 2;
            // Vector to the aim point, with hoogte in place of wil.y.
            Vec3 naar = new Vec3(wil.x - this.getX(), hoogte - this.getY(), wil.z - this.getZ());
            // 0.12 blocks per tick, or 0.168 with the SNEL affix.
            double snel = 0.12 * (this.affixen.contains(Affix.SNEL) ? 1.4 : 1.0);
            // Caps the step at snel; shorter vectors are used as they are, so it settles on the
            // point without overshooting.
            Vec3 v = naar.lengthSqr() > snel * snel ? naar.normalize().scale(snel) : naar;
            // Keeps 60% of the old velocity and adds half the step. For a constant step this
            // settles at 1.25 × step, so top speed is 0.15, or 0.21 with SNEL.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.6).add(v.scale(0.5)));

            // Draai lichaam richting bewegingsrichting als er geen doel is.
            if (doel == null && naar.horizontalDistanceSqr() > 0.01) {
                // Minecraft yaw from the direction of travel: moving +z gives 0°, moving −x gives
                // 90°.
                this.setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
                this.setYBodyRot(this.getYRot());
            }

            // Raak het doel van dichtbij.
            if (doel != null && this.aanvalPauze <= 0 && this.distanceTo(doel) < 1.6) {
                // A contact hit within 1.6 blocks, then a pause of 30 before the next one.
                this.doHurtTarget(sl, doel);
                this.aanvalPauze = 30;
            }
        }

        /**
         * Finds the height of the surface below. It checks its own block and the 10 below it, and
         * returns the top of the first block that has collision or any fluid, so water counts as
         * ground. If none of those 11 blocks qualifies, it falls back to the heightmap top of the
         * column, ignoring leaves.
         */
        private int grondOnder(ServerLevel sl) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int dy = 0; dy <= 10; dy++) {
                m.set(this.getBlockX(), this.getBlockY() - dy, this.getBlockZ());
                if (!sl.getBlockState(m).getCollisionShape(sl, m).isEmpty()
                        || !sl.getFluidState(m).isEmpty()) {
                    return m.getY() + 1;
                }
            }
            return sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    this.getBlockX(), this.getBlockZ());
        }

        @Override
        protected boolean gebruiktNavigatie() {
            // Beweging wordt volledig in tick() gestuurd.
            return false;
        }

        /**
         * Kans (30%) om zijwaarts weg te springen; {@code true} als dat gebeurde.
         */
        public boolean probeerOntwijken(@Nullable LivingEntity bron) {
            if (this.geplofd() || this.stil()) return false;
            if (this.ontwijkPauze > 0) return false;
            // Only 30% of the calls that get this far go on to dodge.
            if (this.getRandom().nextDouble() >= 0.30) return false;
            if (!(this.level() instanceof ServerLevel sl)) return false;

            // The cooldown starts before the move is tried, so a blocked sidestep also waits 60
            // ticks.
            this.ontwijkPauze = 60;
            // Richting vanaf bron → spring dwars daarop weg.
            Vec3 van = (bron == null) ? new Vec3(1, 0, 0) : this.position().subtract(bron.position()).multiply(1, 0, 1);
            // Turning the horizontal direction (x, z) into (−z, x) gives a perpendicular, scaled
            // to 3 blocks toward a random side. With no bron it moves along the z axis.
            Vec3 opzij = new Vec3(-van.z, 0.0, van.x).normalize().scale(this.getRandom().nextBoolean() ? 3.0 : -3.0);
            sl.sendParticles(ParticleTypes.CLOUD, this.getX(), this.getY() + 0.6, this.getZ(),
                    10, 0.3, 0.3, 0.3, 0.02);
            // Alleen verplaatsen als het doelblok en het blok erboven vrij zijn.
            BlockPos doel = BlockPos.containing(this.position().add(opzij));
            // Only the landing block and the block above it are checked, not the path in between.
            if (sl.getBlockState(doel).getCollisionShape(sl, doel).isEmpty()
                    && sl.getBlockState(doel.above()).getCollisionShape(sl, doel.above()).isEmpty()) {
                this.setPos(this.getX() + opzij.x, this.getY(), this.getZ() + opzij.z);
            }
            // The animation, the sound and the true result follow even when the move was blocked.
            speel("ontwijk");
            sl.playSound(null, this.blockPosition(), SoundEvents.BREEZE_JUMP, SoundSource.HOSTILE,
                    0.8f, 1.6f);
            return true;
        }
    }

    // ---- Knaag (Geen) ----------------------------------------------------

    /**
     * Klein wezen dat aanvalt en daarna terugspringt. Verschijnt bij een spawner
     * met een pak van 1-2 extra soortgenoten.
     */
    public static class Knaag extends RijkWezen {
        /** Of het pak al gemaakt is — gebeurt eenmalig vanuit {@code tick()}. */
        private boolean pakGemaakt;

        public Knaag(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        protected double basisVads(int level) {
            return Klodders.groei(30.0, level, 0.30);
        }

        @Override
        protected double basisSchade(int level) {
            return Klodders.groei(5.5, level, 0.22);
        }

        @Override
        public int xp() {
            // For example, level 5 gives 12 + 10 = 22 xp.
            return 12 + 2 * mobLevel();
        }

        @Override
        public String lootTabel() {
            return "wezens:knaag";
        }

        @Override
        public Element standaardElement() {
            return Element.GEEN;
        }

        @Override
        protected SoundEvent piepGeluid() {
            return SoundEvents.BAT_AMBIENT;
        }

        @Override
        protected void registerGoals() {
            this.goalSelector.addGoal(0, new FloatGoal(this));
            // The true flag keeps it chasing the target even when it loses sight of it.
            this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
            this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
            this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
            this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            this.targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers(Knaag.class));
            this.targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        }

        @Override
        public void aanval(LivingEntity doel) {
            // The base attack runs first, then the hop back.
            super.aanval(doel);
            // Kleine sprong terug.
            Vec3 weg = this.position().subtract(doel.position()).multiply(1, 0, 1);
            // Skips the hop when the two positions are within 0.01 blocks horizontally, where
            // there is no direction.
            if (weg.lengthSqr() > 1.0e-4) {
                weg = weg.normalize().scale(0.55);
                // Replaces the current velocity: 0.55 horizontally away from the target and 0.32
                // up.
                this.setDeltaMovement(weg.x, 0.32, weg.z);
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (this.level().isClientSide()) return;
            if (this.geplofd()) return;
            if (this.pakGemaakt) return;
            // Pas vanaf de tweede tick een pak maken.
            if (this.tickCount < 2) return;
            if (!(this.level() instanceof ServerLevel sl)) return;
            // Set before the spawner and klein() checks, so a Knaag that fails them never tries
            // again.
            this.pakGemaakt = true; // gegarandeerd slechts één pak

            if (this.spawner.isEmpty() || this.klein()) return;
            // Either 1 or 2 companions.
            int vrienden = 1 + this.getRandom().nextInt(2); // 1-2, met cap

            // Tel levende soortgenoten van dezelfde spawner → blijf onder het cap.
            int al = sl.getEntitiesOfClass(Knaag.class,
                    this.getBoundingBox().inflate(40, 16, 40),
                    andere -> this.spawner.equals(andere.spawner) && !andere.geplofd()).size();
            Spawners.Spawner sp = Spawners.van(this.spawner);
            // Cap of 4 when the spawner is not found.
            int max = (sp == null) ? 4 : sp.max();
            // Example: vrienden 2, al 3, max 4 gives a single companion. al grows with each
            // attempt even when splits returns no Knaag.
            for (int i = 0; i < vrienden && al < max; i++, al++) {
                RijkWezen k = splits(sl, this.getType(), this.mobLevel(), false, i);
                if (k instanceof Knaag kn) {
                    kn.spawner = this.spawner;
                    // Companions never form their own pack.
                    kn.pakGemaakt = true; // geen oneindige keten
                }
            }
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            // Always writes true, and the read below also defaults to true, so any Knaag loaded
            // from a save makes no pack.
            out.putBoolean("vr_pak", true);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            this.pakGemaakt = in.getBooleanOr("vr_pak", true);
        }
    }
}
