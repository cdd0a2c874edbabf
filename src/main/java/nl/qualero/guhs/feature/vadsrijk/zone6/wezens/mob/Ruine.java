/*
 * Four hostile creatures share one server-side tick pattern. A cooldown, pauze, counts down only
 * while the target is valid. When it runs out in range, a warning effect is drawn and laden is
 * set. When laden reaches zero a fixed number of ticks later, the attack fires once on players in
 * the area. The statue guard adds a sleeping posture that blocks that cycle, and the ring bearer
 * adds a beam phase that replaces it until the beam ends.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

/** Zone 6, het Rijk der Ruïnes. */
public final class Ruine {

    /**
     * Posture value compared with houding() and passed to zetHouding; posture 0 is used as the
     * awake state.
     */
    public static final int STANDBEELD = 1;

    private Ruine() {}

    /** Wandelend monument, slaapt als standbeeld totdat iemand te dichtbij komt of het raakt. */
    public static class Ruinewachter extends Z6Wezen {
        /**
         * laden at -1 or 0 means no charge is pending; a positive value counts ticks until the
         * stomp, which fires on the tick it drops to exactly 0.
         */
        private int pauze = 60, laden = -1;

        public Ruinewachter(EntityType<? extends Monster> t, Level l) { super(t, l); }
        public String naam() { return "ruinewachter"; }
        protected double hpBasis() { return 52; }
        protected double klapBasis() { return 8; }
        protected double xpGewicht() { return 1.3; }
        public double aggroBereik() { return 6; }
        protected String houdingAnim(int h) { return h == STANDBEELD ? "standbeeld" : null; }

        public boolean slaapt() { return houding() == STANDBEELD; }

        @Override
        public void krijgSchade(double sterkte, @Nullable LivingEntity bron) {
            // Any hit wakes it first, even one with a null source, so the damage lands on an awake
            // guard.
            if (slaapt()) wakker();
            super.krijgSchade(sterkte, bron);
        }

        private void wakker() {
            // Posture 0 makes houdingAnim return null, so no statue animation is requested.
            zetHouding(0);
            if (this.level() instanceof ServerLevel sl) {
                Getallen.tekst(sl, this.getX(), this.getY() + this.getBbHeight() + 0.4, this.getZ(),
                        Component.translatable("vadsrijk.z6wezens.ruinewachter.wakker"), 0.9f);
                Z6Vfx.zoutKorst(sl, this.position().add(0, 1, 0), 1.0);
                sl.playSound(null, this.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1.2f, 0.6f);
            }
        }

        @Override
        public void tick() {
            super.tick();
            if (this.level().isClientSide() || geplofd() || !(this.level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // The guard becomes a statue again only when it has no target, is awake and has
            // finished navigating, and only on ticks that are multiples of 100.
            if (d == null && !slaapt() && this.tickCount % 100 == 0 && this.getNavigation().isDone())
                zetHouding(STANDBEELD);
            if (slaapt()) {
                this.getNavigation().stop();
                // Horizontal velocity is zeroed but vertical velocity is kept, so a sleeping
                // statue still falls.
                this.setDeltaMovement(this.getDeltaMovement().multiply(0, 1, 0));
                // The early return means the attack cycle starts no sooner than the tick after
                // waking.
                if (geldig(d) && this.distanceTo(d) < 6) wakker();
                return;
            }
            // With laden 24 set at charge start, the stomp resolves on the 24th later tick, when
            // the decrement reaches 0.
            if (laden > 0 && --laden == 0) {
                speel("speciaal");
                Z6Vfx.golf(sl, this.position(), 3.6, 0xC8C4D4);
                for (Player p : spelersRond(this.position(), 3.6)) {
                    klap(p, 1.5, Schade.Soort.MELEE, "wachterstamp");
                    // Flattening to the horizontal plane keeps the knockback level; the fixed 0.3
                    // provides the upward part.
                    Vec3 richting = p.position().subtract(this.position()).multiply(1, 0, 1);
                    // Players closer than 0.1 blocks horizontally are hit but not pushed, because
                    // normalizing a near-zero vector gives no usable direction.
                    if (richting.lengthSqr() > 0.01) {
                        p.push(richting.normalize().x * 0.7, 0.3, richting.normalize().z * 0.7);
                        // Flags the player so the changed velocity is sent to the client.
                        p.hurtMarked = true;
                    }
                }
                sl.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.7f, 0.6f);
            } else if (laden <= 0 && geldig(d) && --pauze <= 0 && this.distanceTo(d) < 4) {
                // The next cooldown is 130 to 159 ticks; the 3.6 warning circle matches the stomp
                // radius.
                pauze = 130 + this.getRandom().nextInt(30);
                laden = 24;
                Z6Vfx.cirkel(sl, this.position(), 3.6, 24, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    /** Dooft lichten: wist Vahoeg en Snelpootjes bij wie in de kegel staat. */
    public static class MikaLampendover extends Z6Wezen {
        private int pauze = 60, laden = -1;

        public MikaLampendover(EntityType<? extends Monster> t, Level l) { super(t, l); }
        public String naam() { return "mika_lampendover"; }
        public Afloop afloop() { return Afloop.MIKA; }
        public Element standaardElement() { return Element.VUUR; }
        protected double hpBasis() { return 32; }
        protected double klapBasis() { return 6.2; }
        public double aggroBereik() { return 12; }

        @Override
        public void tick() {
            super.tick();
            if (this.level().isClientSide() || geplofd() || !(this.level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0 && --laden == 0) {
                speel("speciaal");
                Vec3 v = voor();
                for (Player p : spelersRond(this.position(), 4.6)) {
                    Vec3 r = p.position().subtract(this.position()).multiply(1, 0, 1);
                    // Players within about 0.71 blocks horizontally are always hit. Others are hit
                    // when their horizontal direction has a dot product above 0.5, the cosine of
                    // 60 degrees, with voor().
                    if (r.lengthSqr() < 0.5 || r.normalize().dot(v) > 0.5) {
                        klap(p, 1.1, Schade.Soort.MELEE, "dover");
                        // Vahoeg en Snelpootjes branden uit
                        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                        // Checked before wiping, so the message appears only when a status was
                        // actually removed.
                        boolean gedoofd = Statussen.heeft(p, Status.VAHOEG) || Statussen.heeft(p, Status.SNELPOOTJES);
                        Statussen.wis(p, Status.VAHOEG);
                        Statussen.wis(p, Status.SNELPOOTJES);
                        if (gedoofd && p instanceof ServerPlayer sp)
                            sp.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.lampendover.gedoofd")
                                    .withStyle(ChatFormatting.GRAY));
                    }
                }
                sl.playSound(null, this.blockPosition(), SoundEvents.CANDLE_EXTINGUISH, SoundSource.HOSTILE, 1.5f, 0.7f);
            } else if (laden <= 0 && geldig(d) && --pauze <= 0 && this.distanceTo(d) < 4.5) {
                pauze = 120 + this.getRandom().nextInt(30);
                laden = 18;
                // Turns body and head toward the target before drawing the warning cone. The
                // release calls voor() again, so the hit uses the facing at that moment.
                this.lookAt(d, 360, 30);
                this.setYBodyRot(this.getYRot());
                Z6Vfx.kegel(sl, this.position(), voor(), 4.6, 70, 18, 0xFF2A2A);
            }
        }
    }

    /** Vangt een speler in een lichtstraal en tapt hem stukje bij beetje leeg. */
    public static class MikaRingdrager extends Z6Wezen {
        private int pauze = 80, laden = -1;
        /**
         * Remaining beam ticks; while positive, tick handles only the beam and skips the charge
         * cycle.
         */
        private int straalT;
        @Nullable private Player bundel;
        /**
         * Public count of drain hits, incremented per drain tick and never reset here.
         */
        public int getapt;

        public MikaRingdrager(EntityType<? extends Monster> t, Level l) { super(t, l); }
        public String naam() { return "mika_ringdrager"; }
        public Afloop afloop() { return Afloop.MIKA; }
        public Element standaardElement() { return Element.VUUR; }
        protected double hpBasis() { return 44; }
        protected double klapBasis() { return 7; }
        protected double xpGewicht() { return 1.4; }
        public double aggroBereik() { return 12; }

        /**
         * Public entry that starts a 60-tick beam on p, replacing any current target of the beam.
         */
        public void pot(ServerLevel sl, Player p) {
            bundel = p;
            straalT = 60;
            speel("speciaal");
            sl.playSound(null, this.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1f, 1.6f);
        }

        @Override
        public void tick() {
            super.tick();
            if (this.level().isClientSide() || geplofd() || !(this.level() instanceof ServerLevel sl)) return;

            if (straalT > 0) {
                straalT--;
                // The beam breaks if the player is missing, no longer valid, or more than 9 blocks
                // away; the release message goes only to server players.
                if (bundel == null || !geldig(bundel) || bundel.distanceTo(this) > 9) {
                    straalT = 0;
                    if (bundel instanceof ServerPlayer sp)
                        sp.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.ringdrager.los")
                                .withStyle(ChatFormatting.GREEN));
                    bundel = null;
                    return;
                }
                // straalT is decremented first, so a 60-tick beam runs through 59 down to 0. That
                // gives effects at 55, 50 and so on down to 0, 12 in all.
                if (straalT % 5 == 0)
                    Z6Vfx.straal(sl, this.position().add(0, 1.2, 0), bundel.position().add(0, 1, 0), 0.4, 0xA040FF, 6);
                // Drains happen at 50, 40, 30, 20, 10 and 0, six in total. Each heals 60% of the
                // damage dealt, for example 5 damage heals 3.
                if (straalT % 10 == 0) {
                    getapt++;
                    Schade.Uitkomst u = klap(bundel, 0.3, Schade.Soort.MAGIE, "lichtvang");
                    if (u != null && u.schade() > 0) this.heal(u.schade() * 0.6f);
                }
                return;
            }

            LivingEntity d = getTarget();
            // pas bij het afgaan van de lading telt of het doel nog binnen de ring staat
            if (laden > 0 && --laden == 0 && d instanceof Player p && geldig(p) && p.distanceTo(this) <= 9) {
                // If the target is invalid or out of range at release, the charge is spent without
                // a beam and the cycle waits for pauze again.
                pot(sl, p);
            } else if (laden <= 0 && geldig(d) && --pauze <= 0 && this.distanceTo(d) < 8) {
                pauze = 160 + this.getRandom().nextInt(40);
                laden = 20;
                // The 9-block circle is drawn at ground height and matches the 9-block limit used
                // at release and for breaking the beam.
                Z6Vfx.cirkel(sl, new Vec3(this.getX(), grond(this.position()), this.getZ()), 9, 20, 0xA040FF);
            }
        }
    }

    /** Laat sterrengruis neerkomen op drie plekken rond het doel.
     *  Kan als huisdier vallen. */
    public static class GedoofdSterretje extends Z6Wezen {
        private int pauze = 60, laden = -1;
        /**
         * Filled when a charge starts and read at release 20 ticks later, so players who leave the
         * marked spots escape the hit.
         */
        private final Vec3[] plekken = new Vec3[3];

        public GedoofdSterretje(EntityType<? extends Monster> t, Level l) { super(t, l); }
        public String naam() { return "gedoofd_sterretje"; }
        public boolean vliegt() { return true; }
        public Element standaardElement() { return Element.ROZE; }
        protected double hpBasis() { return 30; }
        protected double klapBasis() { return 6.6; }
        public double aggroBereik() { return 10; }
        protected String loopAnim() { return "zweef"; }
        protected double vliegHoogte() { return 1.5; }
        protected double vliegSnelheid() { return 0.13; }
        @Override public String huisdier() { return "sterretje"; }
        @Override public double huisdierKans() { return 0.02; }

        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity d) {
            // zonder doel geen eigen koers
            if (d == null) return null;
            // Within 3 blocks it holds its position; otherwise it steers to 1.6 above the target's
            // feet.
            return this.distanceTo(d) < 3 ? this.position() : d.position().add(0, 1.6, 0);
        }

        @Override
        public void tick() {
            super.tick();
            if (this.level().isClientSide() || geplofd() || !(this.level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0 && --laden == 0) {
                speel("speciaal");
                // Every entry is set in the same tick that laden becomes 20, so none is null when
                // the release runs.
                for (Vec3 v : plekken) {
                    Z6Vfx.glinster(sl, v.add(0, 0.3, 0), 0.8);
                    // Spots can overlap, so a player inside two circles is hit once for each.
                    for (Player p : spelersRond(v, 1.6)) klap(p, 0.9, Schade.Soort.MAGIE, "sterrengruis");
                }
                sl.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1, 1.6f);
            } else if (laden <= 0 && geldig(d) && --pauze <= 0 && this.distanceTo(d) < 9) {
                pauze = 110 + this.getRandom().nextInt(30);
                laden = 20;
                for (int i = 0; i < 3; i++) {
                    double a = this.getRandom().nextDouble() * Math.PI * 2;
                    // The first spot is exactly on the target. The other two sit 2.2 blocks away
                    // at independent random angles.
                    double r = i == 0 ? 0 : 2.2;
                    Vec3 v = d.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
                    // The height is replaced by grond(v) so the marker and the hit area follow the
                    // ground rather than the target's own height.
                    plekken[i] = new Vec3(v.x, grond(v), v.z);
                    Z6Vfx.cirkel(sl, plekken[i], 1.6, 20, 0xFF2A2A);
                }
            }
        }
    }
}
