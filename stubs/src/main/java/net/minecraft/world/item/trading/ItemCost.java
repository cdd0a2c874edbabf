// Stand-in for Minecraft's ItemCost: only the members that the mod calls.
package net.minecraft.world.item.trading;

/** What a trade asks: an item and how many. */
public record ItemCost(net.minecraft.world.item.Item item, int count) {
    public ItemCost(net.minecraft.world.level.ItemLike item, int count) {
        this(item.asItem(), count);
    }

    public ItemCost(net.minecraft.world.level.ItemLike item) {
        this(item.asItem(), 1);
    }

    public net.minecraft.world.item.ItemStack itemStack() { return new net.minecraft.world.item.ItemStack(item, count); }

    public boolean test(net.minecraft.world.item.ItemStack stack) { return stack.is(item); }
}
