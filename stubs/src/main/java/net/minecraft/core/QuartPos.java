// Stand-in for Minecraft's QuartPos: only the members that the mod calls.
package net.minecraft.core;

public class QuartPos {
}
