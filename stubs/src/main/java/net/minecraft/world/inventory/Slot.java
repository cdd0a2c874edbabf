// Stand-in for Minecraft's Slot: only the members that the mod calls.
package net.minecraft.world.inventory;

public class Slot {
    public final net.minecraft.world.Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(net.minecraft.world.Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() { return slot; }

    public net.minecraft.world.item.ItemStack getItem() { return container.getItem(slot); }

    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(net.minecraft.world.item.ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(net.minecraft.world.item.ItemStack stack) { set(stack); }

    public void setChanged() { container.setChanged(); }

    public boolean mayPlace(net.minecraft.world.item.ItemStack stack) { return true; }

    public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public net.minecraft.world.item.ItemStack remove(int count) { return container.removeItem(slot, count); }

    public void onTake(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack stack) { setChanged(); }

    public boolean isActive() { return true; }

    /** Takes up to {@code amount} (no more than {@code maxAmount}) for the player, when it may pick up. */
    public java.util.Optional<net.minecraft.world.item.ItemStack> tryRemove(int amount, int maxAmount, net.minecraft.world.entity.player.Player player) {
        if (!mayPickup(player)) return java.util.Optional.empty();
        // This stub skips Minecraft's allowModification check, which refuses a partial take when
        // the player may not change the slot.
        net.minecraft.world.item.ItemStack taken = remove(Math.min(amount, maxAmount));
        return taken.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(taken);
    }
}
