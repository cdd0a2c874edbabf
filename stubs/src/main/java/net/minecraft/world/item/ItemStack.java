// Stand-in for Minecraft's ItemStack: only the members that the mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
