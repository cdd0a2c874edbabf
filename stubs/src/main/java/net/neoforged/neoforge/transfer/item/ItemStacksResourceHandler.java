// Stand-in for NeoForge's ItemStacksResourceHandler: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Item slots held as a list of stacks. */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    protected NonNullList<ItemStack> stacks;

    public ItemStacksResourceHandler(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    public ItemStacksResourceHandler(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return true;
    }

    /** How many of the resource the slot can hold; by default one full stack of it. */
    protected int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? 99 : resource.getMaxStackSize();
    }

    protected void onContentsChanged(int index, ItemStack previousContents) {
    }

    /** Puts the slot's content straight, without any check. */
    public void set(int index, ItemResource resource, int amount) {
        ItemStack before = stacks.get(index);
        stacks.set(index, resource.toStack(amount));
        onContentsChanged(index, before);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        ItemStack now = stacks.get(index);
        if (!now.isEmpty() && !resource.matches(now)) return 0;
        int in = Math.min(amount, getCapacity(index, resource) - now.getCount());
        if (in <= 0) return 0;
        change(index, resource.toStack(now.getCount() + in), transaction);
        return in;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack now = stacks.get(index);
        if (resource.isEmpty() || amount <= 0 || now.isEmpty() || !resource.matches(now)) return 0;
        int out = Math.min(amount, now.getCount());
        change(index, now.copyWithCount(now.getCount() - out), transaction);
        return out;
    }

    private void change(int index, ItemStack next, TransactionContext transaction) {
        ItemStack before = stacks.get(index);
        stacks.set(index, next.getCount() <= 0 ? ItemStack.EMPTY : next);
        transaction.onRollback(() -> stacks.set(index, before));
        // Runs right after each slot change, before any commit, and is not run again when a
        // rollback restores the slot; NeoForge's handler calls it only once the root transaction
        // commits.
        onContentsChanged(index, before);
    }

    /** Copies of the stacks that are not empty. */
    public List<ItemStack> copyToList() {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : stacks) if (!s.isEmpty()) l.add(s.copy());
        return l;
    }

    public void serialize(ValueOutput output) {
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).isEmpty()) output.store("Slot" + i, ItemStack.CODEC, stacks.get(i));
        }
    }

    public void deserialize(ValueInput input) {
        for (int i = 0; i < stacks.size(); i++) {
            stacks.set(i, input.read("Slot" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }
}
