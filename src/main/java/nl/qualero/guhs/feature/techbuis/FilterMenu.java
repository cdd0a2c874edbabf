package nl.qualero.guhs.feature.techbuis;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * De filtervakken (drie bij drie) boven de inventaris van de speler. De voorraadmeter gebruikt
 * hetzelfde scherm met zijn eigen menutype.
 */
public class FilterMenu extends AbstractContainerMenu {
    private final Container filter;

    /** Aan de cliëntkant: lege vakken die de server vult. */
    public FilterMenu(MenuType<?> type, int id, Inventory inventory) {
        this(type, id, inventory, new SimpleContainer(FilterBlockEntity.VAKKEN));
    }

    public FilterMenu(MenuType<?> type, int id, Inventory inventory, Container filter) {
        super(type, id);
        this.filter = filter;
        for (int rij = 0; rij < 3; rij++) {
            for (int kol = 0; kol < 3; kol++) {
                addSlot(new Slot(filter, kol + rij * 3, 62 + kol * 18, 17 + rij * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return filter.stillValid(player);
    }

    /** Shift-klik: van het filter naar de speler, of van de speler het filter in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot vak = slots.get(index);
        if (!vak.hasItem()) return ItemStack.EMPTY;
        ItemStack stapel = vak.getItem();
        ItemStack kopie = stapel.copy();
        int filterEind = FilterBlockEntity.VAKKEN;
        if (index < filterEind) {
            if (!moveItemStackTo(stapel, filterEind, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stapel, 0, filterEind, false)) {
            return ItemStack.EMPTY;
        }
        if (stapel.isEmpty()) vak.setByPlayer(ItemStack.EMPTY);
        else vak.setChanged();
        return kopie;
    }
}
