/*
 * Holds four hostile desert mob types, each of which sets its base stats and runs its attack logic
 * in a server-side tick that returns early on the client or once geplofd() is true. Three of them
 * share one attack pattern. A cooldown counts down only while a valid target is in range. When it
 * runs out, a charge counter is set and a telegraph effect is drawn. When the charge reaches zero,
 * the attack fires. Zandvlooi differs: it burrows when it has no target and leaps out when a
 * target comes near.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

public final class Duin {

    /**
     * Posture value passed to zetHouding for the burrowed state; posture 0 is the normal stance it
     * returns to when it bursts out.
     */
    public static final int VERSTOPT = 1;

    private Duin() {
    }

    public static class Zandvlooi extends Z6Wezen {

        /**
         * Hop cooldown in ticks. The && short-circuit in tick means it is only decremented on
         * ticks where the target passes geldig.
         */
        private int sprongPauze = 40;

        public Zandvlooi(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "zandvlooi";
        }

        @Override
        public Afloop afloop() {
            return Afloop.VERSLAAN;
        }

        @Override
        protected double hpBasis() {
            return 11.0;
        }

        @Override
        protected double klapBasis() {
            return 3.6;
        }

        @Override
        protected double xpGewicht() {
            return 0.45;
        }

        @Override
        public double aggroBereik() {
            return 5.0;
        }

        @Override
        protected String loopAnim() {
            return "hop";
        }

        @Override
        protected String houdingAnim(int houding) {
            return houding == VERSTOPT ? "verstopt" : null;
        }

        public boolean verstopt() {
            return houding() == VERSTOPT;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            LivingEntity doel = getTarget();
            // Burrow roll, made only every 40th tick and then with a 1 in 3 chance, so an idle
            // flea on the ground hides after about 120 ticks on average.
            if (doel == null && !verstopt() && onGround() && tickCount % 40 == 0 && getRandom().nextInt(3) == 0) {
                zetHouding(VERSTOPT);
                Z6Vfx.zand(sl, position(), 0.6);
            }
            if (verstopt()) {
                getNavigation().stop();
                // Horizontal speed is zeroed but vertical speed is kept, so a burrowed flea still
                // falls and is not pushed sideways.
                setDeltaMovement(getDeltaMovement().multiply(0.0, 1.0, 0.0));
                // Bursts out at 5.5 blocks with a higher leap (0.5) than the normal hop. The
                // return below means a burrowed flea never runs the normal hop logic in the same
                // tick.
                if (geldig(doel) && distanceTo(doel) < 5.5) {
                    zetHouding(0);
                    Z6Vfx.zand(sl, position(), 0.8);
                    sl.playSound(null, blockPosition(), SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 0.8f, 1.8f);
                    springNaar(doel, 0.5);
                }
                return;
            }
            if (geldig(doel) && --sprongPauze <= 0 && onGround() && distanceTo(doel) < 6.0f) {
                // The next hop comes 60 to 79 ticks later.
                sprongPauze = 60 + getRandom().nextInt(20);
                speel("stuiter");
                springNaar(doel, 0.45);
            }
        }

        private void springNaar(LivingEntity doel, double hoog) {
            Vec3 l = doel.position().subtract(position()).multiply(1, 0, 1);
            // Horizontal speed is 0.18 per block of distance, capped at 0.7. A target 3 blocks
            // away gives 0.54 and one 5 blocks away is capped at 0.7. Under 0.1 blocks away the
            // flea jumps straight up.
            Vec3 v = l.lengthSqr() < 0.01 ? Vec3.ZERO : l.normalize().scale(Math.min(0.7, l.length() * 0.18));
            setDeltaMovement(v.x, hoog, v.z);
        }
    }

    public static class Fennekguh extends Z6Wezen {

        /**
         * pauze is the cooldown, laden is the charge ticks left (-1 when idle) and sprongT is the
         * leap tick (-1 when not leaping). van and naar are the leap's endpoints, fixed when the
         * charge ends.
         */
        private int pauze = 70;
        private int laden = -1;
        private int sprongT = -1;
        private Vec3 van;
        private Vec3 naar;

        public Fennekguh(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "fennekguh";
        }

        @Override
        protected double hpBasis() {
            return 30.0;
        }

        @Override
        protected double klapBasis() {
            return 6.4;
        }

        @Override
        public double aggroBereik() {
            return 16.0;
        }

        @Override
        public String huisdier() {
            return "fennekje";
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            // A leap lasts 8 ticks. The position is set directly along a line with a sine arc that
            // peaks 1.2 blocks up at f = 0.5, and velocity is zeroed so physics does not fight the
            // scripted path.
            if (sprongT >= 0) {
                sprongT++;
                double f = Math.min(1.0, sprongT / 8.0);
                Vec3 p = van.lerp(naar, f).add(0, Math.sin(f * Math.PI) * 1.2, 0);
                setPos(p.x, p.y, p.z);
                setDeltaMovement(Vec3.ZERO);
                for (Player s : spelersRond(p, 1.4)) {
                    klap(s, 1.3, Schade.Soort.MELEE, "fennekbons");
                    // A hit ends the leap this tick by jumping sprongT to 8, but every player in
                    // range this tick is still struck.
                    sprongT = 8;
                }
                if (sprongT >= 8) {
                    sprongT = -1;
                }
                return;
            }
            LivingEntity doel = getTarget();
            // If the target is no longer valid when the charge runs out, laden stays at 0 and no
            // leap happens. The cooldown then has to run out again before another charge.
            if (laden > 0 && --laden == 0 && geldig(doel)) {
                van = position();
                Vec3 l = doel.position().subtract(van).multiply(1, 0, 1);
                // Lands 1 block past the target, at most 7 blocks out: 4 blocks away lands at 5,
                // and 10 blocks away lands at 7. This uses the target's position at release, so
                // the leap can differ from the line drawn at charge start.
                naar = l.lengthSqr() < 0.01 ? van : van.add(l.normalize().scale(Math.min(7.0, l.length() + 1.0)));
                naar = new Vec3(naar.x, grond(naar), naar.z);
                sprongT = 0;
                speel("aanval");
                return;
            }
            // Starts a 16-tick charge when the target is within 8 blocks, with a 120 to 159 tick
            // cooldown. The telegraph line uses the same landing formula on the target's current
            // position.
            if (laden <= 0 && geldig(doel) && --pauze <= 0 && distanceTo(doel) < 8.0f) {
                pauze = 120 + getRandom().nextInt(40);
                laden = 16;
                Vec3 l = doel.position().subtract(position()).multiply(1, 0, 1);
                Vec3 eind = position().add(
                        l.lengthSqr() < 0.01 ? Vec3.ZERO : l.normalize().scale(Math.min(7.0, l.length() + 1.0)));
                Z6Vfx.lijn(sl, position(), eind, 1.6, 16, 16722474);
                speel("speciaal");
                sl.playSound(null, blockPosition(), SoundEvents.FOX_SCREECH, SoundSource.HOSTILE, 0.8f, 1.6f);
            }
        }
    }

    public static class Springpiep extends Z6Wezen {

        private int pauze = 60;
        private int laden = -1;
        /**
         * Ground spot under the target, fixed at charge start, so the blast lands there even if
         * the target moves away.
         */
        private Vec3 plek;

        public Springpiep(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "springpiep";
        }

        @Override
        protected double hpBasis() {
            return 24.0;
        }

        @Override
        protected double klapBasis() {
            return 5.6;
        }

        @Override
        public double aggroBereik() {
            return 11.0;
        }

        @Override
        protected String loopAnim() {
            return "hop";
        }

        @Override
        public String huisdier() {
            return "springpiepje";
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            LivingEntity doel = getTarget();
            if (laden > 0 && --laden == 0) {
                speel("spuug");
                Z6Vfx.zand(sl, plek, 1.4);
                // Players within 2 blocks of the spot are struck and get 30 ticks of Darkness
                // without particles or icon.
                for (Player p : spelersRond(plek, 2.0)) {
                    klap(p, 1.0, Schade.Soort.AFSTAND, "zandschop");
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false));
                }
                if (geldig(doel) && onGround()) {
                    Vec3 weg = position().subtract(doel.position()).multiply(1, 0, 1);
                    // Hops away from the target with horizontal speed 0.8 and lift 0.6. When it
                    // stands on the target, it falls back to the reverse of voor().
                    weg = weg.lengthSqr() < 0.01 ? voor().scale(-1) : weg.normalize();
                    setDeltaMovement(weg.x * 0.8, 0.6, weg.z * 0.8);
                    speel("stuiter");
                }
                return;
            }
            // Throw range is 9 blocks; the cooldown is 100 to 129 ticks and the charge is 18
            // ticks.
            if (laden <= 0 && geldig(doel) && --pauze <= 0 && distanceTo(doel) < 9.0f) {
                pauze = 100 + getRandom().nextInt(30);
                laden = 18;
                plek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                Z6Vfx.cirkel(sl, plek, 2.0, 18, 16722474);
                sl.playSound(null, blockPosition(), SoundEvents.RABBIT_JUMP, SoundSource.HOSTILE, 1f, 1.4f);
            }
        }
    }

    public static class Duinkruiper extends Z6Wezen {

        private int pauze = 70;
        private int laden = -1;

        public Duinkruiper(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "duinkruiper";
        }

        @Override
        protected double hpBasis() {
            return 34.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        @Override
        public double aggroBereik() {
            return 8.0;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            LivingEntity doel = getTarget();
            if (laden > 0 && --laden == 0) {
                speel("speciaal");
                Vec3 v = voor();
                for (Player p : spelersRond(position(), 4.2)) {
                    Vec3 r = p.position().subtract(position()).multiply(1, 0, 1);
                    // Hits players in a 4.2 block radius who are either almost on top of it
                    // (horizontal distance under about 0.71) or in front: a dot product over 0.5
                    // means within 60 degrees either side of voor(). That matches the 60.0 passed
                    // to the cone telegraph.
                    if (r.lengthSqr() < 0.5 || r.normalize().dot(v) > 0.5) {
                        klap(p, 1.2, Schade.Soort.MELEE, "staartprik");
                        // Also applies PLAKKERIG for 60 ticks with strength 1.0, sourced from this
                        // mob.
                        Statussen.geef(p, Status.PLAKKERIG, 60, 1.0, this);
                    }
                }
                return;
            }
            if (laden <= 0 && geldig(doel) && --pauze <= 0 && distanceTo(doel) < 4.0f) {
                pauze = 120 + getRandom().nextInt(30);
                laden = 16;
                // A 360 degree yaw limit turns it fully toward the target at once, and the body
                // yaw is matched so the telegraphed cone and the later hit use the same facing.
                lookAt(doel, 360F, 30F);
                setYBodyRot(getYRot());
                Z6Vfx.kegel(sl, position(), voor(), 4.2, 60.0, 16, 16722474);
                mopper(sl);
                sl.playSound(null, blockPosition(), SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 0.8f, 1.6f);
            }
        }
    }
}
