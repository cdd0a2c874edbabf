// Stand-in for Minecraft's ItemAttributeModifiers: only the members that the mod calls.
package net.minecraft.world.item.component;

public class ItemAttributeModifiers {
}
