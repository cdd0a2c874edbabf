// Stand-in for Minecraft's HangingEntityItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HangingEntityItem {
}
