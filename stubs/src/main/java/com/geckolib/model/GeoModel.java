// Stand-in for GeckoLib's GeoModel: only the members that the mod calls.
package com.geckolib.model;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;


/** Where an animatable's model, texture and animations are; the console host loads none of them. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    /** Animation files to look in when the main one lacks an animation. */
    public Identifier[] getAnimationResourceFallbacks(T animatable) {
        return new Identifier[0];
    }

    /** The baked model at this location; empty, as no model files are loaded. */
    public BakedGeoModel getBakedModel(Identifier location) {
        // GeckoLib throws for a model that is not loaded; this stub never throws and gives the
        // same empty model for any location.
        return BakedGeoModel.EMPTY;
    }

    /** The named baked animation, or null when it is not loaded. */
    @Nullable
    public Animation getBakedAnimation(T animatable, String name) {
        return null;
    }

    /** Copies extra data from the animatable into the render state. */
    public void addAdditionalStateData(T animatable, @Nullable Object relatedObject, GeoRenderState renderState) {
    }
}
