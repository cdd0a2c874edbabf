// Stand-in for Minecraft's Font: only the members that the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * The client's font. No glyphs are loaded: every character is {@link #CHAR_WIDTH} wide, so widths
 * and line breaks are measured the same way every time.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** The longest start of {@code text} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, n);
    }

    /** Breaks the text into lines of at most {@code maxWidth}, at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > per) {
                int cut = rest.lastIndexOf(' ', per);
                if (cut <= 0) cut = per;
                String line = rest.substring(0, cut);
                lines.add(FormattedCharSequence.forward(line, net.minecraft.network.chat.Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            lines.add(FormattedCharSequence.forward(last, net.minecraft.network.chat.Style.EMPTY));
        }
        return lines;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    private final net.minecraft.client.StringSplitter splitter = new net.minecraft.client.StringSplitter(this);

    public net.minecraft.client.StringSplitter getSplitter() { return splitter; }

    /** The longest start of the text that fits in {@code maxWidth}. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        // Styles are lost here; Minecraft keeps them on the cut text.
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }
}
