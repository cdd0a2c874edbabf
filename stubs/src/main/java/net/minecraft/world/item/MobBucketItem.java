// Stand-in for Minecraft's MobBucketItem: only the members that the mod calls. A bucket that
// holds a mob of one type together with its fluid.
package net.minecraft.world.item;

public class MobBucketItem extends BucketItem {
    private final net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type;
    /**
     * Never played here, unlike Minecraft's, which plays it when the bucket is emptied.
     */
    private final net.minecraft.sounds.SoundEvent emptySound;

    public MobBucketItem(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type,
            net.minecraft.world.level.material.Fluid content, net.minecraft.sounds.SoundEvent emptySound, Item.Properties properties) {
        super(content, properties);
        this.type = type;
        this.emptySound = emptySound;
    }

    public net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> getType() { return type; }
}
