/*
 * Container screen for FilterMenu that draws the vanilla dispenser background at 176 by 166 pixels
 * through VakkenScreen. It serves both menu types that build a FilterMenu.
 */
package nl.qualero.guhs.feature.techbuis.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import nl.qualero.guhs.feature.techbuis.FilterMenu;

/** Het scherm van het filter en de voorraadmeter: drie bij drie vakken, zoals een dispenser. */
public class FilterScreen extends VakkenScreen<FilterMenu> {

    private static final Identifier ACHTERGROND =
            Identifier.withDefaultNamespace("textures/gui/container/dispenser.png");

    public FilterScreen(FilterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 166, ACHTERGROND);
    }
}
