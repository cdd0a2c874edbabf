// Stand-in for Minecraft's FormattedCharSequence: only the members that the mod calls.
package net.minecraft.util;

/** A line of text laid out for drawing; here it keeps the plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    /** Hands each code point to the sink, with its index; stops when the sink returns false. */
    default boolean accept(FormattedCharSink sink) {
        String t = text();
        int i = 0;
        for (int n = 0; n < t.length(); ) {
            int cp = t.codePointAt(n);
            if (!sink.accept(i++, net.minecraft.network.chat.Style.EMPTY, cp)) return false;
            n += Character.charCount(cp);
        }
        return true;
    }

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) { return () -> text; }
    /** The two sequences one after the other. */
    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return () -> first.text() + second.text();
    }
}
