/*
 * Base screen for the techbuis menus. It stores one background texture and draws it centred over
 * the default background, at the image size each subclass passes in.
 */
package nl.qualero.guhs.feature.techbuis.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Een scherm met vakken op een vaste vanilla-achtergrond, midden in beeld. */
abstract class VakkenScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    private final Identifier achtergrond;

    VakkenScreen(M menu, Inventory inventory, Component title, int breedte, int hoogte, Identifier achtergrond) {
        super(menu, inventory, title, breedte, hoogte);
        this.achtergrond = achtergrond;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Centring example: a screen 427 wide with imageWidth 176 gives x = (427 - 176) / 2 = 125,
        // rounded down.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // The texture is read as a 256 by 256 sheet, and only its top-left imageWidth by
        // imageHeight region is copied.
        graphics.blit(RenderPipelines.GUI_TEXTURED, achtergrond,
                x, y, 0f, 0f, this.imageWidth, this.imageHeight, 256, 256);
    }
}
