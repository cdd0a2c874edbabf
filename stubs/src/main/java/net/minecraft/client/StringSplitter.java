// Stand-in for Minecraft's StringSplitter: only the members that the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Breaks text into lines with the font's measure. */
public class StringSplitter {
    private final net.minecraft.client.gui.Font font;

    public StringSplitter(net.minecraft.client.gui.Font font) {
        this.font = font;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return splitLines(FormattedText.of(text), maxWidth, style);
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // The style is ignored and each line becomes plain text; Minecraft keeps the styles on the
        // pieces.
        for (FormattedCharSequence s : font.split(text, maxWidth)) out.add(FormattedText.of(s.text()));
        return out;
    }
}
