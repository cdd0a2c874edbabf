// Stand-in for Minecraft's Containers: only the members that the mod calls.
package net.minecraft.world;

public class Containers {
}
