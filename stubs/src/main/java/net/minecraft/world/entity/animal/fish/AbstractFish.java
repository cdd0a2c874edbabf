// Stand-in for Minecraft's AbstractFish: only the members that the mod calls. A fish can be
// scooped into a bucket: its bucket stack carries the fish's data (BUCKET_ENTITY_DATA).
package net.minecraft.world.entity.animal.fish;

public abstract class AbstractFish extends WaterAnimal {
    private boolean fromBucket;

    public AbstractFish(net.minecraft.world.entity.EntityType<? extends AbstractFish> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 3.0);
    }

    /** The sound of the fish flopping on land. */
    protected abstract net.minecraft.sounds.SoundEvent getFlopSound();

    /** The bucket that holds this fish. */
    public abstract net.minecraft.world.item.ItemStack getBucketItemStack();

    public boolean fromBucket() { return fromBucket; }

    public void setFromBucket(boolean fromBucket) { this.fromBucket = fromBucket; }

    /** Writes the fish's own data into the bucket stack. */
    public void saveToBucketTag(net.minecraft.world.item.ItemStack bucket) {
        net.minecraft.nbt.CompoundTag tag = bucket.getOrDefault(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        if (hasCustomName()) {
            tag.putString("CustomName", getCustomName().getString());
        }
        tag.putFloat("Health", getHealth());
        bucket.set(net.minecraft.core.component.DataComponents.BUCKET_ENTITY_DATA, net.minecraft.world.item.component.CustomData.of(tag));
    }

    /** Reads back what {@link #saveToBucketTag} wrote. */
    public void loadFromBucketTag(net.minecraft.nbt.CompoundTag tag) {
        // Only Health is read back here, while the game's fish also restores the NoAI, Silent,
        // NoGravity, Glowing and Invulnerable flags from the bucket tag.
        tag.getFloat("Health").ifPresent(this::setHealth);
    }
}
