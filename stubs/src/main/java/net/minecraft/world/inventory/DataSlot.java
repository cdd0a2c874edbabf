// Stand-in for Minecraft's DataSlot: only the members that the mod calls.
package net.minecraft.world.inventory;

public class DataSlot {
}
