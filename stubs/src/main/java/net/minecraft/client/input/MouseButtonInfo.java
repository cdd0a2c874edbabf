// Stand-in for Minecraft's MouseButtonInfo: only the members that the mod calls.
package net.minecraft.client.input;

/** Which mouse button, with the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
