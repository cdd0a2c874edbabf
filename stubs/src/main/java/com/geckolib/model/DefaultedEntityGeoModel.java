// Stand-in for GeckoLib's DefaultedEntityGeoModel: only the members that the mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;


/**
 * A model whose files follow from one path: geckolib/models/entity/PATH.geo.json,
 * textures/entity/PATH.png and geckolib/animations/entity/PATH.animation.json.
 */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier texture;
    private Identifier animation;

    public DefaultedEntityGeoModel(Identifier assetSubpath) {
        String ns = assetSubpath.getNamespace(), path = assetSubpath.getPath();
        this.model = Identifier.fromNamespaceAndPath(ns, "geckolib/models/entity/" + path + ".geo.json");
        this.texture = Identifier.fromNamespaceAndPath(ns, "textures/entity/" + path + ".png");
        this.animation = Identifier.fromNamespaceAndPath(ns, "geckolib/animations/entity/" + path + ".animation.json");
    }

    /** Takes the animations of another path, keeping this model and texture. */
    public DefaultedEntityGeoModel<T> withAltAnimations(Identifier altPath) {
        this.animation = Identifier.fromNamespaceAndPath(altPath.getNamespace(),
                "geckolib/animations/entity/" + altPath.getPath() + ".animation.json");
        return this;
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
