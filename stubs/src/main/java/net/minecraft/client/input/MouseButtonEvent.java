// Stand-in for Minecraft's MouseButtonEvent: only the members that the mod calls.
package net.minecraft.client.input;

public class MouseButtonEvent {
}
