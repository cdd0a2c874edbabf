// Stand-in for Minecraft's RenderLayer: only the members that the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

/** An extra layer drawn over an entity's model; the console host draws nothing. */
public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    /** Draws the model again with another texture, tinted. */
    protected static <S extends LivingEntityRenderState> void coloredCutoutModelCopyLayerRender(Model<? super S> model,
            Identifier texture, PoseStack pose, SubmitNodeCollector collector, int light, S state, int color, int order) {
    }

    /** Draws another model with its own texture, tinted, in the given order; the console host draws nothing. */
    protected static <S extends LivingEntityRenderState> void renderColoredCutoutModel(Model<? super S> model,
            Identifier texture, PoseStack pose, SubmitNodeCollector collector, int light, S state, int color, int order) {
    }

    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot);
}
