// Stand-in for Minecraft's Items: only the members that the mod calls.
package net.minecraft.world.item;

public class Items {
}
