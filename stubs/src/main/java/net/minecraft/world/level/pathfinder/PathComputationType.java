// Stand-in for Minecraft's PathComputationType: only the members that the mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
