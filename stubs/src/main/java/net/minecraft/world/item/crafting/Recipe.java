// Stand-in for Minecraft's Recipe: only the members that the mod calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
