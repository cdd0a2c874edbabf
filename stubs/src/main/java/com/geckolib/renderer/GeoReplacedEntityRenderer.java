// Stand-in for GeckoLib's GeoReplacedEntityRenderer: only the members that the mod calls.
package com.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws an entity with a GeckoLib model in place of its own: one shared animatable {@code T} for
 * every entity {@code E}. The console host draws nothing, so submitting is empty.
 */
public class GeoReplacedEntityRenderer<T extends GeoAnimatable, E extends Entity, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<E, R> implements GeoRenderer<T, E, R> {
    protected final GeoModel<T> model;
    protected final T animatable;
    protected final List<GeoRenderLayer<T, E, R>> renderLayers = new ArrayList<>();

    public GeoReplacedEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model, T animatable) {
        super(context);
        this.model = model;
        this.animatable = animatable;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** The shared animatable this renderer draws. */
    public T getAnimatable() {
        return animatable;
    }

    public List<GeoRenderLayer<T, E, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoReplacedEntityRenderer<T, E, R> withRenderLayer(GeoRenderLayer<T, E, R> layer) {
        renderLayers.add(layer);
        return this;
    }

    /** Every entity gets a living state, which carries every field either kind needs. */
    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(E entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (entity instanceof LivingEntity living && state instanceof LivingEntityRenderState ls) {
            ls.bodyRot = living.yBodyRot;
            ls.yRot = living.getYRot();
            ls.xRot = living.getXRot();
            ls.isBaby = living.isBaby();
        }
        addRenderData(animatable, entity, state, partialTick);
        for (GeoRenderLayer<T, E, R> layer : renderLayers) layer.addRenderData(animatable, entity, state, partialTick);
    }
}
