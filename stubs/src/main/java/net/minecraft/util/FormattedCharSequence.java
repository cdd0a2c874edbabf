// Stand-in for Minecraft's FormattedCharSequence: only the members that the mod calls.
package net.minecraft.util;

/** A line of text laid out for drawing; here it keeps the plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Hands each code point to the sink, with its index; stops (and returns false) when the sink returns false. */
    boolean accept(FormattedCharSink sink);

    /** The plain text of the sequence. */
    default String text() {
        StringBuilder b = new StringBuilder();
        accept((index, style, codePoint) -> { b.appendCodePoint(codePoint); return true; });
        return b.toString();
    }

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) {
        return sink -> {
            int i = 0;
            for (int n = 0; n < text.length(); ) {
                int cp = text.codePointAt(n);
                // Here the index counts code points; Minecraft's StringDecomposer passes the char
                // offset instead, so after a surrogate pair its index jumps by two.
                if (!sink.accept(i++, style, cp)) return false;
                n += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The two sequences one after the other. */
    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.accept(sink) && second.accept(sink);
    }
}
