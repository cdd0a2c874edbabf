// Stand-in for Minecraft's SlotDisplayContext: only the members that the mod calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {
}
