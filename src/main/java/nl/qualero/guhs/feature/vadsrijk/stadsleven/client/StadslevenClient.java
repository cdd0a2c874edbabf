/*
 * Client side of the town-life feature: registers the client config, swaps in distance-limited
 * renderers for props, walking Guhs and cats, and reports the chosen level to the server. `init`
 * must run on the mod bus before renderers are registered. Each renderer's `shouldRender` first
 * asks `zichtbaar`, which turns the current level into a reach. `PropRenderer` copies per-prop
 * model, texture, scale, yaw and tilt into the GeckoLib render state in `addRenderData`. The model
 * overrides, rotation, scaling, bone hiding and the `BlubGloed` layer read these values back later
 * in the same frame. The static `verstuurd` is shared between the tick and logout listeners so the
 * level is sent only when it changes.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.LevenProp;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadslevenPayloads;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadslevenRegistry;

/**
 * Het leven van het Vadsrijk, client-kant: de renderers tekenen alleen binnen de afstand die het
 * gekozen niveau toelaat.
 */
public final class StadslevenClient {

    private StadslevenClient() {}

    // Wat een Prop (client) aan zijn GeckoLib-renderrecord meegeeft: model, textuur, schaal, yaw (graden),
    // kanteling (graden). De animatie komt van de Prop zelf.
    private static final DataTicket<String> MODEL = DataTicket.create("guhs_sl_model", String.class);
    private static final DataTicket<String> TEX = DataTicket.create("guhs_sl_tex", String.class);
    private static final DataTicket<Float> SCHAAL = DataTicket.create("guhs_sl_schaal", Float.class);
    private static final DataTicket<Float> YAW = DataTicket.create("guhs_sl_yaw", Float.class);
    private static final DataTicket<Float> KANTEL = DataTicket.create("guhs_sl_kantel", Float.class);

    /** Het laatst naar de server gestuurde niveau — alleen-bij-wijziging-zenden. */
    @Nullable
    private static StadslevenConfig.Niveau verstuurd;

    public static void init(IEventBus modBus) {
        // The config is registered only if a mod container with id "guhs" exists; otherwise
        // `StadslevenConfig.niveau()` stays at its unloaded default of VOL.
        ModList.get().getModContainerById("guhs")
                .ifPresent(mod -> mod.registerConfig(ModConfig.Type.CLIENT, StadslevenConfig.SPEC, "guhs-vadsrijk-stadsleven.toml"));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(StadslevenRegistry.PROP.get(), PropRenderer::new);
            e.registerEntityRenderer(StadslevenRegistry.GUH.get(), GuhLod::new);
            e.registerEntityRenderer(StadslevenRegistry.KAT.get(), KatLod::new);
        });
        // na het uitloggen wordt het niveau bij de volgende verbinding opnieuw gestuurd
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> verstuurd = null);
        // Runs on every client tick but does nothing without a player and a connection, so nothing
        // is sent from the title screen.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.getConnection() == null) return;
            // Only ticks where tickCount leaves remainder 5 pass, e.g. 5, 25, 45, so the level is
            // checked once every 20 player ticks.
            if (mc.player.tickCount % 20 != 5) return;
            var n = StadslevenConfig.niveau();
            // Enum values compare by identity; after logout `verstuurd` is null, so the first
            // check on a new connection always sends.
            if (n != verstuurd) {
                verstuurd = n;
                try {
                    // The level travels as its ordinal, so reordering the `Niveau` constants
                    // changes what the server receives (VOL=0, ZACHT=1, UIT=2).
                    ClientPacketDistributor.sendToServer(new StadslevenPayloads.Stand(n.ordinal()));
                } catch (RuntimeException ex) {
                    // opnieuw proberen bij de volgende gelegenheid
                    verstuurd = null;
                }
            }
        });
    }

    /** De renderer/LOD-kant: voorbij de draagwijdte van het niveau tekent er niets. */
    static boolean zichtbaar(double afstandKwadraat, boolean kampDicht) {
        // Reach in blocks, squared before comparing. Example: VOL with kampDicht false gives 48,
        // limit 2304; an entity 40 blocks away (1600) is drawn, one 50 away (2500) is not. UIT
        // gives 0, and no squared distance is below 0, so nothing is drawn.
        double w = switch (StadslevenConfig.niveau()) {
            case VOL -> kampDicht ? 80.0 : 48.0;
            case ZACHT -> kampDicht ? 56.0 : 28.0;
            case UIT -> 0.0;
        };
        return afstandKwadraat < w * w;
    }

    /** Het leven op straat: de stadsprop-dieren (muisjes, klodders, eendjes…). */
    static class PropRenderer extends GeoEntityRenderer<LevenProp, net.minecraft.client.renderer.entity.state.EntityRenderState> {
        PropRenderer(EntityRendererProvider.Context ctx) {
            // The fixed id only seeds the base model; the overrides below choose model and texture
            // per render from the render state.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("pieppiepmuisje")) {
                @Override
                public Identifier getModelResource(com.geckolib.renderer.base.GeoRenderState state) {
                    // Falls back to the mouse model when the ticket is missing; the stored name is
                    // prefixed with "entity/".
                    String m = state.getOrDefaultGeckolibData(MODEL, "pieppiepmuisje");
                    return Guhs.id("entity/" + m);
                }

                @Override
                public Identifier getTextureResource(com.geckolib.renderer.base.GeoRenderState state) {
                    // The texture ticket holds the full path, e.g.
                    // "textures/entity/pieppiepmuisje.png", not just a name.
                    return Guhs.id(state.getOrDefaultGeckolibData(TEX, "textures/entity/pieppiepmuisje.png"));
                }

                // per-prop animatiebestand
                @Override
                public Identifier getAnimationResource(LevenProp prop) {
                    // Animations are read from the prop itself rather than from the render state.
                    return Guhs.id("entity/" + prop.animBestand());
                }
            });
            shadowRadius = 0.15f;
            // Added for every prop; the layer itself decides to draw only for blubguh.
            withRenderLayer(new BlubGloed(this));
        }

        @Override
        public boolean shouldRender(LevenProp prop, net.minecraft.client.renderer.culling.Frustum fr, double x, double y, double z) {
            // The level check runs first, so out-of-range props skip the frustum test; large props
            // get the wider kampDicht reach.
            return zichtbaar(prop.distanceToSqr(x, y, z), prop.groot()) && super.shouldRender(prop, fr, x, y, z);
        }

        @Override
        public void addRenderData(LevenProp prop, @Nullable Void data, net.minecraft.client.renderer.entity.state.EntityRenderState renderState, float partialTick) {
            renderState.addGeckolibData(MODEL, prop.model());
            renderState.addGeckolibData(TEX, prop.textuur());
            renderState.addGeckolibData(SCHAAL, prop.schaal());
            // de yaw gaat zowel op het eigen spoor als op de lijf-yaw (entity_body_yaw) mee
            float yaw = Mth.rotLerp(partialTick, prop.yRotO, prop.getYRot());
            renderState.addGeckolibData(YAW, yaw);
            renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
            // Tilt uses plain lerp between the previous and current value.
            renderState.addGeckolibData(KANTEL, Mth.lerp(partialTick, prop.kantelO, prop.kantel()));
        }

        @Override
        protected void applyRotations(com.geckolib.renderer.base.RenderPassInfo<net.minecraft.client.renderer.entity.state.EntityRenderState> renderPassInfo, PoseStack poseStack, float scaleModifier) {
            float yaw = renderPassInfo.getOrDefaultGeckolibData(YAW, 0f);
            // Replaces the base rotation without calling super; yaw 90 gives a 90° turn about Y
            // and yaw 0 gives 180°.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
            float kantel = renderPassInfo.getOrDefaultGeckolibData(KANTEL, 0f);
            // A zero tilt skips the extra X rotation entirely.
            if (kantel != 0f) {
                poseStack.mulPose(Axis.XP.rotationDegrees(kantel));
            }
        }

        @Override
        public void scaleModelForRender(com.geckolib.renderer.base.RenderPassInfo<net.minecraft.client.renderer.entity.state.EntityRenderState> renderPassInfo, float widthScale, float heightScale) {
            // Defaults to 1; width and height are scaled equally, so schaal 0.5 halves both.
            float schaal = renderPassInfo.getOrDefaultGeckolibData(SCHAAL, 1.0f);
            super.scaleModelForRender(renderPassInfo, widthScale * schaal, heightScale * schaal);
        }

        @Override
        protected net.minecraft.world.phys.AABB getBoundingBoxForCulling(LevenProp prop) {
            // The prop supplies its own culling box instead of one derived from its hitbox.
            return prop.cullDoos();
        }

        @Override
        public void adjustModelBonesForRender(com.geckolib.renderer.base.RenderPassInfo<net.minecraft.client.renderer.entity.state.EntityRenderState> renderPassInfo, BoneSnapshots bones) {
            // bij de blauwe klodder worden de bones uit BlubLook.VERBORGEN niet getekend
            if (!"blubguh".equals(renderPassInfo.getOrDefaultGeckolibData(MODEL, ""))) {
                return;
            }
            for (String bot : nl.qualero.guhs.feature.vadsrijk.stadsleven.BlubLook.VERBORGEN) {
                // Bones missing from the model are silently skipped; a hidden bone also hides all
                // of its children.
                bones.ifPresent(bot, b -> b.skipRender(true).skipChildrenRender(true));
            }
        }
    }

    /** Gloeilaag voor de blauwe klodder (blubguh). */
    static class BlubGloed extends com.geckolib.renderer.layer.GeoRenderLayer<LevenProp, Void, net.minecraft.client.renderer.entity.state.EntityRenderState> {
        private static final Identifier GLOED = Guhs.id("textures/entity/blubguh/blauw_gloed.png");

        BlubGloed(com.geckolib.renderer.base.GeoRenderer<LevenProp, Void, net.minecraft.client.renderer.entity.state.EntityRenderState> renderer) {
            super(renderer);
        }

        public void submitRenderTask(com.geckolib.renderer.base.RenderPassInfo<net.minecraft.client.renderer.entity.state.EntityRenderState> renderPassInfo, net.minecraft.client.renderer.SubmitNodeCollector nodeCollector) {
            // Skips the glow when the main pass will not render, so culled or hidden klodders get
            // no floating glow.
            if (!renderPassInfo.willRender() || !"blubguh".equals(renderPassInfo.getOrDefaultGeckolibData(MODEL, ""))) {
                return;
            }
            // Submitted at order 1 with the eyes render type and the fixed glow texture, reusing
            // the same render pass.
            getRenderer().submitRenderTasks(renderPassInfo, nodeCollector.order(1), GuhRenderTypes.eyes(GLOED));
        }
    }

    /** De wandelende Guhs, met dezelfde afstandsgrens. */
    static class GuhLod extends GuhRenderer {
        GuhLod(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public boolean shouldRender(GuhEntity guh, net.minecraft.client.renderer.culling.Frustum fr, double x, double y, double z) {
            // Guhs always pass true, so their reach is 80 on VOL and 56 on ZACHT.
            return zichtbaar(guh.distanceToSqr(x, y, z), true) && super.shouldRender(guh, fr, x, y, z);
        }
    }

    /** De katten, met dezelfde afstandsgrens. */
    static class KatLod extends net.minecraft.client.renderer.entity.CatRenderer {
        KatLod(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public boolean shouldRender(net.minecraft.world.entity.animal.feline.Cat kat, net.minecraft.client.renderer.culling.Frustum fr, double x, double y, double z) {
            // Cats pass false, so their reach is 48 on VOL and 28 on ZACHT.
            return zichtbaar(kat.distanceToSqr(x, y, z), false) && super.shouldRender(kat, fr, x, y, z);
        }
    }
}
