/*
 * Container menu that lays nine filter slots out as a three-by-three grid above the standard
 * player inventory. TechbuisFeature uses it for both the filter and the voorraadmeter menu types.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

import nl.qualero.guhs.menu.VakkenMenu;

/**
 * De filtervakken (drie bij drie) boven de inventaris van de speler. De voorraadmeter gebruikt
 * hetzelfde scherm met zijn eigen menutype.
 */
public class FilterMenu extends VakkenMenu {

    /** Aan de cliëntkant: lege vakken die de server vult. */
    public FilterMenu(MenuType<?> type, int id, Inventory inventory) {
        this(type, id, inventory, new SimpleContainer(FilterBlockEntity.VAKKEN));
    }

    public FilterMenu(MenuType<?> type, int id, Inventory inventory, Container filter) {
        super(type, id, filter, FilterBlockEntity.VAKKEN);
        for (int rij = 0; rij < 3; rij++) {
            for (int kol = 0; kol < 3; kol++) {
                // Slot indexes run row by row: row 1, column 2 is index 5, at x 98, y 35.
                addSlot(new Slot(filter, kol + rij * 3, 62 + kol * 18, 17 + rij * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
