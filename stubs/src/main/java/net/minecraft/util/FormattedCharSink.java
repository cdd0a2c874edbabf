// Stand-in for Minecraft's FormattedCharSink: only the members that the mod calls.
package net.minecraft.util;

/** Takes the characters of laid-out text one code point at a time. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, net.minecraft.network.chat.Style style, int codePoint);
}
