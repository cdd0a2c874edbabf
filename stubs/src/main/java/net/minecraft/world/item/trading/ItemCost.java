// Stand-in for Minecraft's ItemCost: only the members that the mod calls.
package net.minecraft.world.item.trading;

/** What a trade asks: an item and how many. */
public record ItemCost(net.minecraft.core.Holder<net.minecraft.world.item.Item> item, int count) {
    public ItemCost(net.minecraft.world.level.ItemLike item, int count) {
        this(net.minecraft.core.Holder.direct(item.asItem()), count);
    }

    public ItemCost(net.minecraft.world.level.ItemLike item) {
        this(item, 1);
    }

    public net.minecraft.world.item.ItemStack itemStack() { return new net.minecraft.world.item.ItemStack(item.value(), count); }

    public boolean test(net.minecraft.world.item.ItemStack stack) { return stack.is(item.value()); }
}
