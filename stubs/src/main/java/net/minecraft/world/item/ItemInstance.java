// Stand-in for Minecraft's ItemInstance: only the members that the mod calls.
package net.minecraft.world.item;

public class ItemInstance {
}
