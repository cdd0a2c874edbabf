// Stand-in for Minecraft's HangingSignItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HangingSignItem {
}
