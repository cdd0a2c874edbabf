// Stand-in for Minecraft's ItemCost: only the members that the mod calls.
package net.minecraft.world.item.trading;

public class ItemCost {
}
