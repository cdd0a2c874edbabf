// Stand-in for Minecraft's Enchantments: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
