package nl.qualero.guhs.feature.einde2.mikas;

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

/** De inhoud van een schuildoos: 27 vakken, waar nooit een schuildoos in gaat. */
public class SchuildoosBlockEntity extends BlockEntity implements Container {
    public static final int VAKKEN = 27;

    private final NonNullList<ItemStack> items = NonNullList.withSize(VAKKEN, ItemStack.EMPTY);

    public SchuildoosBlockEntity(BlockPos pos, BlockState state) {
        super(E2MikasFeature.SCHUILDOOS_BE.get(), pos, state);
    }

    /** De vakken zelf, voor het item dat de inhoud meeneemt. */
    public NonNullList<ItemStack> items() {
        return items;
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

    /** Geen schuildoos (of ander doos-item) in een schuildoos. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return stack.getItem().canFitInsideContainerItems();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /** Het deksel gaat open zodra iemand erin kijkt. */
    @Override
    public void startOpen(Player player) {
        zetOpen(true);
    }

    @Override
    public void stopOpen(Player player) {
        zetOpen(false);
    }

    private void zetOpen(boolean open) {
        if (level == null || level.isClientSide()) return;
        BlockState staat = getBlockState();
        if (!staat.hasProperty(SchuildoosBlock.OPEN) || staat.getValue(SchuildoosBlock.OPEN) == open) return;
        level.setBlock(worldPosition, staat.setValue(SchuildoosBlock.OPEN, open), net.minecraft.world.level.block.Block.UPDATE_ALL);
        level.playSound(null, worldPosition, (open ? E2MikasFeature.DOOS_OPEN : E2MikasFeature.DOOS_DICHT).get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F);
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
