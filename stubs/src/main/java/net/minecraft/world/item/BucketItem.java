// Stand-in for Minecraft's BucketItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public final net.minecraft.world.level.material.Fluid content;

    public BucketItem(net.minecraft.world.level.material.Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }
}
