// Stand-in for Minecraft's ClientTooltipComponent: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

/** A part of a tooltip that the client draws: its size, and an image drawn into the given box. */
public interface ClientTooltipComponent {
    int getHeight(net.minecraft.client.gui.Font font);

    int getWidth(net.minecraft.client.gui.Font font);

    default void extractImage(net.minecraft.client.gui.Font font, int x, int y, int width, int height,
            net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
    }
}
