/*
 * Container screen for OpzuigerMenu on the vanilla hopper background. It is 176 by 133 pixels,
 * shorter than the filter screen to fit one slot row above the inventory that OpzuigerMenu places
 * at y 51.
 */
package nl.qualero.guhs.feature.techbuis.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import nl.qualero.guhs.feature.techbuis.OpzuigerMenu;

/** Het scherm van de opzuiger: vijf buffervakken op een rij, zoals een trechter. */
public class OpzuigerScreen extends VakkenScreen<OpzuigerMenu> {

    private static final Identifier ACHTERGROND =
            Identifier.withDefaultNamespace("textures/gui/container/hopper.png");

    public OpzuigerScreen(OpzuigerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 133, ACHTERGROND);
    }
}
