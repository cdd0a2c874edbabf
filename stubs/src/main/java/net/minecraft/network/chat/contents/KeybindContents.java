// Stand-in for Minecraft's KeybindContents: only the members that the mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    @Override public String text() { return name; }
}
