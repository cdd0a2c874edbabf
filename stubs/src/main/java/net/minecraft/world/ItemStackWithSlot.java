// Stand-in for Minecraft's ItemStackWithSlot: only the members that the mod calls.
package net.minecraft.world;

public class ItemStackWithSlot {
}
