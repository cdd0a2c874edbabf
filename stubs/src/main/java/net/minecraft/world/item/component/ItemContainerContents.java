// Stand-in for Minecraft's ItemContainerContents: only the members that the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The slots of a container carried on an item: copies of the stacks, in slot order. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /** Saved as the list of its stacks, in slot order. */
    public static final com.mojang.serialization.Codec<ItemContainerContents> CODEC =
            ItemStack.CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** The stacks as copies, up to the last one that isn't empty. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i <= last; i++) copy.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copy));
    }

    /** Puts copies of the stacks into the list, slot by slot; the rest of the list is emptied. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> allItemsCopyStream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()); }
    public Stream<ItemStack> nonEmptyItemCopyStream() { return nonEmptyStream().map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return nonEmptyStream().toList(); }
    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyItemCopyStream().toList(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }
    /**
     * Hashes only the slot count, unlike Minecraft, which hashes the stacks too; equal contents
     * still give equal hashes.
     */
    @Override public int hashCode() { return items.size(); }
    @Override public String toString() { return "ItemContainerContents" + items; }
}
