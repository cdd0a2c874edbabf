// Stand-in for Minecraft's Ingredient: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** What fits in one recipe slot: any of a list of items. */
public class Ingredient implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
    private final java.util.List<net.minecraft.core.Holder<net.minecraft.world.item.Item>> values;

    public Ingredient(java.util.List<net.minecraft.core.Holder<net.minecraft.world.item.Item>> values) {
        this.values = java.util.List.copyOf(values);
    }

    /** The items that fit. */
    public java.util.stream.Stream<net.minecraft.core.Holder<net.minecraft.world.item.Item>> items() {
        return values.stream();
    }

    @Override
    public boolean test(net.minecraft.world.item.ItemStack stack) {
        for (net.minecraft.core.Holder<net.minecraft.world.item.Item> h : values) {
            if (stack.getItem() == h.value()) return true;
        }
        return false;
    }
}
