// Stand-in for Minecraft's InputWithModifiers: only the members that the mod calls.
package net.minecraft.client.input;

public class InputWithModifiers {
}
