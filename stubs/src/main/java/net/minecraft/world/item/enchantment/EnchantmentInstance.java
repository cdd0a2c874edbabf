// Stand-in for Minecraft's EnchantmentInstance: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
