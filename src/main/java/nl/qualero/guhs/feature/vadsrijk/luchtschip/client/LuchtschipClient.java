/*
 * Sets up the airship's client side. It starts deck walking, renders the ship as a GeckoLib model,
 * leaves the board undrawn, and draws the silhouettes after the sky only while the level is the
 * Vadsrijk. The silhouette mode arrives from the server through a receiver that stores it in
 * Schimmen.stand, which the sky drawing reads each frame. SchipRenderer passes the interpolated
 * ship yaw from addRenderData to applyRotations through a data ticket.
 */
package nl.qualero.guhs.feature.vadsrijk.luchtschip.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipEntity;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipRegistry;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Tijd;

/** Client-kant van het luchtschip: render, lopen op het dek en de schimmen aan de hemel. */
public final class LuchtschipClient {
    private LuchtschipClient() {}

    /**
     * Renderers go on the mod bus passed in, while the sky stage listens on the game event bus.
     */
    public static void init(IEventBus modBus) {
        DekLopen.init();
        modBus.addListener(
                (EntityRenderersEvent.RegisterRenderers e) -> {
                    // Het schip als GeckoLib-model.
                    e.registerEntityRenderer(LuchtschipRegistry.SCHIP.get(), SchipRenderer::new);
                    // Het bord wordt niet getekend.
                    e.registerEntityRenderer(LuchtschipRegistry.BORD.get(), NoopRenderer::new);
                });
        // Schimmen alleen in het Vadsrijk, na de hemel.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterSky e) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && Vadsrijk.in(mc.level)) {
                Schimmen.teken(e);
            }
        });
        // De stand van de schimmen komt van de server en wordt in de actiebalk gemeld.
        Tijd.schimmenOntvanger = s -> Minecraft.getInstance().execute(() -> {
            Schimmen.stand = s;
            // Without a player the mode is still stored; only the action-bar message is skipped.
            if (Minecraft.getInstance().player != null) {
                // Value 0 shows "uit", 1 shows "aan", and any other value, such as 2, shows the
                // full-strength text.
                Minecraft.getInstance().player.sendOverlayMessage(Component.literal("Schimmen: "
                        + (s == 0 ? "uit" : s == 1 ? "aan" : "altijd (volle kracht)")));
            }
        });
    }

    public static class SchipRenderer extends GeoEntityRenderer<LuchtschipEntity, EntityRenderState> {
        /**
         * applyRotations only sees the render state, not the entity, so the yaw has to travel in
         * the state under this key.
         */
        private static final DataTicket<Float> YAW = DataTicket.create("guhs_vr_luchtschip_yaw", Float.class);

        public SchipRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel(Guhs.id("vr_luchtschip")));
            // The model is drawn four times larger, which is why culling uses the ship's own
            // cullBox.
            withScale(4.0f);
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
            this.shadowRadius = 0; // geen schaduw
        }

        // Eigen cullbox, zodat het grote model niet te vroeg wordt weggeknipt.
        @Override
        protected AABB getBoundingBoxForCulling(LuchtschipEntity schip) {
            return schip.cullBox();
        }

        // Geïnterpoleerde yaw meegeven aan de renderstaat.
        @Override
        public void addRenderData(LuchtschipEntity schip, @Nullable Void related, EntityRenderState state, float partialTick) {
            // rotLerp takes the short way round: with yRotO 350, current yaw 10 and partialTick
            // 0.5 the result is 0, not 180.
            state.addGeckolibData(YAW, Mth.rotLerp(partialTick, schip.yRotO, schip.getYRot()));
        }

        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> info, PoseStack poseStack, float nativeScale) {
            Float yaw = info.getGeckolibData(YAW);
            if (yaw != null) {
                // A yaw of 0 turns the model 180 degrees and a yaw of 90 turns it 90; with no
                // stored yaw the model is left unrotated.
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
            }
        }
    }
}
