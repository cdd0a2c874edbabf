// Stand-in for NeoForge's ItemHandlerHelper: only the members that the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Puts the stack into the handler, first onto stacks of the same item, then into empty slots; gives back the rest. */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) return stack;
        ItemStack rest = stack;
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
                ItemStack in = handler.getStackInSlot(i);
                boolean same = !in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest);
                if ((pass == 0) == same) rest = handler.insertItem(i, rest, simulate);
            }
        }
        return rest;
    }
}
