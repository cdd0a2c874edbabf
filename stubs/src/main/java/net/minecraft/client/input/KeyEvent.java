// Stand-in for Minecraft's KeyEvent: only the members that the mod calls.
package net.minecraft.client.input;

/** A key pressed or released (GLFW key code). */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == 256; }
    public boolean isLeft() { return key == 263; }
    public boolean isRight() { return key == 262; }
}
