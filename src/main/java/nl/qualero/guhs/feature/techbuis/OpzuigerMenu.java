/*
 * Menu of five buffer slots in a single row above the player inventory, bound to the OPZUIGER_MENU
 * type.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import nl.qualero.guhs.menu.VakkenMenu;

/** De opzuiger: een kleine buffer van vijf vakken boven de inventaris van de speler, zoals een trechter. */
public class OpzuigerMenu extends VakkenMenu {
    public static final int VAKKEN = 5;

    /** Aan de cliëntkant: een lege buffer die de server vult. */
    public OpzuigerMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(VAKKEN));
    }

    public OpzuigerMenu(int id, Inventory inventory, Container buffer) {
        super(TechbuisFeature.OPZUIGER_MENU.get(), id, buffer, VAKKEN);
        for (int i = 0; i < VAKKEN; i++) {
            // Slot i sits at x 44 + 18i, y 20, so the last slot is at x 116.
            addSlot(new Slot(buffer, i, 44 + i * 18, 20));
        }
        addStandardInventorySlots(inventory, 8, 51);
    }
}
