// Stand-in for Minecraft's ClickEvent: only the members that the mod calls.
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record OpenUrl(java.net.URI uri) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }
}
