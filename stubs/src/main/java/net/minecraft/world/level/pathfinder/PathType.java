// Stand-in for Minecraft's PathType: only the members that the mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, WATER_BORDER, LAVA, FIRE, FIRE_IN_NEIGHBOR;
}
