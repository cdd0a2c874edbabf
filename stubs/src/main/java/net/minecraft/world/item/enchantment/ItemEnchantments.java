// Stand-in for Minecraft's ItemEnchantments: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}
