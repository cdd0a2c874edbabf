// Stand-in for Minecraft's EnchantmentTags: only the members that the mod calls.
package net.minecraft.tags;

public class EnchantmentTags {
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> IN_ENCHANTING_TABLE = TagKey.create(
            net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.resources.Identifier.withDefaultNamespace("in_enchanting_table"));
    public static final TagKey<net.minecraft.world.item.enchantment.Enchantment> PREVENTS_BEE_SPAWNS_WHEN_MINING = TagKey.create(
            net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.resources.Identifier.withDefaultNamespace("prevents_bee_spawns_when_mining"));
}
