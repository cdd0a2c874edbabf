// Stand-in for Minecraft's FormattedCharSequence: only the members that the mod calls.
package net.minecraft.util;

/** A line of text laid out for drawing; here it keeps the plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return () -> text; }
}
