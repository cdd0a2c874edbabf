/*
 * An invulnerable, gravity-free entity that can carry one HandelGuh rider and hands main-hand
 * clicks from server players to Karavaan.klik. Server code sets two synced flags through zet,
 * riding and scared. On the client those flags drive a slime trail, splash particles and the
 * choice of GeckoLib loop. It cannot be pushed, collided with or attacked, and is left out of
 * saves, so its save-data hooks stay empty.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * De karavaan-slak: een onkwetsbare entity zonder zwaartekracht die een
 * {@link HandelGuh} draagt. Rijden en schrik worden naar de client gesynct
 * voor deeltjes en animatie; de slak wordt niet opgeslagen.
 */
public class KaravaanSlak extends Entity implements GeoEntity {

    /**
     * Read on the client by tick for the slime trail and by the animation controller to choose
     * between KRUIP and STIL.
     */
    private static final EntityDataAccessor<Boolean> RIJDT = SynchedEntityData.defineId(KaravaanSlak.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * Outranks RIJDT in the animation controller, so a scared slug shows SCHRIK even while riding.
     */
    private static final EntityDataAccessor<Boolean> BANG = SynchedEntityData.defineId(KaravaanSlak.class,
            EntityDataSerializers.BOOLEAN);

    /**
     * Each constant loops one animation, named by the string, for as long as the controller keeps
     * choosing it.
     */
    private static final RawAnimation KRUIP = RawAnimation.begin().thenLoop("kruip");
    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("stil");
    private static final RawAnimation SCHRIK = RawAnimation.begin().thenLoop("bang");

    /**
     * The per-instance GeckoLib cache, handed out through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KaravaanSlak(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Both flags start false, so a new slug shows STIL and no particles until zet changes
        // them.
        builder.define(RIJDT, false);
        builder.define(BANG, false);
    }

    /** Zet de gesyncte waarden alleen bij verandering. */
    public void zet(boolean rijdt, boolean bang) {
        if (entityData.get(RIJDT) != rijdt) entityData.set(RIJDT, rijdt);
        if (entityData.get(BANG) != bang) entityData.set(BANG, bang);
    }

    public boolean rijdt() {
        return entityData.get(RIJDT);
    }

    public boolean bang() {
        return entityData.get(BANG);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // On average one tick in six. The direction from the yaw, scaled by -0.6, puts the
            // particle 0.6 block behind the slug, with up to ±0.3 jitter on x and z, just above
            // its base.
            if (rijdt() && random.nextInt(6) == 0) {
                Vec3 achter = Vec3.directionFromRotation(0, getYRot()).scale(-0.6);
                level().addParticle(ParticleTypes.ITEM_SLIME,
                        getX() + achter.x + (random.nextDouble() - 0.5) * 0.6, getY() + 0.05,
                        getZ() + achter.z + (random.nextDouble() - 0.5) * 0.6, 0, 0, 0);
            }
            // One tick in four on average, a splash 1.6 blocks above the base that rises at 0.1
            // per tick.
            if (bang() && random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.SPLASH, getX(), getY() + 1.6, getZ(), 0, 0.1, 0);
            }
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only a main-hand click by a server player reaches Karavaan.klik. Client calls and
        // off-hand calls still return SUCCESS, so the click counts as handled.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) Karavaan.klik(sp);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // onkwetsbaar
    }

    @Override
    public boolean isPickable() {
        // Pickable lets the crosshair target the slug for interact, even though it is not pushable
        // or collidable.
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Holds at most one passenger, and only a HandelGuh; any other entity or a second rider is
        // refused.
        return getPassengers().isEmpty() && passenger instanceof HandelGuh;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The seat sits 0.95 up and 0.35 back in the slug's own frame, turned by the yaw in
        // radians. At yaw 0 it stays (0, 0.95, -0.35).
        return new Vec3(0, 0.95, -0.35).yRot(-getYRot() * (float) (Math.PI / 180d));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Enlarges the culling box by 1.5 on x and z and 1.0 on y, so rendering continues while
        // that larger box is still in view.
        return getBoundingBox().inflate(1.5, 1.0, 1.5);
    }

    /**
     * Because shouldBeSaved returns false, nothing needs restoring here, and the synced flags are
     * not persisted.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller "loop" blends over 6 ticks and picks a loop on each evaluation: SCHRIK if
        // scared, else KRUIP while riding, else STIL.
        controllers.add(new AnimationController<KaravaanSlak>("loop", 6, state ->
                state.setAndContinue(state.animatable().bang() ? SCHRIK
                        : state.animatable().rijdt() ? KRUIP : STIL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
