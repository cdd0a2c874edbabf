// Stand-in for Minecraft's EnchantmentHelper: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
