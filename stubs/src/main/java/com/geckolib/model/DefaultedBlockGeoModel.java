// Stand-in for GeckoLib's DefaultedBlockGeoModel: only the members that the mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;


/**
 * A model whose files follow from one path: geckolib/models/block/PATH.geo.json,
 * textures/block/PATH.png and geckolib/animations/block/PATH.animation.json.
 */
public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier texture;
    private final Identifier animation;

    public DefaultedBlockGeoModel(Identifier assetSubpath) {
        String ns = assetSubpath.getNamespace(), path = assetSubpath.getPath();
        this.model = Identifier.fromNamespaceAndPath(ns, "geckolib/models/block/" + path + ".geo.json");
        this.texture = Identifier.fromNamespaceAndPath(ns, "textures/block/" + path + ".png");
        this.animation = Identifier.fromNamespaceAndPath(ns, "geckolib/animations/block/" + path + ".animation.json");
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return model;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return animation;
    }
}
