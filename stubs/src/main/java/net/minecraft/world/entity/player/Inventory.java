// Stand-in for Minecraft's Inventory: only the members that the mod calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: 36 main slots (0-8 the hotbar), then feet, legs, chest and head armour
 * (36-39) and the off hand (40), as the game numbers them.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
    private int selected;
    private int changes;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() { return SELECTION_SIZE; }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) { if (isHotbarSlot(slot)) selected = slot; }

    public ItemStack getSelectedItem() { return items.get(selected); }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    @Override public int getContainerSize() { return INVENTORY_SIZE + equipment.size(); }

    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        for (ItemStack s : equipment) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return equipment.get(slot - INVENTORY_SIZE);
        return ItemStack.EMPTY;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) equipment.set(slot - INVENTORY_SIZE, stack);
        setChanged();
    }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack uit = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return uit;
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i) == stack) { setItem(i, ItemStack.EMPTY); return; }
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void setChanged() { changes++; }

    public int getTimesChanged() { return changes; }

    /**
     * Only its own player counts here; the game accepts any player within reach of this one while
     * it is not removed.
     */
    @Override public boolean stillValid(Player player) { return player == this.player; }

    @Override public void clearContent() {
        items.clear();
        equipment.clear();
        setChanged();
    }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    /** The first main slot with this item and components and room for more, or -1. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getSelectedItem(), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack there, ItemStack stack) {
        return !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack) && there.isStackable()
                && there.getCount() < getMaxStackSize(there);
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++)
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return NOT_FOUND_INDEX;
    }

    /** Puts as much of {@code stack} as fits into the main slots; what does not fit stays in it. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            // With a slot given, only an empty slot takes the whole stack; the game would also
            // merge into a matching stack there.
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        // No creative case here: the game clears the stack and returns true for a player with
        // infinite materials when nothing fits.
        int voor;
        do {
            voor = stack.getCount();
            int i = getSlotWithRemainingSpace(stack);
            if (i == NOT_FOUND_INDEX) i = getFreeSlot();
            if (i == NOT_FOUND_INDEX) break;
            ItemStack there = getItem(i);
            if (there.isEmpty()) {
                int n = Math.min(stack.getCount(), getMaxStackSize(stack));
                setItem(i, stack.split(n));
            } else {
                int n = Math.min(stack.getCount(), getMaxStackSize(there) - there.getCount());
                there.grow(n);
                stack.shrink(n);
                setChanged();
            }
        } while (!stack.isEmpty() && stack.getCount() < voor);
        return stack.getCount() < voor || stack.isEmpty();
    }

    /** Adds the stack, and drops what does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    public boolean contains(TagKey<Item> tag) {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty() && getItem(i).is(tag)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> test) {
        return hasAnyMatching(test);
    }

    /**
     * Removes up to {@code max} matching items (all with a negative max, none with 0 to only count),
     * also from {@code other} when given; returns how many matched.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container other) {
        int n = 0;
        boolean tellen = max == 0;
        n += weg(this, test, tellen ? 0 : max, tellen);
        // The stack held on the cursor in an open menu is neither counted nor removed here, unlike
        // the game, which includes it after the other container.
        if (other != null) n += weg(other, test, tellen ? 0 : (max < 0 ? -1 : max - n), tellen);
        return n;
    }

    private static int weg(Container c, Predicate<ItemStack> test, int max, boolean tellen) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            if (tellen) { n += s.getCount(); continue; }
            int k = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
            if (k <= 0) break;
            s.shrink(k);
            n += k;
            if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
        }
        if (n > 0 && !tellen) c.setChanged();
        return n;
    }
}
