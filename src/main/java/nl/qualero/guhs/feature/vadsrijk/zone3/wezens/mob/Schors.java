/*
 * Defines three hostile zone-3 creatures as nested classes, each with its own attack cycle and a
 * moment when it is weak. Each creature keeps its timers in int fields that count down once per
 * call: the crawler and the golem run from tick(), while the flyer runs from stuur(), whose
 * returned point it steers toward. Poses set with zetHouding serve both as behavioural state and,
 * through houdingAnim, as animation names. Big attacks show a warning first with Telegraaf.cirkel,
 * and the attack lands only once the matching countdown reaches zero.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;

/**
 * Schors-wezens: Schorskruiper, Lantaarnloze en Harsgolem. Elk met
 * een eigen trucje en een moment waarop ze kwetsbaar zijn.
 */
public final class Schors {
    private Schors() {}

    // === 1. Schorskruiper — spuugt web, verstopt zich en springt tevoorschijn als je nadert ===
    public static class Schorskruiper extends Z3Wezen {
        /**
         * webPauze is the number of ticks until the next web shot. verveeld starts at 239, so a
         * freshly spawned crawler with no target passes 240 on its second tick and hides at once.
         */
        private int webPauze = 50, verveeld = 239;
        public Schorskruiper(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "schorskruiper"; }
        @Override public WezenAard wezenAard() { return WezenAard.BEEST; }
        @Override protected double basisVads(int lvl) { return vads3(44, lvl); }
        @Override protected double basisSchade(int lvl) { return schade3(8, lvl); }
        @Override public int xp() { return xp3(1.0); }
        /**
         * While hidden it never aggroes at range and only reacts to players who come close, in the
         * scan in tick().
         */
        @Override public double aggroBereik() { return verborgen() ? 0 : 10; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SPIDER_AMBIENT; }
        @Override protected String houdingAnim(int h) { return h == 9 ? "verstopt" : null; }
        @Override protected void registerGoals() { standaardDoelen(1.15, true); }

        @Override public void tick() {
            super.tick();
            // The rest of tick runs only on the server, with AI on and the creature neither
            // geplofd nor stil. The ServerLevel binding is needed for the sounds and particles.
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            if (verborgen()) {
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // The ambush scan runs every 5th tick only, but movement is frozen on every tick.
                if (tickCount % 5 != 0) return;
                // The box reaches 4 blocks sideways and 2.5 vertically. Only the first player for
                // whom voor holds triggers the ambush, because of the break.
                for (Player p : spelersIn(getBoundingBox().inflate(4, 2.5, 4))) {
                    if (!voor(p)) continue;
                    zetHouding(0); speel("speciaal");
                    sl.playSound(null, blockPosition(), SoundEvents.SPIDER_HURT, SoundSource.HOSTILE, 1.4f, 0.6f);
                    sl.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
                    sl.sendParticles(new DustParticleOptions(0x6B5A4A, 1.4f), getX(), getY() + 0.4, getZ(), 24, 0.6, 0.3, 0.6, 0.0);
                    klap(p, 1.4, Schade.Soort.MELEE, "verrassing");
                    // The push points from the crawler to the player at 0.6 strength plus 0.4
                    // upward, which throws the victim back and up.
                    Hulp.duw(p, Hulp.richting(position(), p.position()).scale(0.6).add(0, 0.4, 0));
                    setTarget(p); verveeld = 0;   // springt tevoorschijn bij de eerste speler — gaat direct achterna
                    break;
                }
                return;
            }
            // zonder geldig doel: na 240 ticks verveeld en weer verstoppen
            LivingEntity doel = getTarget();
            // The boredom count only grows on ticks without a valid target. Any tick with a valid
            // target resets it in the next step.
            if (!geldig(doel)) {
                if (++verveeld > 240) { verveeld = 0; zetHouding(9); }
                return;
            }
            verveeld = 0;
            // The pre-decrement runs on every tick with a valid target, so the pause can go below
            // zero while the range (2.5 to 12) or sight check fails. The shot then fires on the
            // first tick all checks pass.
            if (--webPauze <= 0 && distanceTo(doel) > 2.5 && distanceTo(doel) < 12 && hasLineOfSight(doel)) {
                // The next shot comes after 90 to 119 ticks.
                webPauze = 90 + getRandom().nextInt(30);
                speel("spuug");
                sl.playSound(null, blockPosition(), SoundEvents.SPIDER_STEP, SoundSource.HOSTILE, 1f, 1.5f);
                Effecten.schiet(sl, position().add(0, 0.6, 0), doel.getEyePosition().subtract(0, 0.6, 0), 0.6, new DustParticleOptions(0xE8E2D2, 1.3f), p -> {
                    // A hit makes the player sticky for 60 ticks and leaves a cloud at their
                    // position that makes whoever it touches sticky for 30 ticks.
                    if (voor(p)) { klap(p, 0.8, Schade.Soort.AFSTAND, "web"); Hulp.status(p, Status.PLAKKERIG, 60, 1, this);
                        Effecten.wolk(sl, p.position(), 1.8, 100, new DustParticleOptions(0xD8D2C4, 0.9f), q -> Hulp.status(q, Status.PLAKKERIG, 30, 1, this)); }
                });
            }
        }
    }

    // === 2. Lantaarnloze — zwevende geest, blaast zijn lantaarn uit; gedoofd is hij kwetsbaar ===
    public static class Lantaarnloze extends Z3Vliegwezen {
        /**
         * Pose codes: BLAAS is the wind-up before blowing, UIT means the lantern is out. Pose 0 is
         * the normal lit state.
         */
        public static final int BLAAS = 1, UIT = 2;
        /**
         * blaas is the blow countdown and is inactive while negative. uit counts the ticks the
         * lantern stays out. blaasPauze and schot are cooldowns.
         */
        private int blaas = -1, blaasPauze = 80, uit = 0, schot = 50;
        public Lantaarnloze(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "lantaarnloze"; }
        @Override public Z3Wezen.WezenAard wezenAard() { return Z3Wezen.WezenAard.GEEST; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int lvl) { return vads3(40, lvl); }
        @Override protected double basisSchade(int lvl) { return schade3(8, lvl); }
        @Override public int xp() { return xp3(1.0); }
        @Override public double aggroBereik() { return 13; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SOUL_ESCAPE.value(); }
        @Override protected String houdingAnim(int h) { return h == BLAAS ? "blaas" : h == UIT ? "uit" : null; }
        public boolean lantaarnUit() { return houding() == UIT; }

        /**
         * Returns SUCCESS on both sides while the lantern is out. Only the server copy actually
         * relights it.
         */
        @Override protected InteractionResult mobInteract(Player p, InteractionHand h) {
            if (lantaarnUit() && !geplofd() && voor(p)) {
                if (level() instanceof ServerLevel sl) aansteken(sl);
                return InteractionResult.SUCCESS;
            }
            return super.mobInteract(p, h);
        }
        /** rechtsklik op de gedoofde lantaarn = vuur aan; het wezen raakt even verdoofd. */
        public void aansteken(ServerLevel sl) {
            // Clearing uit along with the pose stops the countdown in stuur from changing the pose
            // again. The creature is stunned for 100 ticks.
            uit = 0; zetHouding(0); Statussen.geef(this, Status.VERDOOFD, 100, 1, null);
            sl.sendParticles(ParticleTypes.FLAME, getX(), getY() + 1.2, getZ(), 20, 0.3, 0.3, 0.3, 0.02);
            sl.sendParticles(new DustParticleOptions(0xFFC86A, 1.5f), getX(), getY() + 1.2, getZ(), 20, 0.5, 0.5, 0.5, 0.0);
            sl.playSound(null, blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1f, 1.2f);
            Hulp.zeg(sl, this, "lantaarn.aan");
        }
        @Override protected double snelheid() { return 0.12; }
        @Override @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // Once a blow is armed, every call holds position until it fires. Starting at 20, the
            // blow lands on the 21st call, when blaas goes from 0 to -1.
            if (blaas >= 0) { if (blaas-- == 0) {
                // blaast de lantaarn uit — duisternis voor spelers in de buurt
                zetHouding(UIT); uit = 160; speel("speciaal");
                sl.playSound(null, blockPosition(), SoundEvents.CANDLE_EXTINGUISH, SoundSource.HOSTILE, 1.6f, 0.6f);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 30, 3, 0.6, 3, 0.02);
                // Darkness lasts 120 ticks and reaches players within 6 blocks. The lantern stays
                // out for 160 ticks.
                for (Player p : spelersRond(position(), 6)) if (voor(p)) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0, false, false));
            } return position(); }
            // This runs before the target check, so a dark lantern relights after 160 ticks even
            // when there is no target.
            if (uit > 0 && --uit == 0) zetHouding(0);
            if (doel == null) return null;
            // A new blow only starts while the lantern is lit. The pause is still decremented on
            // each tick with a target and is reset to 180 to 239 ticks.
            if (--blaasPauze <= 0 && uit <= 0) {
                blaasPauze = 180 + getRandom().nextInt(60); blaas = 20; zetHouding(BLAAS);
                Telegraaf.cirkel(sl, position(), 6, 20, 0x8A8A8A);
                return position();
            }
            if (--schot <= 0 && distanceTo(doel) < 14 && hasLineOfSight(doel)) {
                schot = 55 + getRandom().nextInt(20); speel("spreuk");
                sl.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1f, 1.4f);
                Effecten.schiet(sl, position().add(0, 1.3, 0), doel.getEyePosition(), 0.55, new DustParticleOptions(0x7FB8D8, 1.3f), p -> {
                    // The factor is read when the shot hits, not when it is fired. A shot that
                    // lands while the lantern is out does 1.5 instead of 1.1.
                    if (voor(p)) klap(p, lantaarnUit() ? 1.5 : 1.1, Schade.Soort.MAGIE, "dwaallicht");
                });
            }
            // At 0.025 radians per tick, a full orbit around the target takes about 251 ticks.
            hoek += 0.025;
            // The orbit widens to radius 6 when the target comes within 4 blocks, and it stays 2.2
            // blocks above the target.
            double r = distanceTo(doel) < 4 ? 6 : 5;
            return doel.position().add(Math.cos(hoek) * r, 2.2, Math.sin(hoek) * r);
        }
    }

    // === 3. Harsgolem — grondschok, onder 30% vads een KRISTAL-vlek op de rug ===
    public static class Harsgolem extends Z3Wezen {
        public static final int HEF = 1;
        /**
         * slag is the slam countdown and ring is the shockwave tick. Both are inactive at -1.
         */
        private int slag = -1, slagPauze = 70, ring = -1;
        /**
         * Set once health drops below 30% and never cleared. For example, with a maximum of 200 it
         * appears below 60.
         */
        private boolean kristal;
        public Harsgolem(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "harsgolem"; }
        @Override public WezenAard wezenAard() { return WezenAard.HARS; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int lvl) { return vads3(96, lvl); }
        @Override protected double basisSchade(int lvl) { return schade3(10, lvl); }
        @Override public int xp() { return xp3(1.5); }
        @Override public double aggroBereik() { return 9; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.HONEY_BLOCK_STEP; }
        @Override protected String houdingAnim(int h) { return h == HEF ? "hef" : null; }
        /** kwetsbare plek: zodra het kristal er is, telt een aanval van achteren als zwakke plek. */
        public boolean zwakkePlek(@Nullable LivingEntity bron) { return kristal && bron != null && vanAchter(bron); }
        @Override protected void registerGoals() { standaardDoelen(0.95, true); }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            if (!kristal && vads() < maxVads() * 0.3) {
                kristal = true; speel("speciaal"); Hulp.zeg(sl, this, "harsgolem.kristal");
                sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1.5f, 0.7f);
            }
            if (kristal && tickCount % 10 == 0) {   // kristalvlek op de rug, zichtbaar zwak
                // The spot sits 0.7 blocks against the voor() direction, at 70% of the body
                // height.
                Vec3 rug = position().subtract(voor().scale(0.7)).add(0, getBbHeight() * 0.7, 0);
                sl.sendParticles(new DustParticleOptions(0xFF7AC8, 1.3f), rug.x, rug.y, rug.z, 3, 0.2, 0.2, 0.2, 0.0);
            }
            // The wave runs for 21 ticks, 0 to 20. Because of integer division, the pulses at 0,
            // 10 and 20 have radii 3, 6 and 9.
            if (ring >= 0) {   // schokgolf
                if (ring % 10 == 0) {
                    double r = 3 + 3 * (ring / 10);
                    sl.sendParticles(new DustParticleOptions(0xD89A3A, 1.6f), getX(), getY() + 0.2, getZ(), 40, r * 0.7, 0.05, r * 0.7, 0.0);
                    for (Player p : spelersRond(position(), r + 0.5)) {
                        double d = p.position().distanceTo(position());
                        // Only players on the ground and farther than r - 2 are hit. This makes
                        // each pulse a band about 2.5 blocks wide, so jumping or standing close
                        // dodges it.
                        if (voor(p) && d > r - 2 && p.onGround()) klap(p, 1.2, Schade.Soort.MELEE, "schokgolf");
                    }
                }
                if (++ring > 20) ring = -1;
            }
            // While winding up, the golem stops and skips targeting. Started at 24, the slam lands
            // 25 ticks later, after the 24-tick warning circle.
            if (slag >= 0) {
                getNavigation().stop();
                if (slag-- == 0) {   // GRONDSCHOK
                    zetHouding(0); speel("klap");
                    sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 0.6f);
                    sl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 2, 1, 0.1, 1, 0.0);
                    for (Player p : spelersRond(position(), 4)) if (voor(p)) klap(p, 1.9, Schade.Soort.MELEE, "grondschok");
                    Effecten.wolk(sl, position(), 2.6, 120, new DustParticleOptions(0xC88A2A, 1.0f), p -> Hulp.status(p, Status.PLAKKERIG, 30, 1, this));
                    // bij het contract "de_harsreus" volgt na de grondschok een schokgolf
                    if ("de_harsreus".equals(contract())) ring = 0;
                }
                return;
            }
            LivingEntity doel = getTarget();
            if (!geldig(doel)) return;
            // The cooldown only counts down on ticks with a valid target and no slam in progress.
            // It resets to 110 to 149 ticks.
            if (--slagPauze <= 0 && distanceTo(doel) < 4.5) {
                slagPauze = 110 + getRandom().nextInt(40);
                slag = 24; zetHouding(HEF); Telegraaf.cirkel(sl, position(), 4, 24, 0xFF2A2A);
            }
        }
    }
}
