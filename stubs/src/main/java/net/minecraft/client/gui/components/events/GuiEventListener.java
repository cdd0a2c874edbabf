// Stand-in for Minecraft's GuiEventListener: only the members that the mod calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean isFocused() { return false; }

    default void setFocused(boolean focused) { }
}
