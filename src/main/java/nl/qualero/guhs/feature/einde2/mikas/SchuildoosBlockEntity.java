/*
 * Gives the box 27 slots through VakkenBlockEntity and refuses items that may not go into
 * container items. It also switches the block's lid state and sound as viewers open and close it.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.block.VakkenBlockEntity;

/** De inhoud van een schuildoos: 27 vakken, waar nooit een schuildoos in gaat. */
public class SchuildoosBlockEntity extends VakkenBlockEntity {
    public static final int VAKKEN = 27;

    public SchuildoosBlockEntity(BlockPos pos, BlockState state) {
        super(E2MikasFeature.SCHUILDOOS_BE.get(), pos, state, VAKKEN);
    }

    /** De vakken zelf, voor het item dat de inhoud meeneemt. */
    public NonNullList<ItemStack> items() {
        // Returns the live list, not a copy, so writing into it changes the box. Callers must call
        // setChanged afterwards, as setPlacedBy does.
        return items;
    }

    /** Geen schuildoos (of ander doos-item) in een schuildoos. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Uses the same test as the menu's slots, so hand placement and automatic insertion agree.
        // SchuildoosItem answers false here.
        return stack.getItem().canFitInsideContainerItems();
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
        // Client calls and blocks without the lid state do nothing. A state already at the wanted
        // value is left alone, so the sound is not replayed: a second viewer opening an open box
        // changes nothing.
        if (level == null || level.isClientSide()) return;
        BlockState staat = getBlockState();
        if (!staat.hasProperty(SchuildoosBlock.OPEN) || staat.getValue(SchuildoosBlock.OPEN) == open) return;
        level.setBlock(worldPosition, staat.setValue(SchuildoosBlock.OPEN, open), net.minecraft.world.level.block.Block.UPDATE_ALL);
        // A null player means every nearby player hears it, including the one who opened the box.
        level.playSound(null, worldPosition, (open ? E2MikasFeature.DOOS_OPEN : E2MikasFeature.DOOS_DICHT).get(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F);
    }
}
