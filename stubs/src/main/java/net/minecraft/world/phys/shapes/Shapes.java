// Stand-in for Minecraft's Shapes: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Only a size of exactly zero gives the empty shape here, where Minecraft's Shapes.create
        // treats any size below 1.0E-7 as empty.
        return x1 == x2 || y1 == y2 || z1 == z2 ? EMPTY : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape create(AABB b) {
        return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape... rest) {
        // Only joins the box lists, so overlapping or repeated boxes stay as given, where the game
        // merges them into one voxel shape.
        List<AABB> all = new ArrayList<>(a.toAabbs());
        for (VoxelShape s : rest) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }

    /** The shape turned to face each horizontal direction; the given shape faces north. */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> uit = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int turns = switch (d) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
            List<AABB> boxes = new ArrayList<>();
            for (AABB b : north.toAabbs()) {
                AABB r = b;
                for (int i = 0; i < turns; i++) r = new AABB(1 - r.maxZ, r.minY, r.minX, 1 - r.minZ, r.maxY, r.maxX);
                boxes.add(r);
            }
            uit.put(d, new VoxelShape(boxes));
        }
        return uit;
    }
}
