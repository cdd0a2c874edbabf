/*
 * Client setup for the zone-8 games: registers renderers for the prop and taartridder entities,
 * starts SpelHud, clears it on logout and forwards attack and use clicks to the server while a
 * game is busy. PropRenderer copies each SpelProp's model, texture, scale and rotations onto the
 * render state as GeckoLib data tickets in addRenderData. Its model-resource, rotation and scaling
 * overrides then read them back, each with a default.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;

public final class Z8SpelenClient {
    /**
     * These tickets carry per-entity values from addRenderData to the model and pose steps; each
     * id must be distinct.
     */
    private static final DataTicket<String> MODEL = DataTicket.create("guhs_z8spel_model", String.class);
    private static final DataTicket<String> TEX = DataTicket.create("guhs_z8spel_tex", String.class);
    private static final DataTicket<Float> SCHAAL = DataTicket.create("guhs_z8spel_schaal", Float.class);
    private static final DataTicket<Float> YAW = DataTicket.create("guhs_z8spel_yaw", Float.class);
    private static final DataTicket<Float> KANTEL = DataTicket.create("guhs_z8spel_kantel", Float.class);
    private static final DataTicket<Float> ROL = DataTicket.create("guhs_z8spel_rol", Float.class);

    private Z8SpelenClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Z8SpelenRegistry.PROP.get(), PropRenderer::new);
            // Taartridder uses the shared GuhRenderer rather than a game-specific one.
            e.registerEntityRenderer(Z8SpelenRegistry.TAARTRIDDER.get(), GuhRenderer::new);
        });
        SpelHud.init();
        // Clearing on logout keeps old game state and overlay from showing on the next server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> SpelHud.wis());
        NeoForge.EVENT_BUS.addListener(Z8SpelenClient::klik);
    }

    private static void klik(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main-hand trigger is forwarded, only while a game is busy and no screen is
        // open.
        if (!SpelHud.bezig() || mc.screen != null || mc.player == null || e.getHand() != InteractionHand.MAIN_HAND) return;
        // Attack is always forwarded; use only with an empty main hand, so using a held item sends
        // no game click.
        if (e.isAttack() || (e.isUseItem() && mc.player.getMainHandItem().isEmpty())) {
            try {
                // 0 marks attack, 1 use; the event is not cancelled, so the normal action still
                // runs, and a failure to send is swallowed.
                ClientPacketDistributor.sendToServer(new SpelPayloads.Klik(e.isAttack() ? 0 : 1));
            } catch (RuntimeException ignore) {
            }
        }
    }

    /**
     * GeckoLib renderer whose model, texture, scale and pose come per entity instead of being
     * fixed.
     */
    static class PropRenderer extends GeoEntityRenderer<SpelProp, EntityRenderState> {
        PropRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<SpelProp>(Guhs.id("vr_z8_spel_ballon")) {
                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    // Model and texture fall back to the balloon when a ticket is absent.
                    return Guhs.id("entity/" + state.getOrDefaultGeckolibData(MODEL, "vr_z8_spel_ballon"));
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Guhs.id(state.getOrDefaultGeckolibData(TEX, "textures/vadsrijk/z8spelen/ballon.png"));
                }

                @Override
                public Identifier getAnimationResource(SpelProp prop) {
                    // Animation is taken directly from the entity, not from the render state.
                    return Guhs.id("entity/" + prop.model());
                }
            });
            shadowRadius = 0.2f;
        }

        @Override
        public void addRenderData(SpelProp entity, @Nullable Void relatedObject, EntityRenderState renderState, float partialTick) {
            renderState.addGeckolibData(MODEL, entity.model());
            renderState.addGeckolibData(TEX, entity.textuur());
            renderState.addGeckolibData(SCHAAL, entity.schaal());
            // rotLerp takes the short way around, e.g. 350° to 10° passes through 0°.
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            renderState.addGeckolibData(YAW, yaw);
            // Also written as body yaw so GeckoLib's own yaw-based handling sees the same angle.
            renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
            renderState.addGeckolibData(KANTEL, Mth.lerp(partialTick, entity.kantelO, entity.kantel()));
            renderState.addGeckolibData(ROL, Mth.rotLerp(partialTick, entity.rolO, entity.rol()));
        }

        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> info, PoseStack poseStack, float nativeScale) {
            // Yaw is applied first, so tilt and roll then turn about the prop's already rotated
            // axes; yaw 90 gives 90° about Y.
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - info.getOrDefaultGeckolibData(YAW, 0f)));
            float kantelGraden = info.getOrDefaultGeckolibData(KANTEL, 0f);
            float rolGraden = info.getOrDefaultGeckolibData(ROL, 0f);
            // Zero angles are skipped, so untilted props get only the yaw rotation.
            if (kantelGraden != 0f) poseStack.mulPose(Axis.XP.rotationDegrees(kantelGraden));
            if (rolGraden != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(rolGraden));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<EntityRenderState> info, float breedte, float hoogte) {
            float schaal = info.getOrDefaultGeckolibData(SCHAAL, 1f);
            // One factor scales width and height alike; schaal 2 doubles both.
            super.scaleModelForRender(info, breedte * schaal, hoogte * schaal);
        }

        @Override
        protected AABB getBoundingBoxForCulling(SpelProp entity) {
            // Culling uses the box the prop reports instead of the renderer's default.
            return entity.cullDoos();
        }
    }
}
