// Stand-in for Minecraft's SubmitNodeCollector: only the members that the mod calls.
package net.minecraft.client.renderer;

/** Collects what is to be drawn, in order slots; the console host draws nothing. */
public class SubmitNodeCollector {
    /** The collector for a later order slot (higher draws over lower). */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    /** Geometry the caller writes itself, in one pose and render type. */
    public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.rendertype.RenderType renderType, CustomGeometryRenderer renderer) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer);
    }
}
