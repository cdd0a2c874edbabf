package nl.qualero.guhs.feature.einde2.mikas;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Het scherm van de schuildoos: drie rijen van negen vakken boven de inventaris van de speler,
 * zoals een shulkerdoos. De vakken van de doos weigeren een schuildoos.
 */
public class SchuildoosMenu extends AbstractContainerMenu {
    private final Container doos;

    /** Aan de cliëntkant: een lege doos die de server vult. */
    public SchuildoosMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(SchuildoosBlockEntity.VAKKEN));
    }

    public SchuildoosMenu(int id, Inventory inventory, Container doos) {
        super(E2MikasFeature.SCHUILDOOS_MENU.get(), id);
        this.doos = doos;
        doos.startOpen(inventory.player);
        for (int rij = 0; rij < 3; rij++) {
            for (int kol = 0; kol < 9; kol++) {
                addSlot(new DoosVak(doos, kol + rij * 9, 8 + kol * 18, 18 + rij * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return doos.stillValid(player);
    }

    /** Shift-klik: van de doos naar de speler, of van de speler de doos in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot vak = slots.get(index);
        if (!vak.hasItem()) return ItemStack.EMPTY;
        ItemStack stapel = vak.getItem();
        ItemStack kopie = stapel.copy();
        int doosEind = SchuildoosBlockEntity.VAKKEN;
        if (index < doosEind) {
            if (!moveItemStackTo(stapel, doosEind, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stapel, 0, doosEind, false)) {
            return ItemStack.EMPTY;
        }
        if (stapel.isEmpty()) vak.setByPlayer(ItemStack.EMPTY);
        else vak.setChanged();
        return kopie;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        doos.stopOpen(player);
    }

    /** Een vak van de doos: neemt alleen wat in een doos mag. */
    private static class DoosVak extends Slot {
        DoosVak(Container doos, int vak, int x, int y) {
            super(doos, vak, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem().canFitInsideContainerItems();
        }
    }
}
