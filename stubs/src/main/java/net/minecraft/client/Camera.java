// Stand-in for Minecraft's Camera: only the members that the mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the client looks from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final org.joml.Quaternionf rotation = new org.joml.Quaternionf();

    public Vec3 position() { return position; }

    public void setPosition(Vec3 position) { this.position = position; this.initialized = true; }

    private boolean initialized;

    /** Whether the camera has been placed yet. */
    public boolean isInitialized() { return initialized; }

    public org.joml.Quaternionf rotation() { return rotation; }

    /** What the camera is in; open air here. */
    public net.minecraft.world.level.material.FogType getFluidInCamera() { return net.minecraft.world.level.material.FogType.ATMOSPHERIC; }
}
