// Stand-in for Minecraft's PathType: only the members that the mod calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
