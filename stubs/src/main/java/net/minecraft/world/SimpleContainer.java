// Stand-in for Minecraft's SimpleContainer: only the members that the mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
