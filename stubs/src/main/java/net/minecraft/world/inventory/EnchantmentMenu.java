// Stand-in for Minecraft's EnchantmentMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

/**
 * The enchanting table: the item (slot 0) and the lapis (slot 1), then the player's inventory; per
 * offer the level it costs, the enchantment shown as a clue (its id, or -1) and that clue's level.
 * The stand-in's own table makes no offers: a menu built on it fills them in.
 */
public class EnchantmentMenu extends AbstractContainerMenu {
    protected final net.minecraft.world.Container enchantSlots = new net.minecraft.world.SimpleContainer(2) {
        @Override public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, ContainerLevelAccess access) {
        // The menu type is null in this stub, where Minecraft passes its enchantment menu type.
        super(null, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47) {
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(enchantSlots, 1, 35, 47) {
            @Override public boolean mayPlace(net.minecraft.world.item.ItemStack stack) { return stack.is(net.minecraft.world.item.Items.LAPIS_LAZULI); }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** The item or the lapis changed. */
    public void slotsChanged(net.minecraft.world.Container container) {
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        // Always empty here, and nothing moves; Minecraft's shift-click moves stacks between the
        // table slots and the inventory.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return stillValid(access, player, net.minecraft.world.level.block.Blocks.ENCHANTING_TABLE);
    }
}
