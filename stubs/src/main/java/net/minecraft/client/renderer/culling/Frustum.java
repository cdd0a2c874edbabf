// Stand-in for Minecraft's Frustum: only the members that the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
    /** The console host has no view; everything counts as in sight. */
    public boolean isVisible(net.minecraft.world.phys.AABB box) {
        return true;
    }
}
