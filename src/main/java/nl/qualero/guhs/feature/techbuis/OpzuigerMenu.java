package nl.qualero.guhs.feature.techbuis;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** De opzuiger: een kleine buffer van vijf vakken boven de inventaris van de speler, zoals een trechter. */
public class OpzuigerMenu extends AbstractContainerMenu {
    public static final int VAKKEN = 5;

    private final Container buffer;

    /** Aan de cliëntkant: een lege buffer die de server vult. */
    public OpzuigerMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(VAKKEN));
    }

    public OpzuigerMenu(int id, Inventory inventory, Container buffer) {
        super(TechbuisFeature.OPZUIGER_MENU.get(), id);
        this.buffer = buffer;
        for (int i = 0; i < VAKKEN; i++) {
            addSlot(new Slot(buffer, i, 44 + i * 18, 20));
        }
        addStandardInventorySlots(inventory, 8, 51);
    }

    @Override
    public boolean stillValid(Player player) {
        return buffer.stillValid(player);
    }

    /** Shift-klik: van de buffer naar de speler, of van de speler de buffer in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot vak = slots.get(index);
        if (!vak.hasItem()) return ItemStack.EMPTY;
        ItemStack stapel = vak.getItem();
        ItemStack kopie = stapel.copy();
        if (index < VAKKEN) {
            if (!moveItemStackTo(stapel, VAKKEN, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stapel, 0, VAKKEN, false)) {
            return ItemStack.EMPTY;
        }
        if (stapel.isEmpty()) vak.setByPlayer(ItemStack.EMPTY);
        else vak.setChanged();
        return kopie;
    }
}
