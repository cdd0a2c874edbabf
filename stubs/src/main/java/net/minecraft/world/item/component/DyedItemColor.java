// Stand-in for Minecraft's DyedItemColor: only the members that the mod calls.
package net.minecraft.world.item.component;

/** The dye colour of an item (0xRRGGBB). */
public record DyedItemColor(int rgb) {
}
