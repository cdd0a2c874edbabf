// Stand-in for Minecraft's NarrationElementOutput: only the members that the mod calls.
package net.minecraft.client.gui.narration;

/**
 * An interface in the game, an empty class here.
 */
public class NarrationElementOutput {
}
