// Stand-in for Minecraft's PathType: only the members that the mod calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), WATER(8.0F), WATER_BORDER(8.0F), LAVA(-1.0F), FIRE(-1.0F), FIRE_IN_NEIGHBOR(8.0F);

    /** How much a mob minds walking here: -1 never, 0 not at all, more the more it avoids it. */
    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
