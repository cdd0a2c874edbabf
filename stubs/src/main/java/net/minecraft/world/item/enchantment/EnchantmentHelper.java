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

    /** An enchanted book that stores this enchantment. */
    public static net.minecraft.world.item.ItemStack createBook(EnchantmentInstance instance) {
        net.minecraft.world.item.ItemStack book = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(instance.enchantment(), instance.level());
        book.set(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
        return book;
    }

    /** The highest level of the enchantment on anything the entity wears or holds. */
    public static int getEnchantmentLevel(net.minecraft.core.Holder<Enchantment> enchantment, net.minecraft.world.entity.LivingEntity entity) {
        int best = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            best = Math.max(best, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
        }
        return best;
    }
}
