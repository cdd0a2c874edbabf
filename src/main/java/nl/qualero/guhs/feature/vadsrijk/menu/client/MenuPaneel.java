package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import nl.qualero.guhs.feature.vadsrijk.economie.client.EcoScherm;

/**
 * De basis van de paneeltjes die in een tabblad van het E-menu draaien.
 */
public abstract class MenuPaneel extends EcoScherm {

    /** Het id van het tabblad. */
    private final String tab;

    /**
     * The screen id is "menu_" followed by the tab id, for example "menu_karakter". collectieTab
     * returns that same tab id.
     */
    protected MenuPaneel(String tab, Component titel, CompoundTag data) {
        super("menu_" + tab, titel, data, List.of(),
                430, 250);
        this.tab = tab;
    }

    /** Het tabblad waar dit paneel bij hoort. */
    @Override
    protected String collectieTab() { return tab; }

    /** Het paneel heeft geen knoppen met een actie. */
    @Override
    protected void doe(String actie, CompoundTag args) {}
}
