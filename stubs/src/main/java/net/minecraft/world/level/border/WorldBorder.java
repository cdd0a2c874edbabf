// Stand-in for Minecraft's WorldBorder: the edge of a level. The stand-in's border is the game's
// largest, centred on 0, 0.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7;

    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2.0;
        return x >= centerX - half && x < centerX + half && z >= centerZ - half && z < centerZ + half;
    }
}
