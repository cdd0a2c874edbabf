// Stand-in for Minecraft's SignItem: only the members that the mod calls.
package net.minecraft.world.item;

public class SignItem {
}
