// Stand-in for Minecraft's MinecartChest: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class MinecartChest extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart implements net.minecraft.world.Container {
    public MinecartChest(net.minecraft.world.entity.EntityType<? extends MinecartChest> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The chest's 27 slots. */
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.withSize(27, net.minecraft.world.item.ItemStack.EMPTY);

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(net.minecraft.world.item.ItemStack::isEmpty); }
    @Override public net.minecraft.world.item.ItemStack getItem(int slot) { return items.get(slot); }
    @Override public net.minecraft.world.item.ItemStack removeItem(int slot, int count) { return net.minecraft.world.ContainerHelper.removeItem(items, slot, count); }
    @Override public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) { return net.minecraft.world.ContainerHelper.takeItem(items, slot); }
    @Override public void setItem(int slot, net.minecraft.world.item.ItemStack stack) { items.set(slot, stack); }
    @Override public void setChanged() { }
    /**
     * Tests 8 blocks from the cart's position, where Minecraft tests the player's interaction
     * range against the cart's box.
     */
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return !isRemoved() && player.distanceToSqr(this) <= 64.0; }
    @Override public void clearContent() { items.clear(); }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        net.minecraft.world.ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        net.minecraft.world.ContainerHelper.loadAllItems(input, items);
    }
}
