// Stand-in for NeoForge's IItemHandler: only the members that the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Slots of item stacks that items can be put into. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot; gives back what did not fit. With simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** The slots of a resource handler, seen as item stacks. */
    static IItemHandler of(ResourceHandler<ItemResource> handler) {
        return new IItemHandler() {
            @Override public int getSlots() { return handler.size(); }

            @Override public ItemStack getStackInSlot(int slot) {
                return handler.getResource(slot).toStack(handler.getAmountAsInt(slot));
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (stack.isEmpty()) return stack;
                try (Transaction t = Transaction.openRoot()) {
                    int in = handler.insert(slot, ItemResource.of(stack), stack.getCount(), t);
                    if (!simulate) t.commit();
                    return in <= 0 ? stack : stack.copyWithCount(stack.getCount() - in);
                }
            }
        };
    }
}
