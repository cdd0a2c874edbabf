/*
 * Renders one kind of story figure as a Guh with that kind's own GeckoLib model and a fixed
 * texture. The constructor takes the size of the kind from Z8Figuren.SOORTEN for the shadow and
 * scale. It then wraps a defaulted model in a GeoModel that delegates everything except the
 * texture, and getGeoModel hands that wrapper to the renderer. After the parent fills the render
 * frame, the clothes are removed, and the bones are left as the model has them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.client;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Figuren;

/** Rendert een verhaal-figuur als Guh met een eigen model en een eigen
 *  textuur per soort; de kleding van de Guh wordt weggelaten. */
public class Z8FiguurRenderer extends GuhRenderer {

    private final com.geckolib.model.GeoModel<GuhEntity> model;

    public Z8FiguurRenderer(EntityRendererProvider.Context ctx, String soort) {
        super(ctx);
        // The kind must be a key in SOORTEN, because the next line dereferences the result without
        // a check.
        Z8Figuren.Maat maat = Z8Figuren.SOORTEN.get(soort);
        // The shadow is 0.45 times the width of the figure, so a width of 1.0 gives a shadow
        // radius of 0.45.
        this.shadowRadius = maat.breed() * 0.45f;
        this.withScale(maat.schaal());

        // Het eigen model van deze figuur, met zijn eigen textuur.
        var eigen = new com.geckolib.model.DefaultedEntityGeoModel<GuhEntity>(
                Guhs.id("vr_z8_npc_" + soort));
        // The texture path is built directly from the kind, for example
        // textures/entity/vr_z8_npc_<soort>.png, while the model and animations come from the
        // defaulted model for the same id.
        Identifier textuur = Guhs.id(
                "textures/entity/vr_z8_npc_" + soort + ".png");
        // Each override forwards to the defaulted model, except getTextureResource, which returns
        // the fixed texture.
        this.model = new com.geckolib.model.GeoModel<>() {
            @Override
            public net.minecraft.resources.Identifier getModelResource(com.geckolib.renderer.base.GeoRenderState s) {
                return eigen.getModelResource(s);
            }

            @Override
            public net.minecraft.resources.Identifier getTextureResource(com.geckolib.renderer.base.GeoRenderState s) {
                return textuur;
            }

            @Override
            public net.minecraft.resources.Identifier getAnimationResource(GuhEntity t) {
                return eigen.getAnimationResource(t);
            }

            @Override
            public net.minecraft.resources.Identifier[] getAnimationResourceFallbacks(GuhEntity t) {
                return eigen.getAnimationResourceFallbacks(t);
            }

            @Override
            public void addAdditionalStateData(GuhEntity t, Object related,
                                               com.geckolib.renderer.base.GeoRenderState state) {
                eigen.addAdditionalStateData(t, related, state);
            }

            @Override
            public com.geckolib.cache.model.BakedGeoModel getBakedModel(
                    net.minecraft.resources.Identifier modelResource) {
                return eigen.getBakedModel(modelResource);
            }

            @Override
            public com.geckolib.cache.animation.Animation getBakedAnimation(
                    GuhEntity t, String name) {
                return eigen.getBakedAnimation(t, name);
            }
        };
    }

    @Override
    public com.geckolib.model.GeoModel<GuhEntity> getGeoModel() {
        // this.model is only assigned after super(ctx) returns, so a call made while the
        // superclass is still being built sees null and falls back to the parent's model.
        return this.model != null ? this.model : super.getGeoModel();
    }

    @Override
    public void addRenderData(GuhEntity guh, @Nullable Void relatedObject,
                              net.minecraft.client.renderer.entity.state.LivingEntityRenderState renderState,
                              float partialTick) {
        // The parent must run first so the frame exists and its clothes list is filled; clearing
        // it afterwards is what removes the clothes.
        super.addRenderData(guh, relatedObject, renderState, partialTick);
        GuhRenderFrame frame = GuhRenderer.frame(renderState);
        // Without a frame there is nothing to clear.
        if (frame != null) {
            frame.clothes.clear(); // geen kleding over het eigen model
        }
    }

    /**
     * Left empty so that no bone changes from GuhRenderer are applied on top of the figure's own
     * model.
     */
    @Override
    public void adjustModelBonesForRender(
            com.geckolib.renderer.base.RenderPassInfo<net.minecraft.client.renderer.entity.state.LivingEntityRenderState> ig,
            com.geckolib.renderer.base.BoneSnapshots bs) {
        // de botten blijven zoals het eigen model ze heeft
    }
}
