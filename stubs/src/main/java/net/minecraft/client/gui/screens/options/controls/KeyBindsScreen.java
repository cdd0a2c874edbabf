// Stand-in for Minecraft's KeyBindsScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The key bindings screen. */
public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }
}
