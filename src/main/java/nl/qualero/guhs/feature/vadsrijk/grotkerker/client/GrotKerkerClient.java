/*
 * Client-side rendering for the cave bosses. init adds a listener to the mod event bus. When
 * renderers are registered, it walks every boss entity type in GrotBazen.TYPES and binds it to a
 * BaasRenderer built from that boss's definition. The definition supplies the model id, texture
 * path, colour tint and scale. Each renderer keeps its definition and reads it on every frame for
 * colour and scale.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBaas;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen;

/**
 * Client-kant van de grotbazen: per baas een renderer met model, textuur, tint en schaal uit
 * {@link GrotBazen.Def}.
 */
public final class GrotKerkerClient {

    /**
     * Static holder only; it is never instantiated.
     */
    private GrotKerkerClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            for (Map.Entry<String, DeferredHolder<EntityType<?>, EntityType<GrotBaas>>> en : GrotBazen.TYPES.entrySet()) {
                // A type whose key has no definition gets no renderer registered here.
                GrotBazen.Def d = GrotBazen.def(en.getKey());
                if (d != null) {
                    e.registerEntityRenderer(en.getValue().get(), c -> new BaasRenderer(c, d));
                }
            }
        });
    }

    public static class BaasRenderer extends GeoEntityRenderer<GrotBaas, LivingEntityRenderState> {

        private final GrotBazen.Def def;

        public BaasRenderer(EntityRendererProvider.Context context, GrotBazen.Def d) {
            // The model id comes straight from the definition. The texture override returns one
            // identifier, "textures/<tex>.png", built once when the model is created.
            super(context, new DefaultedEntityGeoModel<>(Guhs.id(d.model())) {
                private final Identifier tex = Guhs.id("textures/" + d.tex() + ".png");

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex;
                }
            });
            this.def = d;
            // A fixed shadow radius applies to every boss, whatever its scale.
            this.shadowRadius = 1.2f;
        }

        /**
         * De tint van de baas; na het ploffen half doorzichtig in dezelfde kleur.
         */
        @Override
        public int getRenderColor(GrotBaas b, @Nullable Void related, float partialTick) {
            int k = def.tint();
            // The mask keeps the RGB bits of the tint and replaces its alpha with 0x8C (140 of
            // 255, about 55% opaque). For example, tint 0xFF33AA55 becomes 0x8C33AA55 once
            // geplofd() is true.
            return b.geplofd() ? ((k & 0x00FFFFFF) | 0x8C000000) : k;
        }

        /**
         * Schaalt het model met de schaal van de baas ({@link GrotBazen.Def#schaal}).
         */
        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // The definition's scale multiplies the width and height factors the base renderer
            // passes in, so a scale of 2 doubles both.
            super.scaleModelForRender(info, widthScale * def.schaal(), heightScale * def.schaal());
        }
    }
}
