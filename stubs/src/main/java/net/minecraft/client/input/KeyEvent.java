// Stand-in for Minecraft's KeyEvent: only the members that the mod calls.
package net.minecraft.client.input;

public class KeyEvent {
}
