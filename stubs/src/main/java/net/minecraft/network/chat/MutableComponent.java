// Stand-in for Minecraft's MutableComponent: only the members that the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    public MutableComponent(ComponentContents contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(Style s) { this.style = s.applyTo(style); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> f) { this.style = f.apply(style); return this; }
    public MutableComponent withStyle(ChatFormatting f) { this.style = style.applyFormat(f); return this; }
    public MutableComponent withStyle(ChatFormatting... fs) { this.style = style.applyFormats(fs); return this; }
    public MutableComponent withColor(int rgb) { this.style = style.withColor(rgb); return this; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * Gives the plain text through getString, unlike Minecraft's MutableComponent, whose toString
     * prints the contents, style and siblings for debugging.
     */
    @Override public String toString() { return getString(); }
}
