// Stand-in for Minecraft's RotationSegment: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

/** The 16 rotation steps of a standing sign or banner. */
public class RotationSegment {
    /** The step (0..15, 0 south) nearest to a yaw in degrees. */
    public static int convertToSegment(float yRot) {
        return net.minecraft.util.Mth.floor(yRot * 16.0F / 360.0F + 0.5F) & 15;
    }
}
