// Stand-in for Minecraft's PauseScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }
}
