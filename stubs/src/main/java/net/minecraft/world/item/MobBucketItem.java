// Stand-in for Minecraft's MobBucketItem: only the members that the mod calls.
package net.minecraft.world.item;

public class MobBucketItem {
}
