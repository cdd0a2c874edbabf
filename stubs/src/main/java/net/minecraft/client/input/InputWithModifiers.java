// Stand-in for Minecraft's InputWithModifiers: only the members that the mod calls.
package net.minecraft.client.input;

/** A key or mouse input with the modifier keys held (GLFW bits: shift 1, control 2, alt 4). */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
    default boolean hasControlDown() { return (modifiers() & 2) != 0; }
    default boolean hasAltDown() { return (modifiers() & 4) != 0; }
}
