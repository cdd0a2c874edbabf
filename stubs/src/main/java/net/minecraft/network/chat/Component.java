// Stand-in for Minecraft's Component: only the members that the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText, com.mojang.brigadier.Message {
    ComponentContents getContents();

    List<Component> getSiblings();

    Style getStyle();

    /** The plain text: this part's text followed by its siblings'. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component s : getSiblings()) b.append(s.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents(), getStyle());
        // Siblings are copied deeply here; the game's copy only puts the same sibling objects in a
        // new list.
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default MutableComponent plainCopy() { return new MutableComponent(getContents(), Style.EMPTY); }

    /**
     * The game orders this text through the language and keeps each sibling's style; here all the
     * text takes this part's style.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(PlainTextContents.create(text), Style.EMPTY); }

    static MutableComponent empty() { return literal(""); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0]), Style.EMPTY); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args), Style.EMPTY); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]), Style.EMPTY); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return new MutableComponent(new TranslatableContents(key, fallback, args), Style.EMPTY); }

    static MutableComponent keybind(String name) { return new MutableComponent(new KeybindContents(name), Style.EMPTY); }
}
