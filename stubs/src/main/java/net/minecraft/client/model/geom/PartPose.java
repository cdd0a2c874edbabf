// Stand-in for Minecraft's PartPose: only the members that the mod calls.
package net.minecraft.client.model.geom;

/** Where a model part sits in its parent and how it is turned. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }
}
