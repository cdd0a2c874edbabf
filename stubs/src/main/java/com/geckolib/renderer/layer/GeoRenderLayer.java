// Stand-in for GeckoLib's GeoRenderLayer: only the members that the mod calls.
package com.geckolib.renderer.layer;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.PerBoneRender;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;


/** An extra layer on a GeckoLib renderer; the console host draws nothing, so the drawing steps are empty. */
public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    protected final GeoRenderer<T, O, R> renderer;

    public GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }

    public GeoRenderer<T, O, R> getRenderer() {
        return renderer;
    }

    public GeoModel<T> getGeoModel() {
        return renderer.getGeoModel();
    }

    public void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
    }

    protected Identifier getTextureResource(R renderState) {
        return getGeoModel().getTextureResource(renderState);
    }

    @Nullable
    protected RenderType getRenderType(R renderState) {
        return null;
    }

    public void preRender(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }

    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo, BiConsumer<GeoBone, PerBoneRender<R>> consumer) {
    }

    public void submitRenderTask(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }
}
