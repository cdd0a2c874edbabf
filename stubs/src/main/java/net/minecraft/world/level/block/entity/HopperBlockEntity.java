// Stand-in for Minecraft's HopperBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.NonNullList;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity {
    public HopperBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    private NonNullList<net.minecraft.world.item.ItemStack> items = NonNullList.withSize(5, net.minecraft.world.item.ItemStack.EMPTY);

    @Override public int getContainerSize() { return items.size(); }

    @Override protected NonNullList<net.minecraft.world.item.ItemStack> getItems() { return items; }

    @Override protected void setItems(NonNullList<net.minecraft.world.item.ItemStack> items) { this.items = items; }

    @Override protected net.minecraft.network.chat.Component getDefaultName() { return net.minecraft.network.chat.Component.translatable("container.hopper"); }

    /** The stand-in has no hopper menu. */
    @Override protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return null;
    }

    @Override protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(getContainerSize(), net.minecraft.world.item.ItemStack.EMPTY);
        net.minecraft.world.ContainerHelper.loadAllItems(input, items);
    }

    @Override protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        net.minecraft.world.ContainerHelper.saveAllItems(output, items);
    }
    /**
     * Puts the stack into the container, as a hopper would: into matching stacks first, then into empty
     * slots. What does not fit comes back.
     */
    public static net.minecraft.world.item.ItemStack addItem(net.minecraft.world.Container source,
            net.minecraft.world.Container destination, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction face) {
        net.minecraft.world.item.ItemStack rest = stack;
        // The game fills slots in one pass in slot order, into the first slot that takes the
        // stack, empty or matching; this stub merges into matching stacks before it uses any empty
        // slot.
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < destination.getContainerSize() && !rest.isEmpty(); i++) {
                net.minecraft.world.item.ItemStack in = destination.getItem(i);
                // The face is never read; the game asks a WorldlyContainer destination which slots
                // accept items through that face.
                if (!destination.canPlaceItem(i, rest)) continue;
                if (pass == 0 && !in.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, rest)) {
                    int n = Math.min(rest.getCount(), destination.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        rest.shrink(n);
                        destination.setChanged();
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    int n = Math.min(rest.getCount(), destination.getMaxStackSize(rest));
                    destination.setItem(i, rest.split(n));
                }
            }
        }
        return rest;
    }
}
