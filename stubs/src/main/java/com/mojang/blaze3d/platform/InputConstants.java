// Stand-in for Blaze3D's InputConstants: only the members that the mod calls.
package com.mojang.blaze3d.platform;

/** Key and mouse codes (the GLFW numbers), and which keys are held: none here. */
public final class InputConstants {
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_I = 73;
    public static final int KEY_J = 74;
    public static final int UNKNOWN_KEY = -1;

    private InputConstants() {}

    public static boolean isKeyDown(Window window, int key) {
        return false;
    }

    public static Key getKey(int keyCode, int scanCode) {
        // The scan code is ignored here; the game makes a SCANCODE key from it when keyCode is
        // UNKNOWN_KEY.
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The kind of input a key code belongs to. */
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** One key: its kind and code. */
    public record Key(Type type, int value) {
        public static final Key UNKNOWN = new Key(Type.KEYSYM, UNKNOWN_KEY);

        public Type getType() { return type; }

        public int getValue() { return value; }

        /**
         * Gives names like keysym.49 here, not the game's key.keyboard.1.
         */
        public String getName() { return type.name().toLowerCase(java.util.Locale.ROOT) + "." + value; }

        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.translatable(getName());
        }
    }
}
