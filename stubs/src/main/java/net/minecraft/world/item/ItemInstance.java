// Stand-in for Minecraft's ItemInstance: only the members that the mod calls.
package net.minecraft.world.item;

/** An item with its count and components, as a stack holds it. */
public interface ItemInstance {
}
