// Stand-in for Minecraft's ItemStackTemplate: only the members that the mod calls.
package net.minecraft.world.item;

/** An item with its count and component changes, as data (a stack that is never empty). */
public class ItemStackTemplate {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack.copy();
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("empty stack");
        return new ItemStackTemplate(stack);
    }

    public Item item() { return stack.getItem(); }

    public int count() { return stack.getCount(); }

    public ItemStack create() { return stack.copy(); }

    public static final com.mojang.serialization.Codec<ItemStackTemplate> CODEC =
            ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack, ItemStackTemplate::create);
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
