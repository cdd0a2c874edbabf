// Stand-in for Minecraft's ItemEnchantments: only the members that the mod calls.
package net.minecraft.world.item.enchantment;

/** The enchantments on an item and their levels, in order. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<>());

    private final it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<net.minecraft.core.Holder<Enchantment>> levels;

    ItemEnchantments(it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<net.minecraft.core.Holder<Enchantment>> levels) {
        // No range check is made here; the game's constructor rejects any level below 0 or above
        // 255 with an IllegalArgumentException.
        this.levels = levels;
    }

    public int getLevel(net.minecraft.core.Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }

    public java.util.Set<net.minecraft.core.Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(levels.keySet()); }

    public java.util.Set<it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<net.minecraft.core.Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet());
    }

    public int size() { return levels.size(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }

    @Override public int hashCode() { return levels.hashCode(); }

    @Override public String toString() { return "ItemEnchantments" + levels; }

    /** A changeable copy. */
    public static class Mutable {
        private final it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<net.minecraft.core.Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<>(from.levels);
        }

        public int getLevel(net.minecraft.core.Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }

        /** Sets a level; 0 or less takes the enchantment off. */
        public void set(net.minecraft.core.Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(net.minecraft.core.Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, Math.min(level, 255), Integer::max);
        }

        public java.util.Set<net.minecraft.core.Holder<Enchantment>> keySet() { return levels.keySet(); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
