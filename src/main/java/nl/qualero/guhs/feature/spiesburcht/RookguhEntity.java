/*
 * Models a wandering mob whose plumpness is a synced float kept between 1 and MAX_BOL. feed raises
 * it and shows hearts on the server, and the save and load methods carry it across restarts under
 * the key "Bol". defineSynchedData has to register the value before any get or set can run.
 * Movement is left to four stock goals. Its GeckoLib side is one looping "idle" animation, and the
 * per-entity cache it needs is built once in a field.
 */
package nl.qualero.guhs.feature.spiesburcht;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Een rookguh: een wolkje van een guh dat ronddwaalt en boller wordt als je hem voert. */
public class RookguhEntity extends PathfinderMob implements com.geckolib.animatable.GeoEntity {
    /**
     * GeckoLib keeps this entity's animation state here; getAnimatableInstanceCache hands back
     * this same instance every time.
     */
    private final com.geckolib.animatable.instance.AnimatableInstanceCache cache =
            com.geckolib.util.GeckoLibUtil.createInstanceCache(this);
    /** Hoe bol hij is: 1 (gewoon) tot {@link #MAX_BOL}. */
    private static final EntityDataAccessor<Float> DATA_BOL =
            SynchedEntityData.defineId(RookguhEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Upper clamp used both when feeding and when loading saved data.
     */
    public static final float MAX_BOL = 2.0F;
    /** Zoveel boller per keer voeren. */
    public static final float PER_HAP = 0.1F;

    public RookguhEntity(EntityType<? extends RookguhEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Health 12 and speed 0.2, starting from the default mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new entity starts at 1, the lower end of the range.
        builder.define(DATA_BOL, 1.0F);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating at 0 takes priority over strolling (5) and looking around
        // (6 and 7) when the mob is in water.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    /** Voert de rookguh: hij wordt een beetje boller (tot {@link #MAX_BOL}). */
    public void feed(@Nullable ServerPlayer feeder) {
        // Adds PER_HAP and clamps at the top, so 1.95 becomes 2.05 and is cut back to 2.0; feeding
        // a full rookguh changes nothing but still shows the hearts.
        entityData.set(DATA_BOL, Math.min(MAX_BOL, plumpness() + PER_HAP));
        // Only a server level can send particles to clients; on a client this call just sets the
        // value.
        if (level() instanceof ServerLevel sl) {
            // Two heart particles 0.3 above the top of the bounding box, spread 0.3 sideways and
            // 0.1 vertically, with zero speed.
            sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.3, getZ(), 2, 0.3, 0.1, 0.3, 0.0);
        }
    }

    /** Hoe bol hij is, 1 tot {@link #MAX_BOL}. */
    public float plumpness() {
        return entityData.get(DATA_BOL);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Bol", plumpness());
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Missing data falls back to 1, and edited or out-of-range values are clamped into
        // 1..MAX_BOL, so a stored 0.5 loads as 1 and 3.0 loads as 2.0.
        entityData.set(DATA_BOL, Math.max(1.0F, Math.min(MAX_BOL, tag.getFloatOr("Bol", 1.0F))));
    }

    @Override
    public void registerControllers(com.geckolib.animatable.manager.AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "zweef" with a 4-tick transition that always keeps the "idle" loop
        // playing.
        controllers.add(new com.geckolib.animation.AnimationController<RookguhEntity>("zweef", 4,
                state -> state.setAndContinue(com.geckolib.animation.RawAnimation.begin().thenLoop("idle"))));
    }

    @Override
    public com.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
