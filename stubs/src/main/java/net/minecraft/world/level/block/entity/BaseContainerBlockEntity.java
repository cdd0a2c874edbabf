// Stand-in for Minecraft's BaseContainerBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A block entity that holds items in slots and opens a menu on them. */
public abstract class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity
        implements net.minecraft.world.Container, net.minecraft.world.MenuProvider {
    public BaseContainerBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected abstract net.minecraft.network.chat.Component getDefaultName();

    protected abstract net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory);

    @Override public net.minecraft.network.chat.Component getDisplayName() { return getDefaultName(); }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        // No lock check is made; the game's container gives null to a player who cannot open its
        // lock.
        return createMenu(containerId, inventory);
    }

    @Override public boolean isEmpty() {
        for (ItemStack s : getItems()) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack taken = net.minecraft.world.ContainerHelper.removeItem(getItems(), slot, count);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) { return net.minecraft.world.ContainerHelper.takeItem(getItems(), slot); }

    @Override public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    /**
     * Only removal is checked; the game also requires the player to be within reach of the block.
     */
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return !isRemoved(); }

    @Override public void clearContent() { java.util.Collections.fill(getItems(), ItemStack.EMPTY); }
}
