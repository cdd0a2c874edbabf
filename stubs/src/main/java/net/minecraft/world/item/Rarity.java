// Stand-in for Minecraft's Rarity: only the members that the mod calls.
package net.minecraft.world.item;

/**
 * No colors, unlike Minecraft's.
 */
public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC;
}
