/*
 * Provides a block entity whose fixed-size item list backs the Container interface and is written
 * to and read back from the block's saved data. The list is created once with the slot count the
 * subclass passes and is never resized. Calls that change the contents mark the block entity
 * changed so it gets saved.
 */
package nl.qualero.guhs.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Een blok met een vast aantal vakken, die het bewaart en terugleest. */
public abstract class VakkenBlockEntity extends BlockEntity implements Container {

    /**
     * The size is fixed at construction, and empty slots hold ItemStack.EMPTY rather than null.
     */
    protected final NonNullList<ItemStack> items;

    protected VakkenBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int vakken) {
        super(type, pos, state);
        this.items = NonNullList.withSize(vakken, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack uit = ContainerHelper.removeItem(items, slot, count);
        // Only a removal that actually takes something marks the block changed, so asking for zero
        // items or an empty slot writes nothing.
        if (!uit.isEmpty()) setChanged();
        return uit;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // NonNullList.clear resets each slot to the empty stack and keeps the list's size.
        items.clear();
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        super.saveAdditional(uit);
        ContainerHelper.saveAllItems(uit, items);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Slots are reset before loading, so afterwards only the stacks present in the saved data
        // remain.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
    }
}
