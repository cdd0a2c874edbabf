// Stand-in for Minecraft's ModelFeatureRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The breaking progress drawn over a block; none on the console host. */
    public static class CrumblingOverlay {
    }
}
