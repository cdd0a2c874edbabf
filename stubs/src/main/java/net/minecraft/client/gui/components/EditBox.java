// Stand-in for Minecraft's EditBox: only the members that the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A one-line text field. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(this.value);
    }

    /**
     * Appends at the end, unlike the game's box, which inserts at the cursor and replaces any
     * selection.
     */
    public void insertText(String text) { setValue(value + text); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    /**
     * Makes the whole widget inactive, so clicks miss it too, unlike the game's box, which keeps a
     * separate editable flag.
     */
    public void setEditable(boolean editable) { this.active = editable; }

    public void moveCursorToEnd(boolean select) { }

    public boolean canConsumeInput() { return visible && isFocused() && active; }

    /** A key while focused: backspace removes the last character; true when the box used the key. */
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (!canConsumeInput()) return false;
        if (event.key() == 259) {
            if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }
}
