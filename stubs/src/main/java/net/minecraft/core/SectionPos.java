// Stand-in for Minecraft's SectionPos: only the members that the mod calls.
package net.minecraft.core;

public class SectionPos {
}
