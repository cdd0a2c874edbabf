// Stand-in for GeckoLib's CompileEntityRenderLayersEvent: only the members that the mod calls.
package com.geckolib.event.entity;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Fired once per GeckoLib entity renderer, so that layers can be added to it from outside. */
public class CompileEntityRenderLayersEvent<T extends Entity & GeoAnimatable, O, R extends EntityRenderState & GeoRenderState>
        extends Event {
    private final GeoEntityRenderer<T, R> renderer;

    public CompileEntityRenderLayersEvent(GeoEntityRenderer<T, R> renderer) {
        this.renderer = renderer;
    }

    public GeoEntityRenderer<T, R> getRenderer() {
        return renderer;
    }

    public void addLayer(GeoRenderLayer<T, Void, R> layer) {
        renderer.withRenderLayer(layer);
    }
}
