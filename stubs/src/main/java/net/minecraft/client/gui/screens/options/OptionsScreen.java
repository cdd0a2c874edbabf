// Stand-in for Minecraft's OptionsScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.options;

/** The game's options screen. */
public class OptionsScreen extends net.minecraft.client.gui.screens.Screen {
    private final net.minecraft.client.gui.screens.Screen lastScreen;

    /**
     * options is ignored here, while the game's screen keeps it for its buttons.
     */
    public OptionsScreen(net.minecraft.client.gui.screens.Screen lastScreen, net.minecraft.client.Options options) {
        super(net.minecraft.network.chat.Component.translatable("options.title"));
        this.lastScreen = lastScreen;
    }
}
