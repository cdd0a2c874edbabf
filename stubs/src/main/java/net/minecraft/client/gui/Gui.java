// Stand-in for Minecraft's Gui (the in-game HUD): only the members that the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game HUD; it keeps the last message shown above the hotbar. */
public class Gui {
    private Component overlayMessage;

    /**
     * animateColor is ignored here, and the message never fades.
     */
    public void setOverlayMessage(Component message, boolean animateColor) { this.overlayMessage = message; }

    public Component getOverlayMessage() { return overlayMessage; }
}
