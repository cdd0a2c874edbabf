// Stand-in for Minecraft's EnchantmentHelper: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    /** The enchantments of an item, or of a book its stored ones. */
    public static ItemEnchantments getEnchantmentsForCrafting(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.core.component.DataComponentType<ItemEnchantments> type = stack.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)
                ? net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS : net.minecraft.core.component.DataComponents.ENCHANTMENTS;
        return stack.getOrDefault(type, ItemEnchantments.EMPTY);
    }

    public static void setEnchantments(net.minecraft.world.item.ItemStack stack, ItemEnchantments enchantments) {
        net.minecraft.core.component.DataComponentType<ItemEnchantments> type = stack.is(net.minecraft.world.item.Items.ENCHANTED_BOOK)
                ? net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS : net.minecraft.core.component.DataComponents.ENCHANTMENTS;
        stack.set(type, enchantments);
    }

    public static int getItemEnchantmentLevel(net.minecraft.core.Holder<Enchantment> enchantment, net.minecraft.world.item.ItemStack stack) {
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    /** Whether any enchantment on the item is in the tag. */
    public static boolean hasTag(net.minecraft.world.item.ItemStack stack, net.minecraft.tags.TagKey<Enchantment> tag) {
        for (net.minecraft.core.Holder<Enchantment> e : stack.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (e.is(tag)) return true;
        }
        return false;
    }
}
