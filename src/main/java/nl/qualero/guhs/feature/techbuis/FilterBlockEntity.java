package nl.qualero.guhs.feature.techbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Het filterstuk van de techbuis: negen filtervakken die zeggen wat erdoor mag. */
public class FilterBlockEntity extends BlockEntity implements Container {
    public static final int VAKKEN = 9;

    private final NonNullList<ItemStack> items = NonNullList.withSize(VAKKEN, ItemStack.EMPTY);

    public FilterBlockEntity(BlockPos pos, BlockState state) {
        super(TechbuisFeature.FILTER_BE.get(), pos, state);
    }

    @Override
    public int getContainerSize() {
        return VAKKEN;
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
        items.clear();
        ContainerHelper.loadAllItems(in, items);
    }
}
