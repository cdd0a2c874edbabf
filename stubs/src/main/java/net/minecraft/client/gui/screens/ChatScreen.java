// Stand-in for Minecraft's ChatScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input line. */
public class ChatScreen extends Screen {
    protected final String initial;

    /**
     * isDraft is ignored here.
     */
    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }
}
