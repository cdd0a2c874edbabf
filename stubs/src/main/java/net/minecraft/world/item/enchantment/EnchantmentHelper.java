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

    /**
     * The level an enchanting table asks for its offer in slot 0, 1 or 2, from the power of the
     * shelves around it (15 at most), as the game reckons it. The stand-in keeps no enchantability,
     * so every item counts as enchantable.
     */
    public static int getEnchantmentCost(net.minecraft.util.RandomSource random, int slot, int power,
            net.minecraft.world.item.ItemStack stack) {
        if (power > 15) power = 15;
        int j = random.nextInt(8) + 1 + (power >> 1) + random.nextInt(power + 1);
        if (slot == 0) return Math.max(j / 3, 1);
        return slot == 1 ? j * 2 / 3 + 1 : Math.max(j, power * 2);
    }

    /**
     * The enchantments an offer of this level gives, out of the possible ones. The stand-in keeps no
     * enchantment weights or cost ranges: one of the possible enchantments, chosen evenly, at level 1.
     */
    public static java.util.List<EnchantmentInstance> selectEnchantment(net.minecraft.util.RandomSource random,
            net.minecraft.world.item.ItemStack stack, int level, java.util.stream.Stream<net.minecraft.core.Holder<Enchantment>> possible) {
        java.util.List<net.minecraft.core.Holder<Enchantment>> l = possible.toList();
        if (l.isEmpty() || level <= 0) return java.util.List.of();
        return java.util.List.of(new EnchantmentInstance(l.get(random.nextInt(l.size())), 1));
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
        // Every equipment slot is read here; the game reads only the slots that the enchantment's
        // definition names.
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            best = Math.max(best, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
        }
        return best;
    }
}
