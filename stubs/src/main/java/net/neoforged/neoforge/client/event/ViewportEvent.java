// Stand-in for NeoForge's ViewportEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about the view: fog, its colour, the camera angles and the field of view. */
public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    /** The fog distances for this frame; listeners may change them. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogType type;
        private final Object environment;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(Camera camera, double partialTick, FogType type, Object environment, float near, float far) {
            super(camera, partialTick);
            this.type = type;
            this.environment = environment;
            this.nearPlaneDistance = near;
            this.farPlaneDistance = far;
        }

        public FogType getType() { return type; }

        /** The fog environment in effect, if any. */
        public Object getEnvironment() { return environment; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public void setFarPlaneDistance(float d) { this.farPlaneDistance = d; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setNearPlaneDistance(float d) { this.nearPlaneDistance = d; }
    }

    /** The fog colour for this frame; listeners may change it. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, double partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float v) { this.red = v; }
        public void setGreen(float v) { this.green = v; }
        public void setBlue(float v) { this.blue = v; }
    }

    /** The camera's angles for this frame; listeners may change them. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public float getRoll() { return roll; }
        public void setYaw(float v) { this.yaw = v; }
        public void setPitch(float v) { this.pitch = v; }
        public void setRoll(float v) { this.roll = v; }
    }

    /** The field of view for this frame; listeners may change it. */
    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(camera, partialTick);
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public double getFOV() { return fov; }
        public void setFOV(double fov) { this.fov = fov; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }
}
