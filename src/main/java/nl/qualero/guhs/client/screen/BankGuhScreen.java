package nl.qualero.guhs.client.screen;

import java.util.Locale;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import nl.qualero.guhs.menu.BankGuhMenu;

/** Het scherm van de bankguh: de buik van de bank boven, de inventaris van de speler eronder. */
public class BankGuhScreen extends AbstractContainerScreen<BankGuhMenu> {

    public BankGuhScreen(BankGuhMenu menu, Inventory inventory, Component title) {
        // The menu puts the inventory rows at y 140 and the hotbar at y 198.
        super(menu, inventory, title, 176, 222);
        this.inventoryLabelY = 128;
    }

    /** Een aantal kort voor in een vakje: 999, 1.2k, 12k, 3.4M, 5.6B. */
    public static String shortCount(long n) {
        if (n < 1000) return Long.toString(n);
        String[] units = {"k", "M", "B", "T"};
        double v = n;
        int u = -1;
        while (v >= 1000 && u < units.length - 1) {
            v /= 1000;
            u++;
        }
        // One decimal below 10 (1.2k); whole numbers above (12k), always rounded down.
        return v < 10
                ? String.format(Locale.ROOT, "%.1f", Math.floor(v * 10) / 10) + units[u]
                : (long) Math.floor(v) + units[u];
    }

}
