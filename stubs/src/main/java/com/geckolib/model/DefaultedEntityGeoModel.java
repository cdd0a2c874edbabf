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
        this.model = buildFormattedModelPath(assetSubpath);
        this.texture = buildFormattedTexturePath(assetSubpath);
        this.animation = buildFormattedAnimationPath(assetSubpath);
    }

    /** The model file of a path. */
    public Identifier buildFormattedModelPath(Identifier basePath) {
        return Identifier.fromNamespaceAndPath(basePath.getNamespace(), "geckolib/models/entity/" + basePath.getPath() + ".geo.json");
    }

    /** The texture file of a path. */
    public Identifier buildFormattedTexturePath(Identifier basePath) {
        return Identifier.fromNamespaceAndPath(basePath.getNamespace(), "textures/entity/" + basePath.getPath() + ".png");
    }

    /** The animation file of a path. */
    public Identifier buildFormattedAnimationPath(Identifier basePath) {
        return Identifier.fromNamespaceAndPath(basePath.getNamespace(), "geckolib/animations/entity/" + basePath.getPath() + ".animation.json");
    }

    /** Takes the animations of another path, keeping this model and texture. */
    public DefaultedEntityGeoModel<T> withAltAnimations(Identifier altPath) {
        this.animation = buildFormattedAnimationPath(altPath);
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
