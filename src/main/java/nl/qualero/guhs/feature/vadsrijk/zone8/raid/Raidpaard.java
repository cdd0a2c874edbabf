/*
 * Drives a ridden mount whose movement is computed only on the server and is placed by position
 * each tick. Each server tick reads the rider's last client input (or testToetsen instead), turns
 * it into a camera-relative target velocity, eases toward it, clamps the result into the ride's
 * corridor through rit, and adds its own jump and gravity above a ground height taken on the first
 * server tick. The client side only spawns dust. After more than 40 riderless ticks the horse sets
 * uit and discards itself, and bots() blocks steering for 16 ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Vastzittend;

/** Het Ridderpaard voor de raid: WASD stuurt ten opzichte van de camera, spatie springt. De server houdt het paard
 *  binnen de corridor van de rit. */
public class Raidpaard extends RijdierEntity implements Vastzittend {

    @Override public RijdierSoort soort() { return RijdierSoort.RIDDERPAARD; }
    /**
     * TOP is the base top speed in blocks per tick, ACC is doubled in rij so velocity closes 14%
     * of the gap to its target each tick, and DRIFT is added to x only when there is no steering
     * input.
     */
    static final double TOP = 0.55, ACC = 0.07, DRIFT = 0.05;
    private static final RawAnimation GALOP = RawAnimation.begin().thenLoop("ren");

    private double vx, vy, vz;
    private int stil, leeg;
    /**
     * NaN until the first server tick copies the current Y into it; rij never lets the height drop
     * below it.
     */
    double grond = Double.NaN;
    RaidRit.Rit rit;
    /**
     * Set only when the horse discards itself after being empty; magAf reports it.
     */
    boolean uit;
    /** Testmodus: {voor, links, sprong} vervangt de toetsinvoer. */
    public float[] testToetsen;

    public Raidpaard(EntityType<? extends net.minecraft.world.entity.PathfinderMob> t, Level l) {
        // Gravity, AI and physics are off because rij sets the position directly, and vanilla
        // movement would otherwise add to it.
        super(t, l); setNoGravity(true); setNoAi(true); this.noPhysics = true;
    }

    @Override public boolean magAf() { return uit; }
    @Override protected boolean opSpoor() { return true; }

    /**
     * Returning no controlling passenger keeps vanilla rider steering out, so only rij moves the
     * horse.
     */
    @Override public net.minecraft.world.entity.LivingEntity getControllingPassenger() { return null; }

    /** Botsing: het paard wordt teruggezet en is even onbestuurbaar. */
    public void bots() {
        // Sets the x speed to the base top speed, keeps 20% of the sideways speed, and zeroes the
        // input for the next 16 rij calls.
        vx = TOP; vz *= 0.2; stil = 16;
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 1, getZ(), 12, 0.6, 0.6, 0.6, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.HORSE_LAND, SoundSource.NEUTRAL, 1.2f, 0.8f);
        }
    }

    /**
     * False while grond is still NaN, because any comparison with NaN is false.
     */
    public boolean inLucht() { return getY() > grond + 0.35; }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide()) {
            if (tickCount % 3 == 0) level().addParticle(ParticleTypes.DUST_PLUME,
                    getX() + 1.4, getY() + 0.1, getZ() + (random.nextDouble() - 0.5), 0.35, 0.03, 0);
            return;
        }
        if (Double.isNaN(grond)) grond = getY();
        ServerPlayer p = getFirstPassenger() instanceof ServerPlayer s ? s : null;
        // leeg counts consecutive riderless server ticks, so the horse is removed on the 41st one.
        if (p == null) { if (++leeg > 40) { uit = true; discard(); } return; }
        leeg = 0;
        float voor = 0, links = 0; boolean spring;
        if (testToetsen != null) { voor = testToetsen[0]; links = testToetsen[1]; spring = testToetsen[2] > 0; }
        else {
            net.minecraft.world.entity.player.Input in = p.getLastClientInput();
            voor = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
            links = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
            spring = in.jump();
        }
        rij(p, voor, links, spring);
        if (tickCount % 9 == 0)
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.HORSE_GALLOP, SoundSource.NEUTRAL, 0.35f, 1.0f);
    }

    /** De fysica-tick: invoer→doelsnelheid→versnellen→drift→corridor→hoogte→geen valschade. */
    private void rij(ServerPlayer p, float voor, float links, boolean spring) {
        if (stil > 0) { stil--; voor = 0; links = 0; }
        double yaw = Math.toRadians(p.getYRot());
        // Rotates the input by the rider's yaw: at yaw 0, voor=1 gives (wx, wz) = (0, 1) and
        // links=1 gives (1, 0).
        double wx = -Math.sin(yaw) * voor + Math.cos(yaw) * links;
        double wz = Math.cos(yaw) * voor + Math.sin(yaw) * links;
        double len = Math.sqrt(wx * wx + wz * wz);
        // Dividing by max(1, len) scales a diagonal of length about 1.414 down to 1 but leaves
        // shorter test inputs such as 0.5 as they are.
        if (len > 1e-3) { wx /= Math.max(1, len); wz /= Math.max(1, len); }
        // de loopsnelheid van de speler verhoogt de topsnelheid, tot 40% extra
        double cap = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Example: a movement speed of 0.10 keeps top at 0.55, 0.20 gives 0.605, and anything from
        // 0.50 up gives the cap of 0.77.
        double top = TOP * (1 + Math.min(0.4, Math.max(0, cap - 0.10)));
        // Starting from rest with a target of 0.55, vx becomes 0.55 × 0.14 = 0.077 after one tick.
        vx += (wx * top - vx) * ACC * 2;
        vz += (wz * top - vz) * ACC * 2;
        double x = getX() + vx + (len < 1e-3 ? DRIFT : 0), z = getZ() + vz;
        // binnen de corridor houden; snelheid dempen op de as die werd bijgesteld
        if (rit != null) {
            Vec3 c = rit.binnen(new Vec3(x, 0, z));
            // Only the axis that rit.binnen actually moved keeps 30% of its speed, so sliding
            // along a corridor wall stays possible.
            if (Math.abs(c.x - x) > 1e-4) vx *= 0.3;
            if (Math.abs(c.z - z) > 1e-4) vz *= 0.3;
            x = c.x; z = c.z;
        }
        double y = getY();
        // A jump only starts from the ground: vy 0.46 falling by 0.055 each tick reaches about
        // 2.16 blocks above grond after 9 ticks.
        if (y <= grond + 1e-3) { y = grond; vy = spring ? 0.46 : 0; }
        else vy -= 0.055;
        // Clamping to grond ends a fall exactly on the ground height.
        y = Math.max(grond, y + vy);
        // Zeroing the delta movement keeps leftover vanilla motion from adding to the position set
        // here.
        setDeltaMovement(Vec3.ZERO); setPos(x, y, z);
        // kijkt naar +x en kantelt mee met de zijwaartse snelheid
        float kijk = 90f + (float) Mth.clamp(-vz * 60, -35, 35);
        setYRot(kijk); yBodyRot = kijk; yHeadRot = kijk;
        resetFallDistance(); p.resetFallDistance(); // geen valschade voor paard en ruiter
    }

    @Override protected boolean canAddPassenger(net.minecraft.world.entity.Entity e) {
        // Accepts only players, and only while the horse has no passenger, so there is at most one
        // rider.
        return e instanceof net.minecraft.world.entity.player.Player && getPassengers().isEmpty();
    }
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 160.0 * 160.0; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean hurtServer(ServerLevel l, net.minecraft.world.damagesource.DamageSource s, float a) { return false; }
    /**
     * The horse is not written to the save, so it never outlives the session.
     */
    @Override public boolean shouldBeSaved() { return false; }
    public boolean isInvulnerableTo(ServerLevel l, net.minecraft.world.damagesource.DamageSource s) { return true; }
    public boolean canBeCollidedWith(@Nullable net.minecraft.world.entity.Entity o) { return false; }
    public boolean isAttackable() { return false; }
    @Override protected InteractionResult mobInteract(net.minecraft.world.entity.player.Player p, InteractionHand h) { return InteractionResult.PASS; }
    @Override public void checkDespawn() { }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // One controller loops the "ren" animation at all times, with a 4-tick blend.
        c.add(new AnimationController<>("loop", 4, s -> s.setAndContinue(GALOP)));
    }
}
