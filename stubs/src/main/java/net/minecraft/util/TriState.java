// Stand-in for Minecraft's TriState: only the members that the mod calls.
package net.minecraft.util;

public class TriState {
}
