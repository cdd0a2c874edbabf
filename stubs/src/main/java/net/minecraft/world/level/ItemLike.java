// Stand-in for Minecraft's ItemLike: only the members that the mod calls.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
