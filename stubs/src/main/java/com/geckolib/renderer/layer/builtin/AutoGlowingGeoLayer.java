// Stand-in for GeckoLib's AutoGlowingGeoLayer: only the members that the mod calls.
package com.geckolib.renderer.layer.builtin;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;


/** Draws the model's _glowmask texture at full brightness. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    /**
     * This layer adds no drawing step of its own, so it draws nothing here, unlike GeckoLib's,
     * which submits the glowmask pass.
     */
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    @Override
    protected Identifier getTextureResource(R renderState) {
        return super.getTextureResource(renderState).withPath(p -> p.replace(".png", "_glowmask.png"));
    }

    @Override
    @Nullable
    protected RenderType getRenderType(R renderState) {
        return RenderTypes.eyes(getTextureResource(renderState));
    }
}
