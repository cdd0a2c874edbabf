// Stand-in for GeckoLib's GeoEntityRenderer: only the members that the mod calls.
package com.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;


/**
 * Renders a GeckoLib entity: copies its data into the render state through the model, the layers
 * and {@link #addRenderData}. The console host draws nothing, so submitting is empty.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    /**
     * withScale only stores these values in this stub and nothing passes them on, whereas GeckoLib
     * scales the drawn model by them.
     */
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    @Nullable
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** The entity whose state was extracted last. */
    @Nullable
    public T getAnimatable() {
        return animatable;
    }

    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T, R> withScale(float width, float height) {
        this.scaleWidth = width;
        this.scaleHeight = height;
        return this;
    }

    /** Both living and other entities get a living state, which carries every field either needs. */
    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        this.animatable = entity;
        if (entity instanceof LivingEntity living && state instanceof LivingEntityRenderState ls) {
            ls.bodyRot = living.yBodyRot;
            ls.yRot = living.getYRot();
            ls.xRot = living.getXRot();
            ls.isBaby = living.isBaby();
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, living.yBodyRot);
        }
        model.addAdditionalStateData(entity, null, state);
        addRenderData(entity, null, state, partialTick);
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) layer.addRenderData(entity, null, state, partialTick);
    }

    /** How fast the entity must move before it counts as moving for its animations. */
    public float getMotionAnimThreshold(T animatable) {
        return 0.015f;
    }

    /** Turns the pose to the entity's facing before the model is submitted. */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
    }
}
