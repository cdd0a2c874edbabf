// Stand-in for Minecraft's Ingredient: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** What fits in one recipe slot: any of a list of items. */
public class Ingredient implements java.util.function.Predicate<net.minecraft.world.item.ItemStack> {
    private final java.util.List<net.minecraft.core.Holder<net.minecraft.world.item.Item>> values;

    /** An ingredient as the list of the items that fit, each as a one-item stack. */
    public static final com.mojang.serialization.Codec<Ingredient> CODEC =
            net.minecraft.world.item.ItemStack.SINGLE_ITEM_CODEC.listOf().xmap(
                    l -> new Ingredient(l.stream().map(net.minecraft.world.item.ItemStack::getItemHolder).toList()),
                    i -> i.values.stream().map(h -> new net.minecraft.world.item.ItemStack(h)).toList());
    /**
     * Both codecs here use a list of one-item stacks and accept an empty list. Minecraft's
     * ingredient codec takes an item id, a #tag or a list of ids, and never an empty one.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(CODEC);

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
