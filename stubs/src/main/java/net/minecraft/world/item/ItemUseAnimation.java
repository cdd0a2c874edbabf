// Stand-in for Minecraft's ItemUseAnimation: only the members that the mod calls.
package net.minecraft.world.item;

public class ItemUseAnimation {
}
