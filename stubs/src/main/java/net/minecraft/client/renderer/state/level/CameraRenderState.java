// Stand-in for Minecraft's CameraRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
    public net.minecraft.world.phys.Vec3 pos = net.minecraft.world.phys.Vec3.ZERO;
    public final org.joml.Quaternionf orientation = new org.joml.Quaternionf();
}
