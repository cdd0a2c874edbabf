// Stand-in for Minecraft's Rotation: only the members that the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Turns a horizontal direction by this many quarter turns clockwise; up and down stay. */
    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        Direction uit = d;
        for (int i = 0; i < ordinal(); i++) uit = uit.getClockWise();
        return uit;
    }

    public Rotation getRotated(Rotation o) {
        return values()[(ordinal() + o.ordinal()) % 4];
    }

    public int rotate(int value, int max) {
        return switch (this) {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + max / 4) % max;
            case CLOCKWISE_180 -> (value + max / 2) % max;
            case COUNTERCLOCKWISE_90 -> (value + max * 3 / 4) % max;
        };
    }
}
