// Stand-in for Minecraft's AxeItem: only the members that the mod calls.
package net.minecraft.world.item;

public class AxeItem {
}
