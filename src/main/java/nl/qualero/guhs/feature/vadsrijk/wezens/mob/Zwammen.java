/*
 * Defines six mushroom-themed hostile mobs on a shared base class that sets the NATUUR element, a
 * squeak sound and default goals: swim, melee, stroll, look around, retaliate and Aggro targeting.
 * Each special attack runs on server-side tick counters. A counter is armed when a condition in
 * tick() or a call to aanval() starts an action, it drops by one each tick, and the effect lands
 * when it runs out. A pose (houding) is set at the same time so houdingAnim can map it to an
 * animation name. Client ticks and mobs that are geplofd skip this logic, and four of the types
 * also skip it while stil().
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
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
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * De zwammen: natuur-wezens.
 * <ul>
 *   <li><b>HOEDJESBOL</b> — laadt op en ramt op zijn doel af; tegen een muur raakt hij verdoofd.</li>
 *   <li><b>SPORENPUFFER</b> — puft sporen-wolken (GESPOREN).</li>
 *   <li><b>ZWAMWACHTER</b> — blokt alles van voren, slaat een KLAP die VERDOOFD geeft en is daarna even open.</li>
 *   <li><b>GLIMZWAM</b> — ontwijkt spelers en heelt gewonde mobs in de buurt.</li>
 *   <li><b>TEMPELRIDDER</b> — getelegrafeerde uithaal in een strook voor zich.</li>
 *   <li><b>SPORENPRIESTER</b> — houdt afstand, schiet sporenschichten, geeft de mobs rond zich VAHOEG en de zwakste een KNUFFELSCHILD.</li>
 * </ul>
 */
public final class Zwammen {

    /**
     * The private constructor keeps this class from being instantiated; it only groups the nested
     * mob types.
     */
    private Zwammen() {}

    /** Levelschaling, gedeeld met de Klodders. */
    static double groei(double basis, int level, double perLevel) {
        // Health and damage scaling go through the same helper as the Klodders, so both mob
        // families grow alike per level.
        return Klodders.groei(basis, level, perLevel);
    }

    // ===================================================================== basis
    public static abstract class Zwamwezen extends RijkWezen {
        protected Zwamwezen(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override public Element standaardElement() { return Element.NATUUR; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.MOOSHROOM_SHEAR; }

        /**
         * Lower priority numbers win, so melee (2) overrides strolling (5) whenever a target is
         * set. setAlertOthers makes nearby mobs of the same class join in on whoever hurt this
         * one.
         */
        @Override
        protected void registerGoals() {
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new Aggro(this));
        }

        /** Horizontale vooruitrichting volgens getYRot() (voor aanvalstelegrafen). */
        protected Vec3 voor() {
            // Yaw is in degrees, and yaw 0 faces +Z. For example, yaw 90 gives (-1, 0, 0), which
            // points toward -X.
            double a = Math.toRadians(getYRot());
            return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
        }
    }

    // ===================================================================== HOEDJESBOL
    /** Laadt even op en ramt dan in een rechte lijn op zijn doel af. Wie op het pad staat, wordt
     *  weggestoten; botst hij tegen een muur, dan is hij zelf verdoofd. */
    public static class Hoedjesbol extends Zwamwezen {
        /** Houding #1 — de ram. Tijdens laden + ren. */
        public static final int LADEN = 1;
        /**
         * ramPauze counts down only on ticks with a target while on the ground, so the first ram
         * comes at least 60 such ticks after spawning.
         */
        private int ramPauze = 60;
        /**
         * Only one phase runs at a time: laden > 0 means it is charging up in place, and rennen >
         * 0 means it is running.
         */
        private int laden, rennen;
        /**
         * The charge direction is a flat unit vector fixed when the ram starts, so the run does
         * not steer toward a moving target.
         */
        private Vec3 richting = Vec3.ZERO;
        public Hoedjesbol(EntityType<? extends Monster> type, Level level) { super(type, level); }
        /**
         * Health bases use a per-level factor of 0.30 and damage bases use 0.22, the same for all
         * six types.
         */
        @Override protected double basisVads(int level) { return groei(40.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(7.0, level, 0.22); }
        /**
         * XP rises by 3 per level, so a level 5 Hoedjesbol gives 16 + 15 = 31.
         */
        @Override public int xp() { return 16 + 3 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:hoedjesbol"; }
        @Override protected String houdingAnim(int h) { return h == LADEN ? "ram" : null; }

        @Override
        public void tick() {
            super.tick();
            // When stilled in the middle of a ram, the pose and both counters are cleared, so the
            // ram does not resume after the stun. ramPauze is not reset.
            if (level().isClientSide() || geplofd() || stil() || !(level() instanceof ServerLevel sl)) {
                // Stilgezet: houding en ram afbreken
                if (stil() && houding() != 0 && !geplofd()) { zetHouding(0); laden = 0; rennen = 0; }
                return;
            }
            LivingEntity doel = getTarget();

            // Laden: stilstaan, daarna begint de ren
            if (laden > 0) {
                // Navigation is stopped every tick so pathfinding cannot move it while it charges.
                getNavigation().stop();
                // The run starts on the tick after charging ends and lasts 18 ticks.
                if (--laden == 0) { rennen = 18; playSound(SoundEvents.GOAT_LONG_JUMP, 1f, 1.4f); }
                return;
            }
            // Ren: spelers op het pad raken en wegstoten; tegen een muur raakt hij verdoofd
            if (rennen > 0) {
                rennen--;
                // Horizontal velocity is set fresh each tick while vertical velocity is kept, so
                // gravity still applies. 18 ticks at 0.62 covers about 11 blocks, roughly the
                // 11-block telegraph line.
                setDeltaMovement(richting.x * 0.62, getDeltaMovement().y, richting.z * 0.62);
                sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 1, 0.1, 0, 0.1, 0);
                // Every player in the slightly enlarged box is hit and knocked along the charge
                // with 0.35 upward lift. hurtMarked makes the server send the new velocity to the
                // client. Setting rennen to 0 ends the run, but the rest of the loop still hits
                // any other players found.
                for (Player p : spelersIn(getBoundingBox().inflate(0.6))) {
                    klap(p, 1.8, Schade.Soort.MELEE, "ram");
                    p.setDeltaMovement(p.getDeltaMovement().add(richting.x * 0.9, 0.35, richting.z * 0.9));
                    p.hurtMarked = true;
                    rennen = 0;
                    sl.playSound(null, blockPosition(), SoundEvents.MOOSHROOM_CONVERT, SoundSource.HOSTILE, 1f, 1.3f);
                }
                // The wall check runs only if no player ended the run, so a hit never also stuns
                // the mob itself. The stun lasts 50 ticks.
                if (rennen > 0 && horizontalCollision) {
                    rennen = 0;
                    Statussen.geef(this, Status.VERDOOFD, 50, 1, null);
                    sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() + 0.3, getZ(), 12, 0.3, 0.1, 0.3, 0.1);
                    sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.HOSTILE, 1f, 1.4f);
                }
                // The pose is cleared however the run ended: a player hit, a wall, or the counter
                // running out.
                if (rennen == 0) zetHouding(0);
                return;
            }
            // Nieuwe ram alleen op middellange afstand en met zicht op het doel
            if (doel != null && onGround() && --ramPauze <= 0) {
                double afstand = distanceTo(doel);
                // Rams happen only between 3.5 and 12 blocks with line of sight. A success sets a
                // cooldown of 80 to 109 ticks, while a failed check retries after 20 ticks.
                if (afstand > 3.5 && afstand < 12 && hasLineOfSight(doel)) {
                    ramPauze = 80 + getRandom().nextInt(30);
                    // The Y part is zeroed before normalising so the ram stays horizontal even
                    // against a target higher up.
                    richting = doel.position().subtract(position()).multiply(1, 0, 1).normalize();
                    lookAt(doel, 90f, 90f);
                    // The 16-tick charge matches the 16-tick duration given to the telegraph line.
                    laden = 16;
                    zetHouding(LADEN);
                    Telegraaf.lijn(sl, position(), position().add(richting.scale(11)), 1.4, 16, 0xFF2A2A);
                } else {
                    ramPauze = 20;
                }
            }
        }
    }

    // ===================================================================== SPORENPUFFER
    /** Puft gesporen-wolken zodra zijn doel dichtbij is. */
    public static class Sporenpuffer extends Zwamwezen {
        /**
         * pufPauze is lowered only while there is a target and keeps going below zero when the
         * target is far. A target that steps within 5.5 blocks after that is puffed at once.
         */
        private int pufPauze = 40;
        public Sporenpuffer(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override protected double basisVads(int level) { return groei(46.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(5.0, level, 0.22); }
        @Override public int xp() { return 18 + 3 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:sporenpuffer"; }
        @Override protected String tip() { return "sporenpuffer"; }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            if (doel != null && --pufPauze <= 0 && distanceTo(doel) < 5.5) {
                // Each puff is followed by a cooldown of 100 to 129 ticks.
                pufPauze = 100 + getRandom().nextInt(30);
                puf(sl);
            }
        }

        /** Eén puf: wolk van gesporen rond de mob. */
        public void puf(ServerLevel sl) {
            speel("puf");
            sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.HOSTILE, 1.2f, 0.7f);
            // Spore strength is 30% of base damage, times 1.4 for elites, with a floor of 1. For
            // example, base damage 5.0 gives 1.5, or 2.1 for an elite, while base damage 3.0 gives
            // 0.9, which is raised to 1.0.
            double sterkte = Math.max(1.0, basisSchade(mobLevel()) * 0.3 * (elite() ? 1.4 : 1.0));
            // The cloud has radius 3.2 and lasts 100 ticks. Its callback gives each affected
            // entity 60 ticks of GESPOREN with this mob as the source.
            Effecten.wolk(sl, position(), 3.2, 100, new DustParticleOptions(0x9AD86A, 2.2f),
                    p -> Statussen.geef(p, Status.GESPOREN, 60, sterkte, this));
        }
    }

    // ===================================================================== ZWAMWACHTER
    /** Blokt aanvallen van voren. Zijn klap geeft VERDOOFD; daarna is hij even open. */
    public static class Zwamwachter extends Zwamwezen {
        /** Houding #1 — blok. */
        public static final int BLOK = 1;
        /** Houding #2 — de klap. */
        public static final int KLAP = 2;
        /**
         * A value of -1 means no strike is running. A value of 0 or more is the countdown to the
         * impact.
         */
        private int klap = -1;
        /**
         * open counts the ticks of vulnerability after a strike, and open() also treats a running
         * strike as open.
         */
        private int open;
        public Zwamwachter(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override protected double basisVads(int level) { return groei(70.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(8.0, level, 0.22); }
        @Override public int xp() { return 26 + 3 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:zwamwachter"; }
        @Override protected String tip() { return "zwamwachter"; }
        @Override protected String houdingAnim(int h) { return h == BLOK ? "blok" : h == KLAP ? "klap" : null; }

        /** Kwetsbaar: tijdens of na een klap, of als hij geplofd of stil is. */
        public boolean open() { return open > 0 || klap >= 0 || geplofd() || stil(); }

        /** Blokt een bron die binnen 65° van zijn voorkant staat, zolang hij niet open is. */
        public boolean blokt(@Nullable LivingEntity bron) {
            // A missing source or an open guard never blocks.
            if (bron == null || open()) return false;
            // The Y part is dropped so only the horizontal angle to the source counts.
            Vec3 naar = bron.position().subtract(position()).multiply(1, 0, 1);
            if (naar.lengthSqr() < 1.0E-4) return true;                            // vrijwel op dezelfde plek — toch blok
            // The facing uses the body rotation, not the head yaw used by voor().
            double a = Math.toRadians(yBodyRot);
            Vec3 voor = new Vec3(-Math.sin(a), 0, Math.cos(a));
            // The cutoff is cos 65° ≈ 0.423. A source 45° off the front gives a dot product of
            // 0.707 and is blocked. A source at 90° gives 0 and is not blocked.
            return voor.dot(naar.normalize()) > Math.cos(Math.toRadians(65));
        }

        /**
         * A strike starts only when none is running and the inherited aanvalPauze has run out. It
         * sets a 50-tick cooldown and draws a telegraph circle of radius 2.2 centred 1.8 blocks
         * ahead, the same area the impact uses.
         */
        @Override
        public void aanval(LivingEntity doel) {
            // Start de klap met telegraaf voor zich
            if (klap < 0 && aanvalPauze <= 0 && level() instanceof ServerLevel sl) {
                klap = 16;
                aanvalPauze = 50;
                zetHouding(KLAP);
                Telegraaf.cirkel(sl, position().add(voor().scale(1.8)), 2.2, 16, 0xFF2A2A);
            }
        }

        @Override
        public void tick() {
            super.tick();
            // There is no stil() check here, so a strike that has started still lands and open
            // still counts down while the mob is stilled.
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            if (open > 0) open--;
            if (klap >= 0) {
                getNavigation().stop();
                // The check uses the value before decrementing, so a strike armed at 16 lands on
                // the 17th tick (values 16 down to 0).
                if (klap-- == 0) {
                    // The impact centre is taken from the current facing at impact time, not the
                    // facing when the strike began.
                    Vec3 m = position().add(voor().scale(1.8));
                    for (Player p : spelersRond(m, 2.2)) {
                        klap(p, 1.7, Schade.Soort.MELEE, "klap");
                        // Every player in the circle is hit and also stunned for 15 ticks.
                        Statussen.geef(p, Status.VERDOOFD, 15, 1, this);
                    }
                    sl.sendParticles(ParticleTypes.EXPLOSION, m.x, m.y + 0.2, m.z, 1, 0, 0, 0, 0);
                    sl.sendParticles(new DustParticleOptions(0xB07850, 1.8f), m.x, m.y + 0.2, m.z, 20, 1.2, 0.2, 1.2, 0);
                    sl.playSound(null, blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1f, 1.2f);
                    // After the impact it stays open for 60 ticks, longer than the 50-tick
                    // cooldown set when the strike began.
                    open = 60; // dan is hij even kwetsbaar
                    klap = -1;
                }
            }
            // The pose is worked out every tick: KLAP during a strike, BLOK only when not open and
            // not stilled, and 0 otherwise.
            zetHouding(klap >= 0 ? KLAP : open <= 0 && !stil() ? BLOK : 0);
        }

        /** Geluid en deeltjes van een geblokte klap. */
        public void blokEffect(ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.HOSTILE, 1f, 0.9f);
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 1.0, getZ(), 6, 0.4, 0.4, 0.4, 0.1);
        }
    }

    // ===================================================================== GLIMZWAM
    /** Ontwijkt spelers en heelt gewonde mobs in de buurt. */
    public static class Glimzwam extends Zwamwezen {
        /**
         * The first heal pulse comes 40 ticks after spawning, and every 80 ticks after that.
         */
        private int healPauze = 40;
        public Glimzwam(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override protected double basisVads(int level) { return groei(30.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(3.0, level, 0.22); }
        @Override public int xp() { return 22 + 3 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:glimzwam"; }
        @Override protected String tip() { return "glimzwam"; }

        @Override
        protected void registerGoals() {
            // There is no melee goal and no Aggro target goal. It flees players within 6 blocks at
            // speed 1.0, sprinting at 1.25 when closer, and ignores creative and spectator
            // players. Retaliation does not alert others.
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class, 6f, 1.0, 1.25,
                    p -> !((Player) p).isCreative() && !p.isSpectator()));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || stil() || !(level() instanceof ServerLevel sl)) return;
            if (--healPauze <= 0) {
                healPauze = 80;
                boolean iets = false;
                // Candidates come from an 8-block inflated box. The mob itself, mobs that are
                // geplofd and mobs at full vads are all excluded.
                for (VadsrijkMob m : sl.getEntitiesOfClass(VadsrijkMob.class, getBoundingBox().inflate(8),
                        m -> m != this && !m.geplofd() && m.vads() < m.maxVads())) {
                    // Each heal is 12% of the target's maximum, or 18% for an elite. A mob with
                    // 100 maximum gets 12 or 18.
                    Schade.heal(this, m, m.maxVads() * 0.12 * (elite() ? 1.5 : 1.0));
                    sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, m.getX(), m.getY() + m.getBbHeight(), m.getZ(), 6, 0.3, 0.3, 0.3, 0);
                    Vec3 a = position().add(0, 0.8, 0), b = m.position().add(0, m.getBbHeight() * 0.6, 0);
                    // Seven dust points are placed at 1/8 through 7/8 of the line, leaving out
                    // both ends.
                    for (int i = 1; i < 8; i++) {
                        Vec3 p = a.lerp(b, i / 8.0);
                        sl.sendParticles(new DustParticleOptions(0x8CF0FF, 0.9f), p.x, p.y, p.z, 1, 0, 0, 0, 0);
                    }
                    iets = true;
                }
                // The sound and animation play only if at least one mob was healed in this pulse.
                if (iets) {
                    speel("glim");
                    sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.2f, 1.5f);
                }
            }
        }
    }

    // ===================================================================== TEMPELRIDDER
    /** Getelegrafeerde uithaal die een strook voor de ridder raakt. */
    public static class Tempelridder extends Zwamwezen {
        /** Houding #1 — de uithaal. */
        public static final int UITHAAL = 1;
        /** Ticks tot de uithaal; -1 als er geen uithaal loopt. */
        private int zwaai = -1;
        public Tempelridder(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override protected double basisVads(int level) { return groei(80.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(9.0, level, 0.22); }
        @Override public int xp() { return 34 + 4 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:tempelridder"; }
        @Override protected String tip() { return "tempelridder"; }
        @Override protected String houdingAnim(int h) { return h == UITHAAL ? "uithaal" : null; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.ARMOR_EQUIP_IRON.value(); }

        @Override
        public void aanval(LivingEntity doel) {
            // A swing starts only when none is running and the cooldown is over. It turns toward
            // the target and then sets the body rotation to that yaw, so the telegraph and the
            // later hit both follow the body. The 18-tick windup matches the telegraph duration.
            if (zwaai < 0 && aanvalPauze <= 0 && level() instanceof ServerLevel sl) {
                zwaai = 18;
                aanvalPauze = 45;
                lookAt(doel, 90f, 90f);
                setYBodyRot(getYRot());
                zetHouding(UITHAAL);
                Telegraaf.lijn(sl, position(), position().add(voor().scale(4.5)), 3.2, 18, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 1f, 0.7f);
            }
        }

        @Override
        public void tick() {
            super.tick();
            // Like the Zwamwachter, it does not check stil() here, so a swing that has started
            // still completes.
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            if (zwaai >= 0) {
                getNavigation().stop();
                // Yaw is pinned to the body each tick, so voor() at impact still points where the
                // swing was aimed.
                setYRot(yBodyRot); // de uithaal gaat waar de romp wijst
                // A swing armed at 18 lands on the 19th tick (values 18 down to 0).
                if (zwaai-- == 0) {
                    Vec3 v = voor();
                    // z is v turned 90° in the horizontal plane, which gives the sideways axis of
                    // the strip.
                    Vec3 z = new Vec3(-v.z, 0, v.x);
                    // The box only gathers candidates. Each player is then tested in the knight's
                    // local coordinates. A player 3 ahead and 1 to the side is hit, one 2 to the
                    // side is missed, and one 0.3 behind is still hit.
                    for (Player p : spelersIn(getBoundingBox().inflate(5, 2, 5))) {
                        Vec3 d = p.position().subtract(position());
                        double vooruit = d.dot(v);
                        double opzij = Math.abs(d.dot(z));
                        // Strook voor de ridder: tot 4.8 vooruit en 1.9 opzij
                        if (vooruit > -0.5 && vooruit < 4.8 && opzij < 1.9) klap(p, 2.2, Schade.Soort.MELEE, "uithaal");
                    }
                    sl.sendParticles(ParticleTypes.SWEEP_ATTACK, getX() + v.x * 2, getY() + 1.0, getZ() + v.z * 2, 3, 0.8, 0.1, 0.8, 0);
                    sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 0.8f);
                    zetHouding(0);
                }
            } else if (houding() != 0) zetHouding(0);
        }
    }

    // ===================================================================== SPORENPRIESTER
    /** Houdt afstand, schiet sporenschichten op zijn doel en helpt de mobs in de buurt. */
    public static class Sporenpriester extends Zwamwezen {
        /**
         * The first shot can come 40 ticks after a target is found, and the first buff 80 ticks
         * after spawning.
         */
        private int schietPauze = 40, buffPauze = 80;
        public Sporenpriester(EntityType<? extends Monster> type, Level level) { super(type, level); }
        @Override protected double basisVads(int level) { return groei(55.0, level, 0.30); }
        @Override protected double basisSchade(int level) { return groei(7.0, level, 0.22); }
        @Override public int xp() { return 32 + 4 * mobLevel(); }
        @Override public String lootTabel() { return "wezens:sporenpriester"; }

        @Override
        protected void registerGoals() {
            // There is no melee goal, because all movement toward or away from the target is
            // handled in tick().
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12f));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new Aggro(this));
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            if (doel == null) return;
            double afstand = distanceTo(doel);
            getLookControl().setLookAt(doel, 30f, 30f);
            // Afstand houden: wegwijken onder 6, naderen boven 13, anders blijven staan
            if (tickCount % 10 == 0) {
                if (afstand < 6.0) {
                    // The retreat point lies 5 blocks straight away from the target, measured
                    // horizontally. Between 6 and 13 blocks it stands still.
                    Vec3 weg = position().add(position().subtract(doel.position()).multiply(1, 0, 1).normalize().scale(5.0));
                    getNavigation().moveTo(weg.x, weg.y, weg.z, 1.1);
                } else if (afstand > 13.0) {
                    getNavigation().moveTo(doel, 1.0);
                } else {
                    getNavigation().stop();
                }
            }
            // Sporenschicht op het doel
            if (--schietPauze <= 0 && afstand < 16.0 && hasLineOfSight(doel)) {
                schietPauze = 50 + getRandom().nextInt(15);
                speel("spreuk");
                sl.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.8f, 1.5f);
                // The shot travels from 2.2 blocks above its feet to just below the target's eyes.
                // Each hit deals 1.0 magic and 40 ticks of GESPOREN, with strength equal to 20% of
                // base damage and a floor of 1.
                Effecten.schiet(sl, position().add(0, 2.2, 0), doel.getEyePosition().subtract(0, 0.4, 0), 0.6,
                        new DustParticleOptions(0xA0FF70, 1.3f), p -> {
                    klap(p, 1.0, Schade.Soort.MAGIE, "sporenschicht");
                    Statussen.geef(p, Status.GESPOREN, 40, Math.max(1.0, basisSchade(mobLevel()) * 0.2), this);
                });
            }
            // VAHOEG voor alle mobs in de buurt, KNUFFELSCHILD voor de zwakste andere
            if (--buffPauze <= 0) {
                // The buff pulse repeats every 160 ticks.
                buffPauze = 160;
                VadsrijkMob zwakste = null;
                // Every VadsrijkMob within 10 blocks that is not geplofd gets VAHOEG for 120
                // ticks, including the priest itself if it matches.
                for (VadsrijkMob m : sl.getEntitiesOfClass(VadsrijkMob.class, getBoundingBox().inflate(10), m -> !m.geplofd())) {
                    Statussen.geef(m, Status.VAHOEG, 120, 0.25, this);
                    sl.sendParticles(ParticleTypes.WITCH, m.getX(), m.getY() + m.getBbHeight() + 0.2, m.getZ(), 5, 0.3, 0.2, 0.3, 0);
                    // The weakest mob is the one with the lowest vads fraction, leaving out the
                    // priest itself, and ties keep the first one found. For example, 40/100 = 0.4
                    // beats 30/60 = 0.5.
                    if (m != this && (zwakste == null || m.vads() / m.maxVads() < zwakste.vads() / zwakste.maxVads())) zwakste = m;
                }
                // The shield is worth 20% of the chosen mob's maximum vads and lasts 160 ticks.
                if (zwakste != null) Statussen.geef(zwakste, Status.KNUFFELSCHILD, 160, zwakste.maxVads() * 0.2, this);
                // The spell animation and sound play every pulse, whether or not any mob was
                // buffed.
                speel("spreuk");
                sl.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_WOLOLO, SoundSource.HOSTILE, 0.8f, 1.6f);
            }
        }
    }
}
