/*
 * Base class for block screens whose first vakken slots belong to a block container and the
 * remaining slots to the player. Subclasses must add the slots in that order, because
 * quickMoveStack decides the direction of a move by index. Whether the screen stays open is left
 * to the container.
 */
package nl.qualero.guhs.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Een scherm met eerst de vakken van een blok en daarna de inventaris van de speler.
 * Shift-klik verplaatst van de vakken naar de speler, of van de speler de vakken in.
 */
public abstract class VakkenMenu extends AbstractContainerMenu {
    protected final Container inhoud;
    private final int vakken;

    protected VakkenMenu(MenuType<?> type, int id, Container inhoud, int vakken) {
        super(type, id);
        this.inhoud = inhoud;
        this.vakken = vakken;
    }

    @Override
    public boolean stillValid(Player player) {
        return inhoud.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot vak = slots.get(index);
        if (!vak.hasItem()) return ItemStack.EMPTY;
        ItemStack stapel = vak.getItem();
        ItemStack kopie = stapel.copy();
        if (index < vakken) {
            // Moving from the block fills the player's slots starting from the last one.
            if (!moveItemStackTo(stapel, vakken, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stapel, 0, vakken, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied stack clears the slot, otherwise the slot is only marked changed. Returning
        // the copy makes the caller try again, and empty ends the loop.
        if (stapel.isEmpty()) vak.setByPlayer(ItemStack.EMPTY);
        else vak.setChanged();
        return kopie;
    }
}
