// Stand-in for Minecraft's BundleContents: only the members that the mod calls.
package net.minecraft.world.item.component;

/** The stacks in a bundle. A bundle holds one full stack's worth: an item weighs 1/64 of it per 64/max-stack-size. */
public class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(java.util.List.of());
    static final int CAPACITY = 64;
    /** Saved as the list of its stacks. */
    public static final com.mojang.serialization.Codec<BundleContents> CODEC =
            net.minecraft.world.item.ItemStack.CODEC.listOf().xmap(BundleContents::new, b -> b.items);

    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    public BundleContents(java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.items = java.util.List.copyOf(items);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof BundleContents b) || b.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!net.minecraft.world.item.ItemStack.matches(items.get(i), b.items.get(i))) return false;
        return true;
    }
    @Override public int hashCode() { return items.size(); }

    /** How much of the bundle one item of this stack takes, in 64ths. */
    static int weight(net.minecraft.world.item.ItemStack stack) {
        // Integer division: a max stack of 16 gives 4 and 64 gives 1, but 10 gives 6, where
        // Minecraft's fraction weight is exact.
        return CAPACITY / Math.max(1, stack.getMaxStackSize());
    }

    /** The contents, to change and then make into contents again. */
    public static class Mutable {
        private final java.util.List<net.minecraft.world.item.ItemStack> items;
        private int weight;

        public Mutable(BundleContents contents) {
            this.items = new java.util.ArrayList<>();
            for (net.minecraft.world.item.ItemStack s : contents.items) {
                items.add(s.copy());
                weight += weight(s) * s.getCount();
            }
        }

        /** Puts as much of the stack in as fits (taking it from the stack); gives how many went in. */
        public int tryInsert(net.minecraft.world.item.ItemStack stack) {
            // Rejects any stack with bundle contents, unlike Minecraft, which allows nested
            // bundles.
            if (stack.isEmpty() || stack.has(net.minecraft.core.component.DataComponents.BUNDLE_CONTENTS)) return 0;
            int n = Math.min(stack.getCount(), (CAPACITY - weight) / weight(stack));
            if (n <= 0) return 0;
            weight += weight(stack) * n;
            for (net.minecraft.world.item.ItemStack s : items) {
                if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, stack)) {
                    // Grown in place, unlike Minecraft's, which moves the merged stack to the
                    // front.
                    s.grow(n);
                    stack.shrink(n);
                    return n;
                }
            }
            items.add(0, stack.split(n));
            return n;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
