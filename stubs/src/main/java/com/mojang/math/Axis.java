// Stand-in for Minecraft's Axis: only the members that the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;


/**
 * An enum in this stub, while Minecraft's Axis is an interface with constant fields, so values()
 * and switch exist only here.
 */
public enum Axis {
    XN(-1, 0, 0), XP(1, 0, 0), YN(0, -1, 0), YP(0, 1, 0), ZN(0, 0, -1), ZP(0, 0, 1);

    private final float x;
    private final float y;
    private final float z;

    Axis(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A turn of this many radians about this axis. */
    public Quaternionf rotation(float radians) {
        return new Quaternionf().rotationAxis(radians, x, y, z);
    }

    public Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
