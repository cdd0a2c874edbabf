// Stand-in for NeoForge's ItemResource: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item with its components, without a count. Equal when item and components are equal. */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    private final ItemStack stack;

    private ItemResource(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemResource of(net.minecraft.world.level.ItemLike item) {
        return of(new ItemStack(item));
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public boolean isEmpty() {
        return this == EMPTY || stack.isEmpty();
    }

    public Item getItem() {
        return stack.getItem();
    }

    public boolean is(Item item) {
        return !isEmpty() && stack.is(item);
    }

    public boolean test(Predicate<ItemStack> p) {
        return !isEmpty() && p.test(stack);
    }

    /** Same item and components as the stack (its count does not matter). */
    public boolean matches(ItemStack other) {
        return isEmpty() ? other.isEmpty() : ItemStack.isSameItemSameComponents(stack, other);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 0 : stack.getMaxStackSize();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemResource r)) return false;
        if (isEmpty() || r.isEmpty()) return isEmpty() && r.isEmpty();
        return ItemStack.isSameItemSameComponents(stack, r.stack);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : stack.getItem().hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemResource[empty]" : "ItemResource[" + stack.getItem() + "]";
    }
}
