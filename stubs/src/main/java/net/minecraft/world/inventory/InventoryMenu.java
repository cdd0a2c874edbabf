// Stand-in for Minecraft's InventoryMenu: the menu of a player's own inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A player's own menu: the crafting result (slot 0), the 2x2 crafting grid (1-4), the armour (5-8,
 * head first), the inventory (9-35), the hotbar (36-44) and the off hand (45).
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;

    public final boolean active;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final net.minecraft.world.SimpleContainer resultSlots = new net.minecraft.world.SimpleContainer(1);
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        // A plain slot that only refuses placing: the grid never fills it and taking uses no
        // ingredients, unlike Minecraft's crafting result slot.
        addSlot(new Slot(resultSlots, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // Armour slots here take any item and full stacks; Minecraft's take only items for that
        // slot, one at a time.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    /** Shift-click: from the grid, armour or off hand into the inventory; between inventory and hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        // Wearable items never go to the armour slots here, where Minecraft's shift-click tries
        // those first.
        if (index >= INV_SLOT_START && index < INV_SLOT_END) moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
        else if (index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END) moved = moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        else moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, index == RESULT_SLOT);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Gives what lies in the crafting grid back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }
}
