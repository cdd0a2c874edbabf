// Stand-in for Minecraft's KeyMapping: only the members that the mod calls.
package net.minecraft.client;

public class KeyMapping {
}
