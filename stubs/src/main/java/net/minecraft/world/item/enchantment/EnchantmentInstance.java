// Stand-in for Minecraft's EnchantmentInstance: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment with its level, as a book or a table offers it. */
public record EnchantmentInstance(net.minecraft.core.Holder<Enchantment> enchantment, int level) {
}
