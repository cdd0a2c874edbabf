// Stand-in for Minecraft's SubmitNodeCollector: only the members that the mod calls.
package net.minecraft.client.renderer;

/** Collects what is to be drawn, in order slots; the console host draws nothing. */
public class SubmitNodeCollector {
    /** The collector for a later order slot (higher draws over lower). */
    public SubmitNodeCollector order(int order) {
        // The order is ignored here and this same collector comes back; in Minecraft each order
        // value gets its own collector.
        return this;
    }

    /** Geometry the caller writes itself, in one pose and render type. */
    public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.rendertype.RenderType renderType, CustomGeometryRenderer renderer) {
    }

    /** A model posed from a state, in one render type; the console host draws nothing. */
    public <S> void submitModel(net.minecraft.client.model.Model<? super S> model, S state, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.rendertype.RenderType renderType, int lightCoords, int overlayCoords, int outlineColor,
            @javax.annotation.Nullable net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        submitModel(model, state, pose, renderType, lightCoords, overlayCoords, -1, null, outlineColor, crumblingOverlay);
    }

    /** A model posed from a state, tinted, in one render type (or a sprite's); the console host draws nothing. */
    public <S> void submitModel(net.minecraft.client.model.Model<? super S> model, S state, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.rendertype.RenderType renderType, int lightCoords, int overlayCoords, int tintedColor,
            @javax.annotation.Nullable net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, int outlineColor,
            @javax.annotation.Nullable net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        if (state != null) model.setupAnim(state);
    }

    /** Text in the world, at this pose; the console host draws nothing. */
    public void submitText(com.mojang.blaze3d.vertex.PoseStack pose, float x, float y,
            net.minecraft.util.FormattedCharSequence text, boolean dropShadow, net.minecraft.client.gui.Font.DisplayMode displayMode,
            int lightCoords, int color, int backgroundColor, int outlineColor) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer);
    }

    /** Block model parts in one render type, tinted per face; the console host draws nothing. */
    public void submitBlockModel(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.rendertype.RenderType renderType,
            java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int[] tints,
            int lightCoords, int overlayCoords, int outlineColor) {
    }
}
