// Stand-in for Minecraft's VoxelShape: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape as a list of boxes in block space (0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, axis.choose(b.minX, b.minY, b.minZ));
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis.choose(b.maxX, b.maxY, b.maxZ));
        return m;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB uit = boxes.get(0);
        for (AABB b : boxes) uit = uit.minmax(b);
        return uit;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    public VoxelShape move(net.minecraft.core.Vec3i v) {
        return move(v.getX(), v.getY(), v.getZ());
    }

    /**
     * Returns the same shape unchanged, where the game's optimize builds a new shape with its
     * boxes merged.
     */
    public VoxelShape optimize() { return this; }

    @Override public String toString() { return "VoxelShape" + boxes; }

    public VoxelShape move(net.minecraft.world.phys.Vec3 v) {
        return move(v.x, v.y, v.z);
    }
}
