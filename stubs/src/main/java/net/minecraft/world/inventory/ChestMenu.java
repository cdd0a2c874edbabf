// Stand-in for Minecraft's ChestMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final net.minecraft.world.Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        // Skips Minecraft's check that the container has at least rows times 9 slots.
        container.startOpen(inventory.player);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu oneRow(int id, net.minecraft.world.entity.player.Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new net.minecraft.world.SimpleContainer(9), 1);
    }

    public static ChestMenu threeRows(int id, net.minecraft.world.entity.player.Inventory inventory) {
        return threeRows(id, inventory, new net.minecraft.world.SimpleContainer(27));
    }

    public static ChestMenu threeRows(int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3);
    }

    public static ChestMenu sixRows(int id, net.minecraft.world.entity.player.Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new net.minecraft.world.SimpleContainer(54), 6);
    }

    public net.minecraft.world.Container getContainer() { return container; }

    public int getRowCount() { return containerRows; }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return container.stillValid(player);
    }

    /** A shift-click: from the chest into the inventory, or the other way. */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        net.minecraft.world.item.ItemStack copy = stack.copy();
        int chest = containerRows * 9;
        if (index < chest ? !moveItemStackTo(stack, chest, slots.size(), true) : !moveItemStackTo(stack, 0, chest, false)) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
