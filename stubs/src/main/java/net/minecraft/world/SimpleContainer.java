// Stand-in for Minecraft's SimpleContainer: only the members that the mod calls.
package net.minecraft.world;

public class SimpleContainer implements Container {
    private final int size;
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = net.minecraft.core.NonNullList.withSize(size, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public SimpleContainer(net.minecraft.world.item.ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override public int getContainerSize() { return size; }

    @Override
    public boolean isEmpty() {
        for (net.minecraft.world.item.ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    public net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() { return items; }

    @Override
    public net.minecraft.world.item.ItemStack removeItem(int slot, int count) {
        net.minecraft.world.item.ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack uit = s.split(count);
        if (s.isEmpty()) items.set(slot, net.minecraft.world.item.ItemStack.EMPTY);
        setChanged();
        return uit;
    }

    @Override
    public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
        net.minecraft.world.item.ItemStack s = getItem(slot);
        if (s.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        items.set(slot, net.minecraft.world.item.ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    /** Puts the stack into matching stacks first, then into empty slots; what does not fit comes back. */
    public net.minecraft.world.item.ItemStack addItem(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            net.minecraft.world.item.ItemStack s = items.get(i);
            if (!s.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, rest)) {
                int n = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
                if (n > 0) {
                    s.grow(n);
                    rest.shrink(n);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(rest.getCount(), getMaxStackSize(rest));
                items.set(i, rest.split(n));
            }
        }
        setChanged();
        return rest.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(net.minecraft.world.item.ItemStack stack) {
        for (net.minecraft.world.item.ItemStack s : items) {
            if (s.isEmpty() || net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, stack)
                    && s.getCount() < getMaxStackSize(s)) return true;
        }
        return false;
    }

    public java.util.List<net.minecraft.world.item.ItemStack> removeAllItems() {
        java.util.List<net.minecraft.world.item.ItemStack> uit = new java.util.ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!items.get(i).isEmpty()) uit.add(items.get(i));
            items.set(i, net.minecraft.world.item.ItemStack.EMPTY);
        }
        setChanged();
        return uit;
    }

    /** Empties the container, then adds each stack from the list. */
    public void fromItemList(net.minecraft.world.level.storage.ValueInput.TypedInputList<net.minecraft.world.item.ItemStack> input) {
        clearContent();
        for (net.minecraft.world.item.ItemStack s : input) addItem(s);
    }

    /** Writes every non-empty stack to the list. */
    public void storeAsItemList(net.minecraft.world.level.storage.ValueOutput.TypedOutputList<net.minecraft.world.item.ItemStack> output) {
        for (int i = 0; i < size; i++) {
            net.minecraft.world.item.ItemStack s = items.get(i);
            if (!s.isEmpty()) output.add(s);
        }
    }

    /**
     * Does nothing in this stub, so no change reaches any listener, unlike Minecraft's
     * SimpleContainer, which tells each listener added to it.
     */
    @Override public void setChanged() { }

    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }

    @Override
    public void clearContent() {
        java.util.Collections.fill(items, net.minecraft.world.item.ItemStack.EMPTY);
        setChanged();
    }
}
