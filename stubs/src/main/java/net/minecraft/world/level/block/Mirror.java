// Stand-in for Minecraft's Mirror: only the members that the mod calls.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The direction seen in this mirror: left-right swaps north and south, front-back swaps east and west. */
    public net.minecraft.core.Direction mirror(net.minecraft.core.Direction d) {
        if (this == FRONT_BACK && d.getAxis() == net.minecraft.core.Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == net.minecraft.core.Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    /** A rotation value out of {@code count} steps, as seen in this mirror. */
    public int mirror(int rotation, int count) {
        int half = count / 2;
        int r = rotation > half ? rotation - count : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - r + count) % count;
            case FRONT_BACK -> (count - r) % count;
            default -> rotation;
        };
    }

    /** The turn that a direction makes in this mirror. */
    public Rotation getRotation(net.minecraft.core.Direction d) {
        return d.getAxis() != net.minecraft.core.Direction.Axis.Y && mirror(d) != d ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
