// Stand-in for Minecraft's CreativeModeTab: only the members that the mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
