// Stand-in for Minecraft's ChestBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.NonNullList;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.BaseContainerBlockEntity
        implements net.minecraft.world.RandomizableContainer {
    public ChestBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }

    private NonNullList<net.minecraft.world.item.ItemStack> items = NonNullList.withSize(27, net.minecraft.world.item.ItemStack.EMPTY);

    @Override public int getContainerSize() { return items.size(); }

    /** The loot table still to fill the chest from; the stand-in rolls no loot, so there is none. */
    @Override public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() { return null; }

    @Override protected NonNullList<net.minecraft.world.item.ItemStack> getItems() { return items; }

    @Override protected void setItems(NonNullList<net.minecraft.world.item.ItemStack> items) { this.items = items; }

    @Override protected net.minecraft.network.chat.Component getDefaultName() { return net.minecraft.network.chat.Component.translatable("container.chest"); }

    /** The chest menu on its 27 slots. */
    @Override protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(getContainerSize(), net.minecraft.world.item.ItemStack.EMPTY);
        // Items are always read; the game first tries the "LootTable" entry and reads the items
        // only when there is none.
        net.minecraft.world.ContainerHelper.loadAllItems(input, items);
    }

    @Override protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        // The game writes the loot table instead of the items while one is set.
        net.minecraft.world.ContainerHelper.saveAllItems(output, items);
    }
}
