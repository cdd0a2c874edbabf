// Stand-in for Minecraft's BucketItem: only the members that the mod calls.
package net.minecraft.world.item;

public class BucketItem {
}
