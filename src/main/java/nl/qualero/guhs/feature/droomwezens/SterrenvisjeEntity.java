/*
 * Defines a small fish entity whose colour is one of four Kleur values. The colour is kept as an
 * ordinal in synched entity data, so clients see it. It is written by its string id into the
 * bucket's entity data and into the entity's world save, and read back by matching that id; an
 * unknown id leaves the current colour unchanged. GeckoLib drives the looping swim animation
 * through a single controller and the per-entity cache.
 */
package nl.qualero.guhs.feature.droomwezens;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Het sterrenvisje: een klein gloeiend droomvisje in een van vier kleuren. De kleur gaat mee
 *  in de emmer en in de wereld-opslag. */
public class SterrenvisjeEntity extends AbstractFish implements GeoEntity {

    /** De kleuren; {@link #id()} kiest de textuur. */
    public enum Kleur {
        /**
         * Saves store the string ids, not the ordinals. Reordering constants therefore only shifts
         * the synched int, but changing an id makes stored ids stop matching.
         */
        GEEL("geel"), ROZE("roze"), LILA("lila"), BLAUW("blauw");

        private final String id;

        Kleur(String id) { this.id = id; }

        public String id() { return id; }

        static Kleur van(int i) {
            Kleur[] alle = values();
            // floorMod wraps any int, negatives included, into 0 to 3. For example, van(5) gives
            // ROZE and van(-1) gives BLAUW.
            return alle[Math.floorMod(i, alle.length)];
        }
    }

    private static final EntityDataAccessor<Integer> KLEUR =
            SynchedEntityData.defineId(SterrenvisjeEntity.class, EntityDataSerializers.INT);

    /**
     * GeckoLib keeps this entity's animation state here, and getAnimatableInstanceCache must keep
     * returning this same instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SterrenvisjeEntity(EntityType<? extends SterrenvisjeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AbstractFish.createAttributes();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new fish starts as GEEL until setKleur is called.
        builder.define(KLEUR, Kleur.GEEL.ordinal());
    }

    public Kleur kleur() {
        // The synched int goes through van, so even an out-of-range value still maps to a colour.
        return Kleur.van(this.entityData.get(KLEUR));
    }

    public void setKleur(Kleur kleur) {
        this.entityData.set(KLEUR, kleur.ordinal());
    }

    @Override
    protected SoundEvent getFlopSound() {
        return SoundEvents.COD_FLOP;
    }

    @Override
    public ItemStack getBucketItemStack() {
        return new ItemStack(DroomwezensFeature.STERRENVISJE_EMMER.get());
    }

    @Override
    public void saveToBucketTag(ItemStack bucket) {
        // The super call first writes the base fish data into the bucket; this method then adds
        // Kleur to that same component.
        super.saveToBucketTag(bucket);
        net.minecraft.world.item.component.CustomData data = bucket.get(
                net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA);
        // A bucket with no component yet starts from an empty tag. The updated tag is then written
        // back with set.
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putString("Kleur", kleur().id());
        bucket.set(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
    }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        super.loadFromBucketTag(tag);
        // If Kleur is absent, the colour from defineSynchedData stays, which is GEEL for a new
        // fish.
        tag.getString("Kleur").ifPresent(this::zetKleurId);
    }

    private void zetKleurId(String id) {
        for (Kleur k : Kleur.values()) {
            // A linear match on id. Ids are distinct, so at most one constant matches; with no
            // match, the colour is left unchanged.
            if (k.id().equals(id)) setKleur(k);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Kleur", kleur().id());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without Kleur falls back to GEEL's id, so it loads as GEEL.
        zetKleurId(input.getStringOr("Kleur", Kleur.GEEL.id()));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named zwem with a 4-tick transition. It always continues the looping zwem
        // animation, whatever the fish is doing.
        controllers.add(new AnimationController<SterrenvisjeEntity>("zwem", 4,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("zwem"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
