/*
 * Three zone-3 creatures, each running its attacks from a server-side tick state machine layered
 * on the superclass tick, with every counter decremented once per tick. Kaasschutter keeps its
 * distance, looks for higher ground, then holds a telegraphed aim for 20 ticks before firing one
 * or three projectile traces. Schorsmarter marks a landing circle, winds up, leaps with a computed
 * velocity and deals area damage when it lands. GrauweWesp circles its target through the flying
 * steering hook, stings on a cooldown and, under a contract, spawns three small copies once below
 * half its vads.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import java.util.EnumSet;

import javax.annotation.Nullable;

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
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** Zone 3-wezens: Kaasschutter, Schorsmarter, Grauwe Wesp. */
public final class Takken {

    /**
     * Only a holder for the nested creature classes, so it is never instantiated.
     */
    private Takken() {
    }

    // ---- IJzeren Kaasschutter — mikt en schiet een kaaskogel ----
    public static class Kaasschutter extends Z3Wezen {
        public static final int MIK = 1;
        /**
         * mik is -1 when idle and counts down while aiming; mikPauze and hoogtePauze are cooldowns
         * for the next aim and the next high-ground search, so the first aim comes no sooner than
         * 50 ticks.
         */
        private int mik = -1, mikPauze = 50, hoogtePauze = 40;
        /**
         * Fixed when aiming starts, so the shot follows the telegraphed line even if the target
         * moves during the wind-up.
         */
        private Vec3 mikVan, mikRichting;

        public Kaasschutter(EntityType<? extends Monster> t, Level l) {
            super(t, l);
        }

        @Override public String naam() { return "kaasschutter"; }
        @Override public WezenAard wezenAard() { return WezenAard.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int m) { return vads3(36, m); }
        @Override protected double basisSchade(int m) { return schade3(8, m); }
        @Override public int xp() { return xp3(1.0); }
        @Override public double aggroBereik() { return 15; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }
        @Override protected String houdingAnim(int s) { return s == MIK ? "mik" : null; }

        @Override
        protected void registerGoals() {
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16f));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        }

        @Override
        public void tick() {
            super.tick();
            // The same early-return guard as Schorsmarter: nothing below runs on the client, while
            // exploded, without AI or while silenced.
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            if (!geldig(doel)) {
                // Losing the target mid-aim cancels the shot and clears the aim pose; mikVan and
                // mikRichting are simply overwritten by the next aim.
                if (mik >= 0) { mik = -1; zetHouding(0); }
                return;
            }
            if (mik > 0) {                       // mik: 1 sec houden, dan kaaskogel
                getNavigation().stop();
                lookAt(doel, 30, 30);
                // Fires on the tick the countdown reaches 0, so 20 ticks after the aim began.
                if (--mik == 0) {
                    zetHouding(0);
                    speel("spuug");
                    sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.5f, 1.8f);
                    sl.sendParticles(ParticleTypes.SMOKE, getX() + mikRichting.x, getY() + 1.3, getZ() + mikRichting.z,
                            6, 0.1, 0.1, 0.1, 0.02);
                    // De Kapitein schiet een brede salvo van drie kaasballen.
                    boolean kapitein = "kapitein_kaaskop".equals(contract());
                    // r runs from -1 to 1 for the Kapitein (three shots at -14, 0 and +14
                    // degrees); otherwise only r = 0.
                    for (int r = kapitein ? -1 : 0; r <= (kapitein ? 1 : 0); r++) {
                        double r2 = Math.toRadians(14 * r);
                        // Rotates the aim about the vertical axis and keeps its y part, so side
                        // shots spread horizontally at the same pitch.
                        Vec3 rr = new Vec3(
                                mikRichting.x * Math.cos(r2) - mikRichting.z * Math.sin(r2), mikRichting.y,
                                mikRichting.x * Math.sin(r2) + mikRichting.z * Math.cos(r2));
                    // Each shot traces 22 blocks along the rotated direction; the callback runs
                    // for every entity it hits.
                    Effecten.schiet(sl, mikVan, mikVan.add(rr.scale(22)), 0.9,
                            new DustParticleOptions(0xF2C94A, 1.5f), raak -> {
                                if (voor(raak)) {
                                    klap(raak, 1.7, Schade.Soort.AFSTAND, "kaaskogel");
                                    // Burn strength is half the mob level with a floor of 1, e.g.
                                    // level 5 gives 2.5 and level 1 gives 1.
                                    Hulp.status(raak, Status.BRANDEND, 50, Math.max(1, mobLevel() * 0.5), this);
                                }
                            });
                    }
                    mik = -1;
                }
                return;
            }
            double h = distanceTo(doel);
            // Under 5 blocks it retreats 7 blocks directly away from the target; paths are only
            // reissued every 10 ticks to avoid replanning each tick.
            if (h < 5 && tickCount % 10 == 0) {   // eerst uit de buurt
                Vec3 weg = Hulp.richting(doel.position(), position());
                getNavigation().moveTo(getX() + weg.x * 7, getY(), getZ() + weg.z * 7, 1.35);
            } else if (h > 13 && tickCount % 10 == 0) {
                getNavigation().moveTo(doel, 1.0);
            } else if (--hoogtePauze <= 0) {      // zoek hoger terrein
                hoogtePauze = 80;
                Vec3 top = null;
                for (int i = 0; i < 6; i++) {
                    double h2 = getRandom().nextDouble() * Math.PI * 2;
                    // Samples six random points on a 6-block circle, 4 blocks up, and keeps the
                    // one whose grond value is highest and more than 1.5 above its own Y.
                    Vec3 p = position().add(Math.cos(h2) * 6, 4, Math.sin(h2) * 6);
                    double gr = grond(p);
                    if (gr > getY() + 1.5 && (top == null || gr > top.y)) top = new Vec3(p.x, gr, p.z);
                }
                if (top != null) getNavigation().moveTo(top.x, top.y, top.z, 1.1);
            }
            // The cooldown ticks on every targeted tick, but an aim starts only within 17 blocks
            // and with line of sight; on failure it retries each tick until both hold.
            if (--mikPauze <= 0 && h < 17 && hasLineOfSight(doel)) {
                mikPauze = 70 + getRandom().nextInt(30);
                mik = 20;
                zetHouding(MIK);
                mikVan = position().add(0, 1.2, 0);
                mikRichting = doel.position().add(0, 1, 0).subtract(mikVan).normalize();
                // The warning line is drawn flat: the y part is dropped before scaling to 17
                // blocks, while the shot itself keeps the full 3D direction.
                Telegraaf.lijn(sl, position(), position().add(mikRichting.multiply(1, 0, 1).normalize().scale(17)), 1.3, 20, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.HOSTILE, 1f, 0.8f);
            }
        }
    }

    // ---- Schorsmarter — sprong met valaanval ----
    public static class Schorsmarter extends Z3Wezen {
        public static final int SPRONG = 1;
        /**
         * sprong is -1 when idle and counts the wind-up; landen counts the ticks in the air;
         * landPlek is the impact centre.
         */
        private int sprong = -1, sprongPauze = 50, landen;
        private Vec3 landPlek;

        public Schorsmarter(EntityType<? extends Monster> t, Level l) {
            super(t, l);
        }

        @Override public String naam() { return "schorsmarter"; }
        @Override public WezenAard wezenAard() { return WezenAard.BEEST; }
        @Override protected double basisVads(int m) { return vads3(34, m); }
        @Override protected double basisSchade(int m) { return schade3(7, m); }
        @Override public int xp() { return xp3(1.0); }
        @Override public double aggroBereik() { return 12; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.FOX_AGGRO; }
        @Override protected String houdingAnim(int s) { return s == SPRONG ? "sprong" : null; }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.25, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            if (landen > 0) {
                // Parsed as (--landen < 14 && onGround()) || landen == 0: impact comes on the
                // first grounded tick after at least 8 airborne ticks, or after 22 ticks
                // regardless.
                if (--landen < 14 && onGround() || landen == 0) {
                    landen = 0;
                    zetHouding(0);
                    speel("aanval");
                    sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.2, getZ(), 10, 0.6, 0.1, 0.6, 0.03);
                    // Damage is centred on the marked spot, not on where the creature actually
                    // came down.
                    klapRond(landPlek, 2.2, 1.5, Schade.Soort.MELEE, "valaanval");
                }
                return;
            }
            if (sprong >= 0) {
                getNavigation().stop();
                // Post-decrement: starting from 16, the leap happens on the 17th tick, after which
                // sprong is -1 and the airborne phase takes over.
                if (sprong-- == 0) {
                    Vec3 d = landPlek.subtract(position());
                    double t = 16;
                    // Horizontal speed spreads the distance over 16 ticks, e.g. 8 blocks in x
                    // gives 0.5 per tick; vertical speed adds 0.6 lift with a minimum of 0.75.
                    setDeltaMovement(d.x / t, Math.max(0.75, d.y / t + 0.6), d.z / t);
                    landen = 22;
                    sl.playSound(null, blockPosition(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 1.1f, 1.4f);
                }
                return;
            }
            var doel = getTarget();
            // The cooldown only ticks while a valid target exists; when the target is out of range
            // it retries after 20 ticks.
            if (geldig(doel) && --sprongPauze <= 0) {
                double h = distanceTo(doel);
                if (h > 3 && h < 10) {
                    sprongPauze = 90 + getRandom().nextInt(40);
                    sprong = 16;
                    zetHouding(SPRONG);
                    // The landing spot is locked to the target's position at wind-up, so a target
                    // that moves away can dodge the impact.
                    landPlek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                    Telegraaf.cirkel(sl, landPlek, 2.2, 16, 0xFF2A2A);
                } else sprongPauze = 20;
            }
        }
    }

    // ---- Grauwe Wesp — vliegt, steekt, splitst (moeder bij halve vads) ----
    public static class GrauweWesp extends Z3Vliegwezen {
        /**
         * steek is the sting cooldown; gesplitst goes from 0 to 1 once the split has happened.
         */
        private int steek = 30, gesplitst;

        public GrauweWesp(EntityType<? extends Monster> t, Level l) {
            super(t, l);
        }

        @Override public String naam() { return "grauwe_wesp"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override protected double basisVads(int m) { return vads3(30, m); }
        @Override protected double basisSchade(int m) { return schade3(5.5, m); }
        @Override public int xp() { return xp3(1.0); }
        @Override public double aggroBereik() { return 11; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.BEE_LOOP_AGGRESSIVE; }
        @Override protected double snelheid() { return 0.20; }
        @Override protected double minHoogte() { return 0.8; }

        @Override
        @Nullable
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // Returns null when there is no target.
            if (doel == null) return null;
            // Advancing 0.12 radians per call completes one orbit in about 52 calls.
            hoek += 0.12;                                // cirkelt rond het doel
            if (tickCount % 40 == 0)
                sl.playSound(null, blockPosition(), SoundEvents.BEE_LOOP_AGGRESSIVE, SoundSource.HOSTILE, 0.7f, 0.8f);
            if (--steek <= 0) {
                steek = 26 + getRandom().nextInt(12);
                // The voor check only receives the target when it is a Player and gets null
                // otherwise; the cooldown resets whether or not the sting lands.
                if (distanceTo(doel) < 3.5 && voor(doel instanceof Player p ? p : null)) {
                    speel("aanval");
                    klap(doel, 0.75, Schade.Soort.MELEE, "steek");
                    if (getRandom().nextInt(3) == 0)
                        Hulp.status(doel, Status.GESPOREN, 60, Math.max(1, mobLevel() * 0.3), this);
                }
                // On a sting tick it steers straight at the target's centre, even when the sting
                // was out of range.
                return doel.position().add(0, 1, 0);
            }
            // Orbit of radius 2.4 around the target, with height bobbing between 0.9 and 1.9 at
            // twice the orbit frequency.
            return doel.position().add(Math.cos(hoek) * 2.4, 1.4 + Math.sin(hoek * 2) * 0.5, Math.sin(hoek) * 2.4);
        }

        @Override
        public void tick() {
            super.tick();
            // Unlike the other two creatures, only the client side and exploded state are checked,
            // so the split still happens without AI or while silenced.
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            // De Moeder-Wesp splitst één keer onder de helft van haar vads: ze roept een drietal broedjes
            // (kleine wespen).
            if ("moeder_wesp".equals(contract()) && gesplitst == 0 && vads() < maxVads() * 0.5) {
                // The flag is set before spawning, so the split happens only once even if vads
                // stays below half.
                gesplitst = 1;
                Hulp.zeg(sl, this, "moeder_wesp.splits");
                sl.playSound(null, blockPosition(), SoundEvents.BEEHIVE_EXIT, SoundSource.HOSTILE, 1.5f, 0.6f);
                for (int i = 0; i < 3; i++) {
                    // roep may return null, in which case that child is skipped; each child is
                    // made small and given the mother's level and element with no affixes.
                    var wesp = roep(sl, getType(), mobLevel(), i);
                    if (wesp != null) { wesp.zetKlein(true); wesp.stelIn(mobLevel(), element(), false, EnumSet.noneOf(Affix.class)); }
                }
            }
        }
    }
}
