// Stand-in for Minecraft's Direction: only the members that the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", 0, -1, 0, Axis.Y, -1),
    UP("up", 0, 1, 0, Axis.Y, -1),
    NORTH("north", 0, 0, -1, Axis.Z, 2),
    SOUTH("south", 0, 0, 1, Axis.Z, 0),
    WEST("west", -1, 0, 0, Axis.X, 1),
    EAST("east", 1, 0, 0, Axis.X, 3);

    private final String name;
    private final int stepX, stepY, stepZ;
    private final Axis axis;
    private final int data2d;

    Direction(String name, int stepX, int stepY, int stepZ, Axis axis, int data2d) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.data2d = data2d;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    public Vec3i getUnitVec3i() { return new Vec3i(stepX, stepY, stepZ); }
    public org.joml.Vector3fc getUnitVec3f() { return new org.joml.Vector3f(stepX, stepY, stepZ); }
    public int get2DDataValue() { return data2d; }

    public AxisDirection getAxisDirection() {
        return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    /** Degrees of yaw that face this way: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        return (data2d & 3) * 90;
    }

    /** Stores a direction by its 3D index (down, up, north, south, west, east). */
    public static final com.mojang.serialization.Codec<Direction> LEGACY_ID_CODEC =
            com.mojang.serialization.Codec.INT.xmap(i -> values()[Math.floorMod(i, 6)], Direction::ordinal);

    /** The rotation that turns the up vector to point this way. */
    public org.joml.Quaternionf getRotation() {
        float h = (float) (Math.PI / 2);
        return switch (this) {
            case DOWN -> new org.joml.Quaternionf().rotationX((float) Math.PI);
            case UP -> new org.joml.Quaternionf();
            case NORTH -> new org.joml.Quaternionf().rotationXYZ(h, 0f, (float) Math.PI);
            case SOUTH -> new org.joml.Quaternionf().rotationX(h);
            case WEST -> new org.joml.Quaternionf().rotationXYZ(h, 0f, h);
            case EAST -> new org.joml.Quaternionf().rotationXYZ(h, 0f, -h);
        };
    }

    /** Stores a horizontal direction by its 2D index (south, west, north, east). */
    public static final com.mojang.serialization.Codec<Direction> LEGACY_ID_CODEC_2D =
            com.mojang.serialization.Codec.INT.xmap(Direction::from2DDataValue, Direction::get2DDataValue);

    /** The 3D index: down, up, north, south, west, east. */
    public int get3DDataValue() { return ordinal(); }

    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }

    public static Direction from2DDataValue(int v) {
        return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.getAxisDirection() == dir) return d;
        throw new IllegalArgumentException("No such direction: " + axis + " " + dir);
    }

    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    public static Direction getApproximateNearest(net.minecraft.world.phys.Vec3 v) {
        return getApproximateNearest(v.x, v.y, v.z);
    }

    public static Direction getRandom(RandomSource r) {
        return values()[r.nextInt(values().length)];
    }

    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }

        public int choose(int x, int y, int z) {
            return switch (this) { case X -> x; case Y -> y; case Z -> z; };
        }

        public double choose(double x, double y, double z) {
            return switch (this) { case X -> x; case Y -> y; case Z -> z; };
        }

        public static Axis byName(String name) {
            for (Axis a : values()) if (a.name.equals(name)) return a;
            return null;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int getStep() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        public Stream<Direction> stream() { return faces.stream(); }
        public boolean test(Direction d) { return d != null && faces.contains(d); }
        public Direction getRandomDirection(RandomSource r) { return faces.get(r.nextInt(faces.size())); }
    }
}
