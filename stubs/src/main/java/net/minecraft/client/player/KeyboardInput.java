// Stand-in for Minecraft's KeyboardInput: only the members that the mod calls.
package net.minecraft.client.player;

public class KeyboardInput {
}
