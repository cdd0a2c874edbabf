/*
 * Defines four hostile creatures as nested subclasses, each driven by countdown fields that its
 * server-side tick or steering method decrements and acts on when they run out. The miner
 * sometimes swaps its normal attack for a telegraphed forward pick blow, flees once at low health
 * and then spawns helper copies. The driller keeps its distance and fires a telegraphed shot along
 * an aim fixed at the start of a 20-tick wind-up. The vulture circles its target, dives onto a
 * marked ground point and then rests on the ground, while the spider spits a web shot at mid
 * range.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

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
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Verslagen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensPlekken;

/**
 * Wezens van de kloof.
 */
public final class Kloof {

    /**
     * Private so the holder class is never instantiated; only its nested classes are used.
     */
    private Kloof() {
    }

    //  MIKA MIJNWERKER
    public static class MikaMijnwerker extends Z2Wezen {
        /**
         * Pose ids passed to zetHouding and mapped to animation names by houdingAnim; pose 0 maps
         * to null and ends the pose.
         */
        public static final int HAK = 1;
        public static final int VLUCHT = 2;

        /**
         * gevlucht makes fleeing a one-time event, and helpers start with it set; hulp marks a
         * spawned helper, which gives less xp and is removed after idling.
         */
        private boolean gevlucht, hulp;
        /**
         * hak and vlucht are countdowns where -1 means idle; verveeld counts the ticks a helper
         * spends without a valid target.
         */
        private int vlucht = -1, hak = -1, verveeld;
        /**
         * Holds the attacker during the flight, because the target itself is cleared and new
         * targets are refused until vlucht reaches 0.
         */
        private LivingEntity bewaarDoel;

        public MikaMijnwerker(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "mika_mijnwerker"; }
        @Override public Aard aard() { return Aard.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int level) { return vads(46, level); }
        @Override protected double basisSchade(int level) { return schade(8, level); }
        /**
         * Example at level 5: a helper gives 20 + 20 = 40 xp and a normal miner 34 + 20 = 54.
         */
        @Override public int xp() { return (hulp ? 20 : 34) + 4 * mobLevel(); }
        @Override protected String vluchtRoep() { return "mika.weg"; }

        @Override
        protected String houdingAnim(int h) {
            return h == HAK ? "hef" : h == VLUCHT ? "ren" : null;
        }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.05, true);
        }

        @Override
        public void aanval(LivingEntity doel) {
            // Acts only when no blow is winding up and aanvalPauze has run out. One roll in three
            // starts the blow with a 40-tick pause; otherwise it uses the normal attack with a
            // 22-tick pause.
            if (hak < 0 && aanvalPauze <= 0 && level() instanceof ServerLevel sl) {
                if (getRandom().nextInt(3) == 0) {
                    hak = 14;
                    aanvalPauze = 40;
                    zetHouding(HAK);
                    // The line runs from the feet to 3 voor() lengths ahead and uses the same 14
                    // as the hak wind-up.
                    Telegraaf.lijn(sl, position(), position().add(voor().scale(3)), 1.6, 14, 0xFF2A2A);
                } else {
                    aanvalPauze = 22;
                    super.aanval(doel);
                }
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;

            if (hak >= 0) {                                 // dreun het houweel naar voren
                // Stopping navigation each tick keeps the miner in place while the blow winds up.
                getNavigation().stop();
                // The post-decrement fires when hak is 0 and leaves it at -1, so the blow lands on
                // the 15th tick after aanval set 14. The return below skips all flight logic
                // meanwhile.
                if (hak-- == 0) {
                    zetHouding(0);
                    speel("klap");
                    Vec3 v = voor();
                    for (Player p : spelersIn(getBoundingBox().inflate(3.5, 2, 3.5))) {
                        Vec3 d = p.position().subtract(position());
                        // Hits a box in front of the miner: the projection on voor() must lie
                        // between -0.3 and 3.3 and the sideways projection within 1.1. With
                        // unit-length voor(), a player 2 ahead and 0.5 aside is hit, but one 1.5
                        // aside is not.
                        if (d.dot(v) > -0.3 && d.dot(v) < 3.3 && Math.abs(d.dot(new Vec3(-v.z, 0, v.x))) < 1.1)
                            klap(p, 1.9, Schade.Soort.MELEE, "houweel");
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 1.6f);
                    sl.sendParticles(ParticleTypes.CRIT, getX() + voor().x * 2, getY() + 0.3, getZ() + voor().z * 2, 10, 0.4, 0.1, 0.4, 0.1);
                }
                return;
            }

            // Uses the saved attacker during the flight because getTarget() was cleared when the
            // flight began.
            LivingEntity doel = vlucht > 0 && geldig(bewaarDoel) ? bewaarDoel : getTarget();
            if (vlucht > 0) {                               // vlucht — rent weg van de aanvaller, roept dan hulp
                vlucht--;
                // Re-plans every 20 ticks to a point 12 blocks horizontally away from the
                // attacker. Starting from 100, this happens at 80, 60, 40, 20 and 0.
                if (vlucht % 20 == 0 && geldig(doel)) {
                    Vec3 weg = position().subtract(doel.position()).multiply(1, 0, 1);
                    // When standing on the attacker (squared length under 0.01), it runs along its
                    // facing instead of normalising a near-zero vector.
                    weg = weg.lengthSqr() < 0.01 ? voor() : weg.normalize();
                    getNavigation().moveTo(getX() + weg.x * 12, getY(), getZ() + weg.z * 12, 1.5);
                }
                // After the 100 flight ticks the pose is reset and helpers are called, with vlucht
                // now 0 so setTarget works again.
                if (vlucht == 0) {
                    zetHouding(0);
                    hulpRoepen(sl, doel);
                }
                return;
            }

            // Triggers below 30% of maxVads (for example under 30 of 100), at most once, and never
            // for helpers.
            if (!gevlucht && !hulp && vads() < maxVads() * 0.3 && geldig(doel)) {
                gevlucht = true;
                vlucht = 100;
                zetHouding(VLUCHT);
                // Passing null gets through the setTarget override, which only blocks non-null
                // targets while vlucht is positive.
                setTarget(null);
                Galm.zeg(sl, this, "mika.paniek." + getRandom().nextInt(3));
                sl.playSound(null, blockPosition(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 1.2f, 1.5f);
                bewaarDoel = doel;
            } else if (hulp && !geldig(doel)) {             // hulp zonder doel verdwijnt na een tijd
                // A helper with no valid target is removed without loot after 600 such ticks; any
                // tick with a valid target resets the count.
                if (++verveeld > 600) verslaanZonderBuit(sl);
            } else if (geldig(doel)) {
                verveeld = 0;
            }
        }

        /**
         * Prefers the saved attacker over the passed target. It spawns 1 or 2 copies at the same
         * level, marks them as helpers that have already fled, and points them and itself at that
         * target.
         */
        private void hulpRoepen(ServerLevel sl, @Nullable LivingEntity eerder) {
            LivingEntity doel = geldig(bewaarDoel) ? bewaarDoel : eerder;
            Galm.zeg(sl, this, "mika.hulp." + getRandom().nextInt(3));
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.HOSTILE, 1.2f, 1.4f);
            int n = 1 + getRandom().nextInt(2);
            for (int i = 0; i < n; i++) {
                RijkWezen w = splits(sl, getType(), mobLevel(), false, i);
                // splits may yield null or a different type, and such results are skipped.
                if (!(w instanceof MikaMijnwerker m)) continue;
                m.hulp = true;
                m.gevlucht = true;                          // hulp vlucht zelf niet meer
                sl.sendParticles(ParticleTypes.POOF, m.getX(), m.getY() + 0.8, m.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
                if (geldig(doel)) m.setTarget(doel);
            }
            if (geldig(doel)) setTarget(doel);
        }

        /**
         * Shows the smoke plume and then removes the entity through discard.
         */
        private void verslaanZonderBuit(ServerLevel sl) {
            Verslagen.rookpluim(sl, position(), getBbHeight(), Z2WezensPlekken.MIKA_FORT, null);
            discard();
        }

        @Override
        public void setTarget(@Nullable LivingEntity t) {   // tijdens de vlucht geen nieuw doel
            // A null target is still accepted so the flight can clear it; any other target is
            // dropped while fleeing, including ones from target goals.
            if (t != null && vlucht > 0) return;
            super.setTarget(t);
        }

        public boolean hulp() { return hulp; }
        public boolean gevlucht() { return gevlucht; }

        /**
         * Only the two flags are stored; the countdowns and bewaarDoel are not written, so after a
         * reload they start from their field initialisers.
         */
        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            out.putBoolean("vr_hulp", hulp);
            out.putBoolean("vr_gevlucht", gevlucht);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            // Both flags default to false when the keys are absent.
            hulp = in.getBooleanOr("vr_hulp", false);
            gevlucht = in.getBooleanOr("vr_gevlucht", false);
        }
    }

    //  MIKA BOORDER
    public static class MikaBoorder extends Z2Wezen {
        /**
         * Pose id for the aiming wind-up, mapped to "mik" by houdingAnim.
         */
        public static final int MIK = 1;

        /**
         * mik is -1 when idle and counts 20 down while aiming; mikPauze delays the first shot by
         * at least 50 ticks.
         */
        private int mik = -1, mikPauze = 50;
        /**
         * Both points are fixed when aiming starts, so the shot goes where the target stood then,
         * even if it moves during the 20 ticks.
         */
        private Vec3 mikVan, mikNaar;

        public MikaBoorder(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "mika_boorder"; }
        @Override public Aard aard() { return Aard.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int level) { return vads(38, level); }
        @Override protected double basisSchade(int level) { return schade(7.5, level); }
        @Override public int xp() { return 32 + 4 * mobLevel(); }
        @Override protected String vluchtRoep() { return "mika.weg"; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }

        @Override
        protected String houdingAnim(int h) {
            return h == MIK ? "mik" : null;
        }

        /**
         * No melee attack goal is added here; the driller's damage comes from the shot in tick.
         */
        @Override
        protected void registerGoals() {
            goalSelector.addGoal(0, new FloatGoal(this));
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14));
            goalSelector.addGoal(7, new RandomLookAroundGoal(this));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;

            LivingEntity doel = getTarget();
            if (!geldig(doel)) {
                // Losing the target cancels a pending shot and resets the pose, so the stale aim
                // points are never fired.
                if (mik >= 0) { mik = -1; zetHouding(0); }     // doel weg — mikken afbreken
                return;
            }

            if (mik > 0) {                                  // mikken — stil staan en het doel volgen
                getNavigation().stop();
                lookAt(doel, 30, 30);
                // Smoke puffs every 6 ticks while aiming.
                if (mik % 6 == 0) sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.2, getZ(), 2, 0.1, 0.1, 0.1, 0.01);
                // The pre-decrement fires when mik drops from 1 to 0, which is 20 ticks after it
                // was set.
                if (--mik == 0) {
                    zetHouding(0);
                    speel("spuug");
                    sl.playSound(null, blockPosition(), SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 1.2f, 0.6f);
                    sl.playSound(null, blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.HOSTILE, 1, 1.6f);
                    // Each player hit takes 1.7 ranged damage and 60 ticks of burning at strength
                    // max(1, level × 0.5), for example 1 at level 1 and 3 at level 6.
                    Effecten.schiet(sl, mikVan, mikNaar, 0.85, new DustParticleOptions(0xFF8A3A, 1.4f), p -> {
                        klap(p, 1.7, Schade.Soort.AFSTAND, "boorkop");
                        Statussen.geef(p, Status.BRANDEND, 60, Math.max(1, mobLevel() * 0.5), this);
                    });
                    // Back to -1, so the check above treats it as idle again.
                    mik = -1;
                }
                return;
            }

            // afstand houden tot het doel
            double d = distanceTo(doel);
            // Holds a band of 6.5 to 11 blocks, checked every 10 ticks. Closer than 6.5 it backs
            // off 5 blocks; beyond 11 it walks toward the target.
            if (d < 6.5 && tickCount % 10 == 0) {
                Vec3 weg = position().subtract(doel.position()).multiply(1, 0, 1).normalize();
                getNavigation().moveTo(getX() + weg.x * 5, getY(), getZ() + weg.z * 5, 1.1);
            } else if (d > 11 && tickCount % 10 == 0) {
                getNavigation().moveTo(doel, 1);
            }

            // mikPauze is decremented first in the condition, so it counts down on every tick with
            // a valid target and no wind-up running. A shot needs range under 16 and line of
            // sight, and the next pause is 70 to 99 ticks.
            if (--mikPauze <= 0 && d < 16 && hasLineOfSight(doel)) {
                mikPauze = 70 + getRandom().nextInt(30);
                mik = 20;
                zetHouding(MIK);
                mikVan = position().add(0, 1.1, 0);
                // Aims at 1 block above the target's feet from 1.1 above its own, and the shot
                // ends 20 blocks out.
                Vec3 r = doel.position().add(0, 1, 0).subtract(mikVan).normalize();
                mikNaar = mikVan.add(r.scale(20));
                // The telegraph is flattened to the horizontal and 16 long, while the real shot is
                // 20 long and may slope.
                Telegraaf.lijn(sl, position(), position().add(r.multiply(1, 0, 1).normalize().scale(16)), 1.4, 20, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.HOSTILE, 1, 1.5f);
            }
        }
    }

    //  KLOOFGIER
    public static class Kloofgier extends Vliegwezen {
        /**
         * houdingAnim also maps the literal pose 8 to "duik", which is set when a dive is
         * announced.
         */
        public static final int UITGEPUT = 1;

        /**
         * duik is -1 when idle, positive during the wind-up and 0 while diving; uitgeput counts
         * the rest ticks after an impact.
         */
        private int duikPauze = 80, duik = -1, uitgeput;
        private Vec3 duikPlek;

        public Kloofgier(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "kloofgier"; }
        @Override public Aard aard() { return Aard.BEEST; }
        @Override public Element standaardElement() { return Element.NATUUR; }
        @Override protected double basisVads(int level) { return vads(44, level); }
        @Override protected double basisSchade(int level) { return schade(8.5, level); }
        @Override public int xp() { return 34 + 4 * mobLevel(); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.PHANTOM_BITE; }

        @Override
        protected String houdingAnim(int h) {
            return h == UITGEPUT ? "uitgeput" : h == 8 ? "duik" : null;
        }

        @Override
        public boolean isNoGravity() {
            // Gravity returns while resting, so the vulture drops to the ground after a dive.
            return !geplofd() && uitgeput <= 0;           // zweeft tenzij geplofd of uitgeput
        }

        /**
         * Speed 0 keeps it hovering in place during the wind-up.
         */
        @Override protected double snelheid() { return duik > 0 ? 0 : 0.17; }         // stil hangen voor de duik
        /**
         * The 2.5 minimum height is lifted while resting and while diving (duik == 0), so the dive
         * can reach the ground.
         */
        @Override protected double minHoogte() { return uitgeput <= 0 && duik != 0 ? 2.5 : 0; }

        /**
         * Returns the point to steer toward, or null when there is none. Phases are checked in
         * order: resting, wind-up, dive, then circling.
         */
        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            if (uitgeput > 0) {
                // On the last rest tick the pose resets and an upward push of 0.6 lifts it off the
                // ground.
                if (--uitgeput == 0) {
                    zetHouding(0);
                    setDeltaMovement(0, 0.6, 0);        // en ze trekt haar vleugels weer open
                    sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 1.2f, 0.7f);
                }
                return position();                          // blijft op haar plek
            }
            if (duik > 0) {                                 // aanloop van de duik
                // The 25-tick wind-up matches the telegraph circle's 25. At 0 the next call begins
                // the dive.
                if (--duik == 0) {
                    sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 1.4f, 0.8f);
                    speel("ram");
                }
                return position();
            }
            if (duik == 0 && duikPlek != null) {            // duik naar de gemarkeerde plek
                Vec3 naar = duikPlek.subtract(position());
                // Velocity is set directly toward the point, capped at 1.1 per tick; a shorter
                // remaining distance is covered in one step.
                setDeltaMovement(naar.normalize().scale(Math.min(1.1, naar.length())));
                // Impact comes within 1.3 blocks or on touching ground. It hits around the point
                // with the same 2.6 as the telegraph circle, then rests 40 ticks.
                if (naar.length() < 1.3 || onGround()) {
                    duik = -1;
                    klapRond(duikPlek, 2.6, 1.8, Schade.Soort.MELEE, "duikvlucht");
                    sl.sendParticles(ParticleTypes.EXPLOSION, duikPlek.x, duikPlek.y + 0.3, duikPlek.z, 1, 0, 0, 0, 0);
                    sl.sendParticles(ParticleTypes.CLOUD, duikPlek.x, duikPlek.y + 0.3, duikPlek.z, 20, 1, 0.2, 1, 0.05);
                    uitgeput = 40;
                    zetHouding(UITGEPUT);
                    duikPlek = null;
                }
                return null == duikPlek ? position() : duikPlek;
            }

            if (doel == null) return null;                     // geen prooi, geen vlucht-doel
            // 0.03 per call makes a full orbit of about 209 calls, 7 blocks out and 9 above the
            // target.
            hoek += 0.03;                               // traag cirkelen
            // The dive timer only runs while circling a target; the next pause is 110 to 149.
            if (--duikPauze <= 0 && hasLineOfSight(doel)) {    // duik inzetten
                duikPauze = 110 + getRandom().nextInt(40);
                duik = 25;
                // The dive point takes the target's x and z with the height from grond.
                duikPlek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                zetHouding(8);
                Telegraaf.cirkel(sl, duikPlek, 2.6, 25, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_AMBIENT, SoundSource.HOSTILE, 1.5f, 0.6f);
                return position();
            }
            return doel.position().add(Math.cos(hoek) * 7, 9, Math.sin(hoek) * 7);
        }

        @Override
        public void tick() {
            super.tick();
            // tijdens de duik volgt de vogel zijn eigen koers, ook als er ondertussen iets anders gebeurde
            if (!level().isClientSide() && !geplofd() && duik == 0 && duikPlek != null) {
                Vec3 naar = duikPlek.subtract(position());
                if (naar.lengthSqr() > 0.5) setDeltaMovement(naar.normalize().scale(Math.min(1.1, naar.length())));
            }
        }
    }

    //  KRISTALSPIN
    public static class Kristalspin extends Z2Wezen {

        /**
         * Delays the first web shot by at least 50 ticks.
         */
        private int webPauze = 50;

        public Kristalspin(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override public String naam() { return "kristalspin"; }
        @Override public Aard aard() { return Aard.KRISTAL; }
        @Override public boolean versteend() { return true; }
        @Override public Element standaardElement() { return Element.GEEN; }
        @Override protected double basisVads(int level) { return vads(40, level); }
        @Override protected double basisSchade(int level) { return schade(7.5, level); }
        @Override public int xp() { return 32 + 4 * mobLevel(); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SPIDER_AMBIENT; }

        @Override
        protected void registerGoals() {
            standaardDoelen(1.1, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity doel = getTarget();
            // webPauze is only decremented with a valid target. Once it runs out it keeps falling,
            // so the shot fires on the first tick the distance is strictly between 2.5 and 13 with
            // line of sight.
            if (!geldig(doel) || --webPauze > 0 || distanceTo(doel) <= 2.5 || distanceTo(doel) >= 13 || !hasLineOfSight(doel)) return;
            // The next shot waits 80 to 109 ticks.
            webPauze = 80 + getRandom().nextInt(30);
            speel("spuug");
            sl.playSound(null, blockPosition(), SoundEvents.SPIDER_HURT, SoundSource.HOSTILE, 1, 1.5f);
            // Shoots from 0.6 above its feet to 0.6 below the target's eyes. A hit deals 0.8
            // ranged damage, applies plakkerig for 60, and leaves a cloud at the player's feet
            // that applies plakkerig for 30 to whatever it catches.
            Effecten.schiet(sl, position().add(0, 0.6, 0), doel.getEyePosition().subtract(0, 0.6, 0), 0.6,
                    new DustParticleOptions(0xEEEEF4, 1.3f), p -> {
                        klap(p, 0.8, Schade.Soort.AFSTAND, "web");
                        Galm.plakkerig(p, 60, this);
                        Effecten.wolk(sl, new net.minecraft.world.phys.Vec3(p.getX(), p.getY(), p.getZ()), 1.8, 100,
                                new DustParticleOptions(0xDADAE6, 0.9f), q -> Galm.plakkerig(q, 30, this));
                    });
        }
    }
}
