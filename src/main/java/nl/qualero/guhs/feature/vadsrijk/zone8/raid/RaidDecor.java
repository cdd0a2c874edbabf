/*
 * Moves a decorative entity along a straight looping track using only synced values: a start
 * distance, a speed per game tick, the game time those were set, and the track centre. Server and
 * clients recompute the X position every tick from these values, so no movement has to be sent.
 * stel plants the piece and sets every value that tick reads, and zet changes the speed without a
 * jump. The piece ignores physics, pushing and damage, is never saved, and on the server removes
 * itself once Decorbaan.heeft stops reporting it. GeckoLib loops "vlucht" for kind 7 and "idle"
 * for all other kinds.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Decor piece that slides along a looping track. Its position is computed from synced start
 * values and the game time, so server and clients agree without movement packets. No physics,
 * no gravity, not saved.
 */
public class RaidDecor extends Entity implements GeoEntity {

    /**
     * Also used as a float modulus in afgelegd; the track runs from MX - 88 to MX + 88, so MX =
     * 100 gives 12 to 188.
     */
    public static final int LENGTE = 176; // track length; the position wraps around it

    /** The kinds of piece, indexed by the SOORT data slot. */
    public static final String[] SOORTEN = {"boom", "struik", "hooi", "kraam", "tent", "hek", "spoor", "guh"};
    /**
     * Index into SOORTEN; soort() clamps it, so a stray value such as 9 reads as 7.
     */
    private static final EntityDataAccessor<Integer> SOORT = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.INT);
    /**
     * BASIS is the distance travelled at game time SINDS, and VAART is blocks per tick from then
     * on.
     */
    private static final EntityDataAccessor<Float> BASIS = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VAART = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> SINDS = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.LONG);
    /**
     * The track centre X; VY and VZ are the fixed height and depth that tick places the piece at.
     */
    private static final EntityDataAccessor<Float> MX = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VY = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> VZ = SynchedEntityData.defineId(RaidDecor.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RaidDecor(EntityType<? extends RaidDecor> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SOORT, 0);
        b.define(BASIS, 0.0F);
        b.define(VAART, 0.0F);
        b.define(SINDS, 0L);
        b.define(MX, 0.0F);
        b.define(VY, 0.0F);
        b.define(VZ, 0.0F);
    }

    /** Plant the piece on a track centred on {@code midden}. */
    void stel(int soort, Vec3 midden, float basis, float vaart) {
        entityData.set(SOORT, soort);
        entityData.set(MX, (float) midden.x);
        entityData.set(VY, (float) midden.y);
        entityData.set(VZ, (float) midden.z);
        entityData.set(BASIS, basis);
        entityData.set(VAART, vaart);
        // Stamping the current time makes afgelegd return exactly BASIS right now.
        entityData.set(SINDS, level().getGameTime());
        // plek reads MX and the timing values, so they must be set above before this call.
        setPos(plek(0), midden.y, midden.z);
        // Matching the old position to the new one keeps the first frame from interpolating from
        // the spawn point.
        setOldPosAndRot();
    }

    /** Change the speed while keeping the current position on the track. */
    void zet(float vaart) {
        // The distance is taken with the old speed before VAART changes; with basis 10, speed 0.5
        // and 20 elapsed ticks it is 20, and that becomes the new base.
        float nu = afgelegd();
        entityData.set(BASIS, nu);
        entityData.set(SINDS, level().getGameTime());
        entityData.set(VAART, vaart);
    }

    public int soort() {
        // Clamps into 0..7 so a bad synced value can never index past SOORTEN.
        return Math.max(0, Math.min(SOORTEN.length - 1, entityData.get(SOORT)));
    }

    /** Pieces that count as obstacles (hooi, kraam). */
    public boolean hindernis() {
        return soort() == 2 || soort() == 3;
    }

    private float afgelegd() {
        float d = entityData.get(BASIS) + entityData.get(VAART) * (level().getGameTime() - entityData.get(SINDS));
        // Floor-based wrap keeps the result in [0, LENGTE) even when the speed is negative: 180
        // gives 4, and -6 gives -6 + 176 = 170.
        return d - (float) Math.floor(d / LENGTE) * LENGTE;
    }

    private double plek(int extra) {
        // Track start plus distance travelled plus extra; MX = 100 and a distance of 4 give 16.
        return entityData.get(MX) - LENGTE / 2.0 + afgelegd() + extra;
    }

    @Override
    public void tick() {
        super.tick();
        // The previous X is kept so a wrap, a jump of almost a whole track length, can be detected
        // after the move.
        double oud = getX();
        setOldPosAndRot();
        setPos(plek(0), entityData.get(VY), entityData.get(VZ));
        if (Math.abs(getX() - oud) > LENGTE / 2.0) setOldPosAndRot(); // the wrap: no fake interpolation across the track
        // pieces no longer tracked by the lane are removed
        if (!level().isClientSide() && tickCount > 40 && tickCount % 20 == 0 && !Decorbaan.heeft(this))
            discard();
    }

    /**
     * Zero interpolation steps, and server position updates are applied only in the first two
     * ticks; after that the client's own tick computes the position.
     */
    private final InterpolationHandler eigen = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            if (tickCount < 2) {
                setPos(position);
                setYRot(yRot);
            }
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return eigen;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Visible up to 176 blocks away, one track length.
        return d < 176 * 176.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Invulnerable. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation VLUCHT = RawAnimation.begin().thenLoop("vlucht");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "lus" blends over 2 ticks; kind 7 in SOORTEN is the only kind that loops
        // "vlucht".
        controllers.add(new AnimationController<>("lus", 2, state ->
                state.setAndContinue(soort() == 7 ? VLUCHT : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
