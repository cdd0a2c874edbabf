// Stand-in for Minecraft's AbstractContainerMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** The slots of this menu, in order: the container's first, then the player's. */
    public final net.minecraft.core.NonNullList<Slot> slots = net.minecraft.core.NonNullList.create();
    private final java.util.List<DataSlot> dataSlots = new java.util.ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The player's 27 inventory slots from (x, y), and the hotbar 58 pixels lower. */
    protected void addStandardInventorySlots(net.minecraft.world.Container inventory, int x, int y) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, x + c * 18, y + r * 18));
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, x + c * 18, y + 58));
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    /** Tells the viewers what changed; the stand-in has no screens to tell. */
    public void broadcastChanges() { }

    public void removed(net.minecraft.world.entity.player.Player player) { }

    public abstract net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index);

    public abstract boolean stillValid(net.minecraft.world.entity.player.Player player);

    /**
     * Moves the stack into the slots from {@code start} up to {@code end}: first onto matching
     * stacks, then into empty slots. Returns whether anything moved.
     */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(backwards ? end - 1 - n : start + n);
                net.minecraft.world.item.ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, stack)) {
                    int max = slot.getMaxStackSize(stack);
                    int room = max - in.getCount();
                    if (room > 0) {
                        int k = Math.min(room, stack.getCount());
                        in.grow(k);
                        stack.shrink(k);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    int k = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.setByPlayer(stack.split(k));
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        return moved;
    }
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    /** The stack on the cursor. */
    public net.minecraft.world.item.ItemStack getCarried() { return carried; }

    public void setCarried(net.minecraft.world.item.ItemStack stack) { this.carried = stack; }
}
