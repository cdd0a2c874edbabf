// Stand-in for Minecraft's KeyMapping: only the members that the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** A named key binding: which key, in which category, and how often it was pressed. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private IKeyConflictContext conflictContext = KeyConflictContext.UNIVERSAL;
    private boolean down;
    private int clickCount;
    private net.neoforged.neoforge.client.settings.KeyModifier keyModifier = net.neoforged.neoforge.client.settings.KeyModifier.NONE;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, net.neoforged.neoforge.client.settings.KeyModifier modifier,
            InputConstants.Type type, int keyCode, Category category) {
        this(name, type, keyCode, category);
        this.conflictContext = context;
        this.keyModifier = modifier;
    }

    public net.neoforged.neoforge.client.settings.KeyModifier getKeyModifier() { return keyModifier; }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public InputConstants.Key getKey() { return key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public void setKeyModifierAndCode(net.neoforged.neoforge.client.settings.KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
    }

    /** Rebuilds the lookup from keys to mappings; the stand-in looks mappings up directly. */
    public static void resetMapping() { }

    public boolean isUnbound() { return key.getValue() == InputConstants.UNKNOWN_KEY; }

    /**
     * Compares the keys only; NeoForge also weighs conflict contexts and modifiers.
     */
    public boolean same(KeyMapping other) { return key.equals(other.key); }

    /**
     * Only the conflict context is checked here; NeoForge also needs the key modifier to be
     * active.
     */
    public boolean isDown() { return down && conflictContext.isActive(); }

    public void setDown(boolean down) {
        // A press is counted here when the key goes from up to down. In Minecraft, setDown only
        // stores the state, and KeyMapping.click counts the presses.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Takes one press from the queue of presses since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        // Compares the key code only. Minecraft also matches a scancode binding when the event's
        // key code is unknown.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }

    public void setKeyConflictContext(IKeyConflictContext context) { this.conflictContext = context; }

    /** A group of key bindings in the controls screen. */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }
}
