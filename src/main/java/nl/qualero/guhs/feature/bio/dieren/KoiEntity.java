/*
 * A schooling fish, animated through GeckoLib, that produces young by being fed. voer spawns a
 * young koi at the parent's position and starts a rest period measured in game time. uitgerust
 * tells whether that rest period is over.
 */
package nl.qualero.guhs.feature.bio.dieren;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Een koi: een schoolvis die je voert. Een uitgeruste koi krijgt na het voeren een jonge koi naast
 * zich; daarna moet hij eerst weer uitrusten.
 */
public class KoiEntity extends AbstractSchoolingFish implements GeoEntity {

    /** Zo lang (in ticks) rust een koi uit na een voerbeurt met jong. */
    public static final long RUST = 6000L;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The value starts far in the past so that a new koi counts as rested. Using half of
     * Long.MIN_VALUE keeps the subtraction in uitgerust from overflowing: the game time plus 2^62
     * still fits in a long.
     */
    private long gevoerdOp = Long.MIN_VALUE / 2;

    public KoiEntity(EntityType<? extends AbstractSchoolingFish> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 3.0);
    }

    @Override
    protected SoundEvent getFlopSound() {
        return SoundEvents.COD_FLOP;
    }

    @Override
    public ItemStack getBucketItemStack() {
        // Picking the koi up with a bucket gives a plain water bucket rather than a bucket holding
        // the fish.
        return new ItemStack(Items.WATER_BUCKET);
    }

    /** Of deze koi weer een jong kan krijgen. */
    public boolean uitgerust() {
        // Example: a koi fed at tick 1000 is rested again from tick 7000, because 7000 - 1000 =
        // 6000, which equals RUST.
        return level().getGameTime() - gevoerdOp >= RUST;
    }

    /**
     * Voert de koi. Is hij uitgerust, dan komt er een jonge koi van dezelfde soort naast hem, die
     * teruggegeven wordt; anders {@code null}.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public KoiEntity voer(@Nullable ServerPlayer speler) {
        // Only the server spawns young. On the client, or while the koi is still resting, nothing
        // changes and null is returned.
        if (!(level() instanceof ServerLevel lvl) || !uitgerust()) return null;
        gevoerdOp = lvl.getGameTime();
        var jong = ((EntityType<? extends KoiEntity>) getType()).create(lvl, EntitySpawnReason.BREEDING);
        if (jong == null) return null;
        // The young koi takes the parent's position and yaw, with pitch zero.
        jong.snapTo(getX(), getY(), getZ(), getYRot(), 0);
        // The young koi copies the parent's feeding time, so it too must rest RUST ticks before it
        // can have young.
        jong.gevoerdOp = gevoerdOp;
        lvl.addFreshEntity(jong);
        return jong;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named zwem, with a 4-tick transition, loops the zwem animation at all
        // times.
        controllers.add(new AnimationController<KoiEntity>("zwem", 4,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("zwem"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
