// Stand-in for Minecraft's RandomizableContainer: only the members that the mod calls.
package net.minecraft.world;

public class RandomizableContainer {
}
