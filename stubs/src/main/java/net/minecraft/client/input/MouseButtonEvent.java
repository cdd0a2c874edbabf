// Stand-in for Minecraft's MouseButtonEvent: only the members that the mod calls.
package net.minecraft.client.input;

/** A mouse button pressed or released at a point of the screen. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
