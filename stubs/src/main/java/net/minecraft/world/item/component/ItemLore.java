// Stand-in for Minecraft's ItemLore: only the members that the mod calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
