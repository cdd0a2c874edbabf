// Stand-in for Minecraft's BannerPattern: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

/**
 * Empty here; the game's pattern carries an asset id and translation key.
 */
public class BannerPattern {
}
