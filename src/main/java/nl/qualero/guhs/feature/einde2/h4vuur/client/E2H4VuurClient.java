package nl.qualero.guhs.feature.einde2.h4vuur.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.h4vuur.E2H4VuurFeature;
import nl.qualero.guhs.feature.einde2.h4vuur.LuchtschipEntity;

/** Client-kant van einde2 h4: luchtschip-renderer, onzichtbare vuurbal, het beeld en de look-laag op spelers. */
public final class E2H4VuurClient {
    /** Registreert de renderers-listener en de look-laag op de modbus. */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers ev) -> {
            ev.registerEntityRenderer(E2H4VuurFeature.LUCHTSCHIP.get(), LuchtschipRenderer::new);
            ev.registerEntityRenderer(E2H4VuurFeature.VUURBAL.get(), NoopRenderer::new); // vuurbal wordt niet getekend
            ev.registerBlockEntityRenderer(E2H4VuurFeature.BEELD_BE.get(), BeeldRenderer::new);
        });
        modBus.addListener(E2H4VuurClient::lagen);
    }

    /** Voegt de look-laag toe aan elk speler-model. */
    private static void lagen(EntityRenderersEvent.AddLayers ev) {
        // Each player skin type has its own renderer, so each gets its own LookLaag; renderers
        // that come back null are skipped.
        for (var skin : ev.getSkins()) {
            var wrt = ev.getPlayerRenderer(skin);
            if (wrt != null) {
                wrt.addLayer(new LookLaag(wrt));
            }
        }
    }

    /** GeckoLib-renderer van het luchtschip, met eigen draaiing en helling. */
    public static class LuchtschipRenderer extends GeoEntityRenderer<LuchtschipEntity, EntityRenderState> {
        /** Geïnterpoleerde yaw en helling, van addRenderData naar applyRotations. */
        private static final DataTicket<float[]> DRAAI = DataTicket.create("guhs_einde2_h4_vuur_luchtschip_draai", float[].class);

        /** Schaal van het model. */
        public static final float SCHAAL = 2.5F;

        public LuchtschipRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("einde2_h4_vuur_luchtschip")));
            // A zero radius means no shadow is drawn under the airship.
            shadowRadius = 0;
        }

        /** Ruimere culling-box, zodat het grote model niet te vroeg uit beeld valt. */
        @Override
        protected AABB getBoundingBoxForCulling(LuchtschipEntity luchtschip) {
            // Grows the box by 8 on each horizontal side and 4 up and down, so it is 16 and 8
            // blocks larger overall.
            return luchtschip.getBoundingBox().inflate(8, 4, 8);
        }

        @Override
        public void addRenderData(LuchtschipEntity luchtschip, @Nullable Void relatedObject, EntityRenderState renderState, float partialTick) {
            // Index 0 holds the yaw and index 1 the helling. rotLerp takes the short way round, so
            // yaw 170 to -170 passes through 180, not 0.
            renderState.addGeckolibData(DRAAI, new float[]{Mth.rotLerp(partialTick, luchtschip.yRotO, luchtschip.getYRot()), Mth.lerp(partialTick, luchtschip.hellingO, luchtschip.helling)});
        }

        /** Draait naar de yaw, kantelt met de helling en schaalt op. */
        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> renderPassInfo, PoseStack poseStack, float nativeScale) {
            float[] d = renderPassInfo.getGeckolibData(DRAAI);
            // Without data, neither the turn, the tilt nor the 2.5 scale is applied.
            if (d == null) return;
            // This uses the same 180-minus-yaw turn as the statue, then tilts about the local x
            // axis.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - d[0]));
            poseStack.mulPose(Axis.XP.rotationDegrees(d[1]));
            poseStack.scale(SCHAAL, SCHAAL, SCHAAL);
        }
    }

    private E2H4VuurClient() {
    }
}
