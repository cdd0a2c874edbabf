// Stand-in for Minecraft's LandRandomPos: only the members that the mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Finds a random spot on land for a mob to walk to. There is no pathfinding here: it finds none. */
public class LandRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return null;
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        return null;
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
        return null;
    }
}
