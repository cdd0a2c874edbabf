package nl.qualero.guhs.feature.techbuis.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

import nl.qualero.guhs.feature.techbuis.OpzuigerMenu;

/** Het scherm van de opzuiger: vijf buffervakken op een rij, zoals een trechter. */
public class OpzuigerScreen extends AbstractContainerScreen<OpzuigerMenu> {

    private static final Identifier ACHTERGROND =
            Identifier.withDefaultNamespace("textures/gui/container/hopper.png");

    public OpzuigerScreen(OpzuigerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 133);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, ACHTERGROND,
                x, y, 0f, 0f, this.imageWidth, this.imageHeight, 256, 256);
    }
}
