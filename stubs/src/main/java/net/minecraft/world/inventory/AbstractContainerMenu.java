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

    /**
     * Gives null for a menu built without a type, where Minecraft throws
     * UnsupportedOperationException.
     */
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

    /**
     * Does nothing here, where Minecraft sends every slot, the carried stack and the data slots to
     * the listeners.
     */
    public void broadcastFullState() { }

    /** A comparator's signal from a container block entity: 0 when empty, 15 when full. */
    public static int getRedstoneSignalFromBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be) {
        return be instanceof net.minecraft.world.Container c ? getRedstoneSignalFromContainer(c) : 0;
    }

    public static int getRedstoneSignalFromContainer(net.minecraft.world.Container c) {
        if (c == null || c.getContainerSize() == 0) return 0;
        float fill = 0;
        boolean any = false;
        for (int i = 0; i < c.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = c.getItem(i);
            if (s.isEmpty()) continue;
            fill += s.getCount() / (float) c.getMaxStackSize(s);
            any = true;
        }
        return (int) Math.floor(fill / c.getContainerSize() * 14.0F) + (any ? 1 : 0);
    }

    /** On closing, what the cursor holds goes back to the player. */
    public void removed(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack cursor = getCarried();
        // Always puts the stack back in the inventory, where Minecraft drops it instead for a dead
        // or disconnected player.
        if (!cursor.isEmpty()) {
            setCarried(net.minecraft.world.item.ItemStack.EMPTY);
            player.getInventory().placeItemBackInInventory(cursor);
        }
    }

    public abstract net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index);

    public abstract boolean stillValid(net.minecraft.world.entity.player.Player player);

    /** A menu of a block stays valid while that block stands there and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.level.block.Block block) {
        // Uses a fixed 8-block reach, where Minecraft checks the player's block interaction range.
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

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

    /** The slot outside the menu: a click there drops what the cursor holds. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final java.util.Set<Slot> quickcraftSlots = new java.util.LinkedHashSet<>();

    /** The button of a drag click: its phase (0 start, 1 a slot, 2 the end) and its kind. */
    public static int getQuickcraftMask(int phase, int type) {
        return phase & 3 | (type & 3) << 2;
    }

    /** Forgets a drag that is under way. */
    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** A button of the menu was pressed; true when the menu handled it. */
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        return false;
    }

    /** Whether a double click that gathers {@code carried} may take from {@code target}. */
    public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack carried, Slot target) {
        return true;
    }

    /** Whether a drag of the carried stack may spread over this slot. */
    public boolean canDragTo(Slot slot) {
        return true;
    }

    /**
     * A click in the menu, as the player's cursor does it: pick up or put down (left all, right one or
     * half), shift-click, swap with a hotbar slot, throw, clone in creative, drag across slots, and
     * gather all of a kind with a double click.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack cursor = getCarried();
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotIndex, button, player);
            return;
        }
        quickcraftStatus = 0;
        quickcraftSlots.clear();
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            // Drops on PICKUP or THROW outside, where Minecraft drops on PICKUP or QUICK_MOVE and
            // a THROW outside does nothing.
            if ((input == ContainerInput.PICKUP || input == ContainerInput.THROW) && !cursor.isEmpty()) {
                player.drop(button == 0 ? cursor : cursor.split(1), true);
                if (button == 0) setCarried(net.minecraft.world.item.ItemStack.EMPTY);
            }
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        net.minecraft.world.item.ItemStack inSlot = slot.getItem();
        switch (input) {
            // Never asks the items for their own click behaviour (bundles and the like), which
            // Minecraft tries before the plain pick-up and put-down.
            case PICKUP -> {
                if (inSlot.isEmpty()) {
                    if (!cursor.isEmpty() && slot.mayPlace(cursor)) {
                        int n = Math.min(button == 0 ? cursor.getCount() : 1, slot.getMaxStackSize(cursor));
                        slot.setByPlayer(cursor.split(n));
                        slot.setChanged();
                    }
                } else if (slot.mayPickup(player)) {
                    if (cursor.isEmpty()) {
                        slot.tryRemove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            setCarried(taken);
                            slot.onTake(player, taken);
                        });
                    } else if (slot.mayPlace(cursor)) {
                        if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(inSlot, cursor)) {
                            int n = Math.min(Math.min(button == 0 ? cursor.getCount() : 1, slot.getMaxStackSize(cursor) - inSlot.getCount()), cursor.getCount());
                            if (n > 0) {
                                inSlot.grow(n);
                                cursor.shrink(n);
                                slot.setChanged();
                            }
                        } else if (cursor.getCount() <= slot.getMaxStackSize(cursor)) {
                            slot.setByPlayer(cursor);
                            setCarried(inSlot);
                            slot.onTake(player, inSlot);
                        }
                    } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(inSlot, cursor)) {
                        int n = Math.min(inSlot.getCount(), cursor.getMaxStackSize() - cursor.getCount());
                        if (n > 0) {
                            net.minecraft.world.item.ItemStack taken = slot.remove(n);
                            cursor.grow(taken.getCount());
                            slot.onTake(player, taken);
                        }
                    }
                }
            }
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                for (net.minecraft.world.item.ItemStack moved = quickMoveStack(player, slotIndex);
                        !moved.isEmpty() && net.minecraft.world.item.ItemStack.isSameItem(slot.getItem(), moved);
                        moved = quickMoveStack(player, slotIndex)) {
                }
            }
            case SWAP -> {
                net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                net.minecraft.world.item.ItemStack other = inv.getItem(button);
                if (other.isEmpty() && inSlot.isEmpty()) return;
                if (!other.isEmpty() && !slot.mayPlace(other)) return;
                if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
                // Puts the whole hotbar stack in with no cap at the slot's limit, where Minecraft
                // splits off only what the slot holds.
                inv.setItem(button, inSlot);
                slot.setByPlayer(other);
                if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
                slot.setChanged();
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && cursor.isEmpty() && !inSlot.isEmpty()) {
                    setCarried(inSlot.copyWithCount(inSlot.getMaxStackSize()));
                }
            }
            case THROW -> {
                if (cursor.isEmpty() && !inSlot.isEmpty()) {
                    // the whole slot goes in as many takes as the slot allows
                    int n = button == 0 ? 1 : inSlot.getCount();
                    net.minecraft.world.item.ItemStack thrown;
                    do {
                        thrown = slot.tryRemove(n, Integer.MAX_VALUE, player).orElse(net.minecraft.world.item.ItemStack.EMPTY);
                        if (thrown.isEmpty()) break;
                        slot.onTake(player, thrown);
                        player.drop(thrown, true);
                    } while (button == 1 && net.minecraft.world.item.ItemStack.isSameItem(slot.getItem(), thrown));
                }
            }
            case PICKUP_ALL -> {
                if (cursor.isEmpty() || (!inSlot.isEmpty() && slot.mayPickup(player))) return;
                for (int pass = 0; pass < 2; pass++) {
                    // Always scans from the first slot and never asks canTakeItemForPickAll, where
                    // Minecraft scans backwards for button 1 and skips slots that method refuses.
                    for (Slot s : slots) {
                        if (cursor.getCount() >= cursor.getMaxStackSize()) return;
                        net.minecraft.world.item.ItemStack there = s.getItem();
                        if (there.isEmpty() || !s.mayPickup(player) || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(there, cursor)) continue;
                        if (pass == 0 && there.getCount() == there.getMaxStackSize()) continue;
                        net.minecraft.world.item.ItemStack taken = s.remove(Math.min(there.getCount(), cursor.getMaxStackSize() - cursor.getCount()));
                        cursor.grow(taken.getCount());
                        s.onTake(player, taken);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * A drag across slots: the button says the phase (0 start, 1 a slot, 2 the end) and, in its higher
     * bits, the kind (0 split evenly, 1 one each, 2 a full stack each in creative).
     */
    private void quickCraft(int slotIndex, int button, net.minecraft.world.entity.player.Player player) {
        int phase = button & 3;
        int type = (button >> 2) & 3;
        net.minecraft.world.item.ItemStack cursor = getCarried();
        if (phase == 0) {
            quickcraftStatus = 1;
            quickcraftType = type;
            quickcraftSlots.clear();
            if (cursor.isEmpty() || type > 2 || (type == 2 && !player.hasInfiniteMaterials())) quickcraftStatus = 0;
        } else if (phase == 1 && quickcraftStatus == 1) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            // a slot takes part when empty or holding the same item with no more than a full stack, and when the menu lets the drag in
            boolean fits = slot.getItem().isEmpty() || net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot.getItem(), cursor)
                    && slot.getItem().getCount() <= cursor.getMaxStackSize();
            if (fits && slot.mayPlace(cursor) && (quickcraftType == 2 || cursor.getCount() > quickcraftSlots.size()) && canDragTo(slot)) quickcraftSlots.add(slot);
        } else if (phase == 2 && quickcraftStatus == 1) {
            // A drag over a single slot is spread like any other here, where Minecraft treats it
            // as a plain click on that slot.
            if (!quickcraftSlots.isEmpty()) {
                int each = quickcraftType == 0 ? cursor.getCount() / quickcraftSlots.size() : quickcraftType == 1 ? 1 : cursor.getMaxStackSize();
                int left = cursor.getCount();
                for (Slot slot : quickcraftSlots) {
                    net.minecraft.world.item.ItemStack there = slot.getItem();
                    int already = there.isEmpty() ? 0 : there.getCount();
                    int room = slot.getMaxStackSize(cursor) - already;
                    int n = Math.max(0, Math.min(each, room));
                    if (quickcraftType != 2) n = Math.min(n, left);
                    if (n == 0) continue;
                    slot.setByPlayer(cursor.copyWithCount(already + n));
                    slot.setChanged();
                    if (quickcraftType != 2) left -= n;
                }
                if (quickcraftType != 2) setCarried(left > 0 ? cursor.copyWithCount(left) : net.minecraft.world.item.ItemStack.EMPTY);
            }
            quickcraftStatus = 0;
            quickcraftSlots.clear();
        } else {
            quickcraftStatus = 0;
            quickcraftSlots.clear();
        }
    }
}
