// Stand-in for Minecraft's LivingEntityRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Renders a living entity with a model and layers; the console host draws nothing. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final ItemModelResolver itemModelResolver;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
        this.itemModelResolver = Minecraft.getInstance().getItemModelResolver();
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        // Only position, rotations, age and scale are filled here; Minecraft also fills walk
        // animation, hurt and death state.
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
        state.isBaby = entity.isBaby();
        state.scale = entity.getScale();
        state.ageScale = entity.getAgeScale();
    }

    /** Scales the pose before the model is drawn; the plain renderer leaves it. */
    protected void scale(S state, com.mojang.blaze3d.vertex.PoseStack poseStack) {
    }

    /** The colour the model is tinted with (ARGB); white, no tint. */
    protected int getModelTint(S state) {
        return -1;
    }

    /** The render type of the body: translucent, the model's own when visible, else none. */
    protected net.minecraft.client.renderer.rendertype.RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        if (translucent) return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(texture);
        // The glowing flag is ignored here; Minecraft gives an outline render type for a glowing
        // body that is not visible.
        return bodyVisible ? model.renderType(texture) : null;
    }

    /** The overlay of a hurt or dying entity; none here. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        return OverlayTexture.NO_OVERLAY;
    }
}
