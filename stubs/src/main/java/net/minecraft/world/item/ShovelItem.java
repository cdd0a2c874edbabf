// Stand-in for Minecraft's ShovelItem: only the members that the mod calls.
package net.minecraft.world.item;

public class ShovelItem {
}
