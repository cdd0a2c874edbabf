// Stand-in for Minecraft's Enchantment: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
