/*
 * Holds four hostile field creatures as nested subclasses of Z3Wezen. After standaardDoelen sets
 * up the ordinary chase, each drives its special attack from its server-side tick() with integer
 * countdown fields rather than AI goals. Every tick returns early on the client and when
 * geplofd(), so the timers only run on the server. Rotzwijn moves through scrape, charge and dizzy
 * states kept in houding() plus a fase counter. Wortelslang alternates between hiding and
 * surfacing under a marked spot. MikaSchimmelboer keeps its own list of timed ground fields and
 * summons Schimmelbolletje, which removes itself after a fixed lifetime.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;

public final class Velden {
    private Velden() {}

    /** Rotzwijn — schraapt, waarschuwt met een lijn en stormt dan rechtdoor over het veld. */
    public static class Rotzwijn extends Z3Wezen {
        /**
         * Houding values passed to zetHouding; 0 stands for no special state, which houdingAnim
         * maps to null.
         */
        public static final int SCHRAAP = 1, STORM = 2, DUIZELIG = 3;
        /**
         * fase is the countdown of the running state, -1 when idle; stormPauze holds the charge
         * cooldown and starts at 60; stormen counts chained charges for the ouwe_rotkeiler
         * contract.
         */
        private int fase = -1, stormPauze = 60, stormen;
        private Vec3 richting;
        /**
         * Players already struck in the current charge, so each takes the stormloop blow at most
         * once per charge; it is cleared whenever a charge begins.
         */
        private final Set<UUID> geraakt = new HashSet<>();

        public Rotzwijn(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "rotzwijn"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override protected double basisVads(int l) { return vads3(66, l); }
        @Override protected double basisSchade(int l) { return schade3(9.5, l); }
        @Override public int xp() { return xp3(1.2); }
        @Override public double aggroBereik() { return 12.0; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.HOGLIN_ANGRY; }
        @Override protected String houdingAnim(int h) { return h == SCHRAAP ? "schraap" : h == STORM ? "storm" : h == DUIZELIG ? "duizelig" : null; }

        /**
         * The broad variant, chosen by contract, gets a wider hit box, a wider warning line and a
         * sticky cloud where its charge ends.
         */
        private boolean breed() { return "bramzwijn_de_brede".equals(contract()); }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.1, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;
            // lopende fase: schrapen, stormen of duizelig
            if (fase >= 0) {
                this.getNavigation().stop();
                fase--;
                if (houding() == SCHRAAP) {
                    // Dirt puffs every sixth tick, the last tick included.
                    if (fase % 6 == 0) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                            getX(), getY() + 0.1, getZ(), 8, 0.4, 0.05, 0.4, 0.1);
                    // Ending the scrape starts a 22-tick charge; because of the else-if, the STORM
                    // branch first runs on the next tick.
                    if (fase == 0) {
                        zetHouding(STORM);
                        fase = 22;
                        geraakt.clear();
                        sl.playSound(null, blockPosition(), SoundEvents.HOGLIN_ATTACK, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.7F);
                    }
                } else if (houding() == STORM) {
                    // raas in een rechte lijn
                    setDeltaMovement(richting.x * 0.75, getDeltaMovement().y, richting.z * 0.75);
                    // Yaw from atan2(-x, z) follows Minecraft's convention where yaw 0 faces +Z,
                    // so the body faces along the fixed richting.
                    setYRot((float) Math.toDegrees(Math.atan2(-richting.x, richting.z)));
                    setYBodyRot(getYRot());
                    // The hit box grows by br on each horizontal side and by 0.5 vertically: 0.7
                    // normally, 2.2 for the broad variant.
                    double br = breed() ? 2.2 : 0.7;
                    for (Player p : spelersIn(getBoundingBox().inflate(br, 0.5, br))) {
                        // geraakt.add returns false for a repeat, so the blow and push land once
                        // per player per charge, and only after voor(p) passes.
                        if (voor(p) && geraakt.add(p.getUUID())) {
                            klap(p, 2.0, Schade.Soort.MELEE, "stormloop");
                            Hulp.duw(p, richting.scale(1.1).add(0, 0.55, 0));
                        }
                    }
                    // The charge ends on a wall hit or after its 22 ticks, whichever comes first.
                    if (horizontalCollision || fase == 0) {
                        if (breed()) Effecten.wolk(sl, position(), 3.5, 140, new DustParticleOptions(0x6A8A3A, 1.0f),
                                q -> Hulp.status(q, Status.PLAKKERIG, 30, 1.0, this));
                        // For ouwe_rotkeiler, ++stormen chains one extra charge with an 18-tick
                        // scrape: after the first charge stormen is 1 and passes; after the second
                        // it is 2 and falls through to the reset.
                        if ("ouwe_rotkeiler".equals(contract()) && ++stormen < 2 && geldig(getTarget())) {
                            schraap(sl, getTarget(), 18);
                        } else {
                            stormen = 0;
                            // Only a wall hit leaves it DUIZELIG for 40 ticks; running out of time
                            // returns it straight to idle with fase -1.
                            if (horizontalCollision) {
                                zetHouding(DUIZELIG);
                                // duizelig na een botsing
                                fase = 40;
                                sl.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 1.4F, 0.6F);
                                sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() + 0.3, getZ(), 10, 0.4, 0.1, 0.4, 0.05);
                            } else {
                                zetHouding(0); fase = -1;
                            }
                        }
                    }
                } else if (houding() == DUIZELIG) {
                    if (fase == 0) { zetHouding(0); fase = -1; }
                }
                // Returning here keeps the charge cooldown below from counting while any state
                // runs.
                return;
            }
            LivingEntity doel = getTarget();
            // The || short-circuits, so stormPauze only counts down on ticks with a valid target.
            if (!geldig(doel) || --stormPauze > 0) return;
            // A charge needs the target strictly between 4 and 16 blocks away and in sight;
            // otherwise stormPauze, already at or below zero, lets the check repeat next tick.
            if (distanceTo(doel) <= 4 || distanceTo(doel) >= 16 || !hasLineOfSight(doel)) return;
            // Cooldown of 130 to 189 ticks before the next attempt.
            stormPauze = 130 + getRandom().nextInt(60);
            schraap(sl, doel, 30);
        }

        /** Begin een geschraap richting [doel]: waarschuw met een lijn, ga dan razen. */
        private void schraap(ServerLevel sl, LivingEntity doel, int ticks) {
            zetHouding(SCHRAAP);
            fase = ticks;
            // richting is fixed here, so the charge never steers after the warning and the target
            // can step out of the red line.
            richting = Hulp.richting(position(), doel.position());
            // The line reaches from here to 16 times richting ahead, passing 5.0 for the broad
            // variant or 2.2, with the scrape length as its ticks.
            Telegraaf.lijn(sl, position(), position().add(richting.scale(16)), breed() ? 5.0 : 2.2, ticks, 0xFF2A2A);
            sl.playSound(null, blockPosition(), SoundEvents.HOGLIN_ANGRY, net.minecraft.sounds.SoundSource.HOSTILE, 1.4F, 0.8F);
        }

        public boolean duizelig() { return houding() == DUIZELIG; }

    }

    /** Wortelslang — duikt onder de grond en komt onder haar doel omhoog om te bijten. */
    public static class Wortelslang extends Z3Wezen {
        /**
         * OP is the surfaced pose; houding 9, animated as onder, is the underground pose.
         */
        public static final int OP = 1;
        /**
         * fase counts down the 16-tick approach while hidden; boven counts the ticks left above
         * ground after surfacing; pauze throttles new approaches and starts at 40.
         */
        private int fase = -1, boven, pauze = 40;
        /**
         * Surfacing spot, taken at the target's ground position when an approach begins.
         */
        private Vec3 plek;

        public Wortelslang(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "wortelslang"; }
        @Override public WezenAard wezenAard() { return WezenAard.BEEST; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int l) { return vads3(52, l); }
        @Override protected double basisSchade(int l) { return schade3(9, l); }
        @Override public int xp() { return xp3(1.1); }
        @Override public double aggroBereik() { return 12.0; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SNIFFER_DIGGING; }
        @Override protected String houdingAnim(int h) { return h == OP ? "omhoog" : h == 9 ? "onder" : null; }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.15, true);
        }

        // Wortelslang kan nooit aanvallen terwijl ze onder de grond zit.
        @Override
        public void aanval(LivingEntity doel) {
            if (verborgen()) return; // onder de grond kan ze niet bijten
            super.aanval(doel);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            // zonder doel begint ze in de eerste ticks onder de grond
            if (tickCount < 3 && doel == null) zetHouding(9);
            if (verborgen()) {
                // ondergronds: zoek iemand om boven te springen
                if (fase > 0) {
                    this.getNavigation().stop();
                    fase--;
                    if (fase == 0) {
                        // kom op bij de waarschuwing
                        snapTo(plek.x, plek.y, plek.z, getYRot(), 0);
                        zetHouding(0);
                        speel("speciaal");
                        // After surfacing it stays up for 120 ticks before diving again.
                        boven = 120;
                        sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.6F);
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                                plek.x, plek.y + 0.3, plek.z, 40, 0.8, 0.3, 0.8, 0.2);
                        // Only players within 2.2 of plek are bitten and thrown upward, matching
                        // the circle drawn when the approach began; a target that moved away is
                        // missed.
                        for (Player p : spelersRond(plek, 2.2)) if (voor(p)) {
                            klap(p, 1.8, Schade.Soort.MELEE, "wortelbeet");
                            Hulp.duw(p, new Vec3(0, 0.9, 0));
                        }
                        // The sapsie contract also leaves a sticky cloud at the surfacing spot.
                        if ("slangenkoningin_sapsie".equals(contract()))
                            Effecten.wolk(sl, plek, 3.0, 160, new DustParticleOptions(0x3FD0C0, 1.1f),
                                    q -> Hulp.status(q, Status.PLAKKERIG, 30, 1.0, this));
                    } else if (fase % 3 == 0 && geldig(doel)) {
                        // spoor van aarde naar het doel
                        Vec3 a = position(), b = doel.position();
                        // The trail point moves from the snake toward the target's current spot as
                        // fase falls: at fase 15 it lies 1/16 of the way, at fase 3 it lies 13/16;
                        // fase 0 is handled above, so the trail never reaches the target.
                        Vec3 p = a.add(b.subtract(a).scale(1.0 - fase / 16.0));
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                                p.x, grond(p) + 0.1, p.z, 6, 0.3, 0.05, 0.3, 0.05);
                    }
                    return;
                }
                // pauze only counts down with a valid target, and an approach also needs that
                // target within 16 blocks.
                if (geldig(doel) && --pauze <= 0 && distanceTo(doel) < 16) {
                    pauze = 20;
                    // 16 approach ticks, the same 16 passed to the warning circle.
                    fase = 16;
                    // The spot is locked now, so the bite lands where the target stood when
                    // warned.
                    plek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                    sl.playSound(null, blockPosition(), SoundEvents.SNIFFER_DIGGING, net.minecraft.sounds.SoundSource.HOSTILE, 1.4F, 0.6F);
                    Telegraaf.cirkel(sl, plek, 2.2, 16, 0xFF2A2A);
                }
                return;
            }
            // boven de grond: na de aanval weer onderduiken
            if (boven > 0 && --boven == 0 || (!geldig(doel) && tickCount % 40 == 0 && boven <= 0)) {
                zetHouding(9);
                speel("spuug");
                // After diving it needs 50 ticks with a valid target before the next approach.
                pauze = 50;
                boven = 0;
                sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                        getX(), getY() + 0.2, getZ(), 20, 0.5, 0.2, 0.5, 0.1);
            }
        }
    }

    /** Mika Schimmelboer — sproeit schimmelvelden onder het doel en roept schimmelbolletjes op. */
    public static class MikaSchimmelboer extends Z3Wezen {
        public static final int SPROEI = 1;
        /**
         * sproei is the spray countdown, -1 when not spraying; sproeiPauze and roepPauze are
         * cooldowns starting at 50 and 120 that only count on ticks with a valid target.
         */
        private int sproei = -1, sproeiPauze = 50, roepPauze = 120;
        /**
         * velden and veldTijd are parallel lists: index i holds a field's ground spot and its
         * remaining ticks, and every add or remove touches both.
         */
        private final List<Vec3> velden = new ArrayList<>();
        private final List<Integer> veldTijd = new ArrayList<>();

        public MikaSchimmelboer(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "mika_schimmelboer"; }
        @Override public WezenAard wezenAard() { return WezenAard.MIKA; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int l) { return vads3(48, l); }
        @Override protected double basisSchade(int l) { return schade3(8.5, l); }
        @Override public int xp() { return xp3(1.0); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }
        @Override protected String houdingAnim(int h) { return h == SPROEI ? "mik" : null; }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.0, true);
        }

        /** Huidig aantal werkende schimmelvelden. */
        public int velden() { return velden.size(); }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;
            // werkende velden aftellen en laten werken
            for (int i = velden.size() - 1; i >= 0; i--) {
                Vec3 v = velden.get(i);
                // Ticks decrement before the check: a field stored with 240 is active from t=239
                // down to 1 and is removed when t hits 0.
                int t = veldTijd.get(i) - 1;
                if (t <= 0) { velden.remove(i); veldTijd.remove(i); continue; }
                veldTijd.set(i, t);
                if (t % 4 == 0) sl.sendParticles(new DustParticleOptions(0x7C93A8, 1.2f),
                        v.x, v.y + 0.2, v.z, 6, 1.4, 0.05, 1.4, 0.0);
                // Every 20 ticks, players within 2.6 get GESPOREN for 60 with strength max(1.0,
                // level × 0.35): level 5 gives 1.75, level 2 gives 0.7, raised to 1.0; that makes
                // 11 applications per field, at t=220 down to 20.
                if (t % 20 == 0) for (Player p : spelersRond(v, 2.6)) if (voor(p))
                    Hulp.status(p, Status.GESPOREN, 60, Math.max(1.0, mobLevel() * 0.35), this);
            }
            if (stil()) return;
            LivingEntity doel = getTarget();
            // bezig met sproeien: na het aftellen een schimmelveld onder het doel
            if (sproei >= 0) {
                // sproei counts 18 down to 0 while standing still, so the field lands on the 19th
                // tick after the warning starts.
                this.getNavigation().stop();
                // Post-decrement: the check sees 0 and leaves -1, so if the target is invalid at
                // that moment no field is placed and the else-if resets the pose.
                if (sproei-- == 0 && geldig(doel)) {
                    zetHouding(0);
                    speel("spuug");
                    // het veld ligt op de grond onder het doel
                    Vec3 v = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                    sl.playSound(null, blockPosition(), SoundEvents.BREWING_STAND_BREW, net.minecraft.sounds.SoundSource.HOSTILE, 1.2F, 0.6F);
                    for (int i = 1; i <= 8; i++) {
                        // Eight puffs run from 1.4 above the caster to 1.4 above the field, lifted
                        // by sin(i/8·π)×1.5, so the arc peaks 1.5 higher at i = 4 and meets the
                        // straight line at i = 8.
                        Vec3 p = position().add(0, 1.4, 0).add(v.subtract(position()).scale(i / 8.0)).add(0, Math.sin(i / 8.0 * Math.PI) * 1.5, 0);
                        sl.sendParticles(new DustParticleOptions(0x7C93A8, 1.0f), p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0);
                    }
                    velden.add(v);
                    veldTijd.add(240);
                    // At most four fields exist; a fifth drops the oldest at index 0.
                    if (velden.size() > 4) { velden.remove(0); veldTijd.remove(0); }
                } else if (sproei < 0) zetHouding(0);
                return;
            }
            if (!geldig(doel)) return;
            // sproeiPauze keeps counting past zero while the target is 12 or more blocks away, so
            // a spray follows as soon as the target comes within 12.
            if (--sproeiPauze <= 0 && distanceTo(doel) < 12) {
                // Next spray in 90 to 129 ticks.
                sproeiPauze = 90 + getRandom().nextInt(40);
                sproei = 18;
                zetHouding(SPROEI);
                // The circle marks where the target stands now, but the field goes where it stands
                // when the countdown ends; its 2.6 matches the field's effect radius.
                Telegraaf.cirkel(sl, new Vec3(doel.getX(), grond(doel.position()), doel.getZ()), 2.6, 18, 0xA040FF);
            }
            // roept schimmelbolletjes op
            if (--roepPauze <= 0) {
                // After the first call at 120 ticks, it calls two Schimmelbolletjes every 400
                // ticks, at its own level minus 2 but at least 1.
                roepPauze = 400;
                Hulp.zeg(sl, this, "schimmelboer.roep");
                for (int i = 0; i < 2; i++)
                    roep(sl, Z3WezensRegistry.SCHIMMELBOLLETJE.get(), Math.max(1, mobLevel() - 2), i);
            }
        }

    }

    /** Schimmelbolletje — klein opgeroepen wezen dat bij een beet soms sporen achterlaat. */
    public static class Schimmelbolletje extends Z3Wezen {
        /**
         * Lifetime in ticks, counted down in tick().
         */
        private int leven = 800;
        public Schimmelbolletje(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "schimmelbolletje"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override public Element standaardElement() { return Element.WATER; }
        @Override protected double basisVads(int l) { return vads3(12, l); }
        @Override protected double basisSchade(int l) { return schade3(4, l); }
        @Override public int xp() { return xp3(0.25); }
        @Override protected String loopAnim() { return "hop"; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SLIME_SQUISH_SMALL; }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.2, false);
        }

        @Override
        public void tick() {
            super.tick();
            // Unlike the others, this check ignores isNoAi(), so the lifetime runs out even
            // without AI.
            if (level().isClientSide() || geplofd()) return;
            if (--leven <= 0) discard(); // verdwijnt na 800 ticks
        }

        @Override
        public void aanval(LivingEntity doel) {
            super.aanval(doel);
            // One chance in three per bite: GESPOREN for 40 with strength max(1.0, level × 0.25);
            // level 6 gives 1.5.
            if (getRandom().nextInt(3) == 0)
                Hulp.status(doel, Status.GESPOREN, 40, Math.max(1.0, mobLevel() * 0.25), this);
        }
    }
}
