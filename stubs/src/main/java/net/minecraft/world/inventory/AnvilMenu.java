// Stand-in for Minecraft's AnvilMenu: only the members that the mod calls.
package net.minecraft.world.inventory;

/**
 * The anvil: the left and right input (slots 0 and 1) and the result (slot 2), then the player's
 * inventory. The result comes from the anvil event; what the game's own anvil would make of the inputs
 * without a listener (repairs, combined enchantments) the stand-in leaves empty.
 */
public class AnvilMenu extends AbstractContainerMenu {
    public static final int INPUT_SLOT = 0;
    public static final int ADDITIONAL_SLOT = 1;
    public static final int RESULT_SLOT = 2;

    private final net.minecraft.world.entity.player.Player player;
    private final ContainerLevelAccess access;
    private final net.minecraft.world.SimpleContainer inputSlots = new net.minecraft.world.SimpleContainer(2) {
        @Override public void setChanged() {
            super.setChanged();
            slotsChanged(this);
        }
    };
    private final net.minecraft.world.SimpleContainer resultSlots = new net.minecraft.world.SimpleContainer(1);
    private String itemName;
    private int cost;
    private int repairItemCountCost;

    public AnvilMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        this(containerId, inventory, null);
    }

    public AnvilMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.player = inventory.player;
        this.access = access;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        // No mayPickup rule here, so the result can be taken at zero cost or without enough
        // levels, unlike Minecraft's anvil.
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(net.minecraft.world.item.ItemStack stack) { return false; }

            @Override public void onTake(net.minecraft.world.entity.player.Player taker, net.minecraft.world.item.ItemStack stack) {
                onTakeResult(taker, stack);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** The inputs changed: the result is made again. */
    public void slotsChanged(net.minecraft.world.Container container) {
        if (container == inputSlots) createResult();
    }

    /** Makes the result from the inputs and the name, through the anvil event. */
    public void createResult() {
        net.minecraft.world.item.ItemStack left = inputSlots.getItem(0);
        net.minecraft.world.item.ItemStack right = inputSlots.getItem(1);
        cost = 0;
        repairItemCountCost = 0;
        resultSlots.setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        if (left.isEmpty()) return;
        var event = new net.neoforged.neoforge.event.AnvilUpdateEvent(left, right, itemName, 0L, player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.getOutput().isEmpty()) return;
        resultSlots.setItem(0, event.getOutput());
        cost = (int) Math.clamp(event.getXpCost(), 0L, Integer.MAX_VALUE);
        repairItemCountCost = event.getMaterialCost();
    }

    /** Names the result; whether the name was taken. */
    public boolean setItemName(String name) {
        // Returns true even for an unchanged name, where Minecraft returns false.
        if (name != null && name.length() > 50) return false;
        itemName = name;
        createResult();
        return true;
    }

    public int getCost() {
        return cost;
    }

    private void onTakeResult(net.minecraft.world.entity.player.Player taker, net.minecraft.world.item.ItemStack stack) {
        // Never damages the anvil or plays its sound, as Minecraft does through the level access.
        if (!taker.hasInfiniteMaterials()) taker.giveExperienceLevels(-cost);
        net.minecraft.world.item.ItemStack right = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && right.getCount() > repairItemCountCost) right.shrink(repairItemCountCost);
        else right = net.minecraft.world.item.ItemStack.EMPTY;
        resultSlots.setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        inputSlots.setItem(1, right);
        inputSlots.setItem(0, net.minecraft.world.item.ItemStack.EMPTY);
        cost = 0;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        net.minecraft.world.item.ItemStack before = stack.copy();
        boolean moved = index <= RESULT_SLOT ? moveItemStackTo(stack, 3, slots.size(), true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return net.minecraft.world.item.ItemStack.EMPTY;
        if (index == RESULT_SLOT) slot.onTake(p, before);
        else if (stack.isEmpty()) slot.set(net.minecraft.world.item.ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player p) {
        // Always true here, while Minecraft closes the menu once the anvil is gone or out of
        // reach.
        return true;
    }

    /** Gives the inputs back to the player. */
    @Override
    public void removed(net.minecraft.world.entity.player.Player p) {
        super.removed(p);
        for (int i = 0; i < 2; i++) {
            net.minecraft.world.item.ItemStack stack = inputSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !p.getInventory().add(stack)) p.drop(stack, false);
        }
    }
    /** Every anvil use doubles the cost of the next, plus one. */
    public static int calculateIncreasedRepairCost(int cost) {
        return (int) Math.min((long) cost * 2L + 1L, Integer.MAX_VALUE);
    }
}
