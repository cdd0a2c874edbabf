/*
 * Lays out the box's 27 slots in three rows of nine above the player inventory. It pairs the
 * startOpen call in the constructor with stopOpen when the menu is removed, which drives the lid.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.menu.VakkenMenu;

/**
 * Het scherm van de schuildoos: drie rijen van negen vakken boven de inventaris van de speler,
 * zoals een shulkerdoos. De vakken van de doos weigeren een schuildoos.
 */
public class SchuildoosMenu extends VakkenMenu {

    /** Aan de cliëntkant: een lege doos die de server vult. */
    public SchuildoosMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(SchuildoosBlockEntity.VAKKEN));
    }

    public SchuildoosMenu(int id, Inventory inventory, Container doos) {
        super(E2MikasFeature.SCHUILDOOS_MENU.get(), id, doos, SchuildoosBlockEntity.VAKKEN);
        doos.startOpen(inventory.player);
        for (int rij = 0; rij < 3; rij++) {
            for (int kol = 0; kol < 9; kol++) {
                // Slot indexes run row by row in steps of 18 pixels. Example: row 1, column 2 is
                // index 11, at x 44 and y 36.
                addSlot(new DoosVak(doos, kol + rij * 9, 8 + kol * 18, 18 + rij * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Matches the startOpen in the constructor, so the lid closes once this viewer leaves.
        inhoud.stopOpen(player);
    }

    /** Een vak van de doos: neemt alleen wat in een doos mag. */
    private static class DoosVak extends Slot {
        DoosVak(Container doos, int vak, int x, int y) {
            super(doos, vak, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Mirrors SchuildoosBlockEntity.canPlaceItem, so a box cannot be put in by hand
            // either.
            return stack.getItem().canFitInsideContainerItems();
        }
    }
}
