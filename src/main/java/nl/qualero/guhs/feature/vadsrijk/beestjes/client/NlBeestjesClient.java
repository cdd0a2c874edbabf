package nl.qualero.guhs.feature.vadsrijk.beestjes.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.beestjes.BeestjesRegistry;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlBeest;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.BlubLook;

/**
 * Client-kant van de beestjes: hangt de GeckoLib-renderer voor {@link NlBeest} op de mod-bus.
 * <ul>
 *   <li>de renderer leest <b>model, textuur en schaal per-state</b> (data-tickets), gevuld uit
 *       {@link NlBeest#model()} / {@link NlBeest#textuur()} / {@link NlBeest#schaal()} in {@link Renderer#addRenderData};</li>
 *   <li>het model-bestand volgt uit die naam ({@code entity/&lt;model&gt;}), de textuur ook;</li>
 *   <li>de animatie komt per beest uit {@link NlBeest#animBestand()}.</li>
 * </ul>
 * Het model wordt met {@code 180° - yaw} gedraaid.
 */
public final class NlBeestjesClient {

    /**
     * Per-entity data is carried in the render state, because the model and texture lookups only
     * receive the state, not the entity.
     */
    private static final DataTicket<String> MODEL = DataTicket.create("guhs_nl_model", String.class);
    private static final DataTicket<String> TEX = DataTicket.create("guhs_nl_tex", String.class);
    private static final DataTicket<Float> SCHAAL = DataTicket.create("guhs_nl_schaal", Float.class);
    /** Gelerpte yaw van het beest. */
    private static final DataTicket<Float> YAW = DataTicket.create("guhs_nl_yaw", Float.class);
    /** Render-afstand in blokken. */
    public static final double ZICHT = 48.0;

    private NlBeestjesClient() {}

    public static void init(IEventBus modBus) {
        // The renderer is hooked onto the mod bus's RegisterRenderers event.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(BeestjesRegistry.BEEST.get(), Renderer::new));
    }

    static class Renderer extends GeoEntityRenderer<NlBeest, EntityRenderState> {

        Renderer(EntityRendererProvider.Context ctx) {
            // guh_eendje is also the fallback model and texture when a state carries no ticket.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("guh_eendje")) {
                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    String m = state.getOrDefaultGeckolibData(MODEL, "guh_eendje");
                    // A model name m resolves to entity/m in the mod namespace.
                    return Guhs.id("entity/" + m);
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // The texture string is used as a full path, unlike the model name.
                    return Guhs.id(state.getOrDefaultGeckolibData(TEX, "textures/entity/guh_eendje.png"));
                }

                @Override
                public Identifier getAnimationResource(NlBeest beest) {
                    // The animation is read from the entity directly, not from the state.
                    return Guhs.id("entity/" + beest.animBestand());
                }
            });
            this.shadowRadius = 0.15F;
        }

        @Override
        public boolean shouldRender(NlBeest beest, Frustum frustum, double camX, double camY, double camZ) {
            // Niet een beest dat ver weg is (48² = 2304).
            return beest.distanceToSqr(camX, camY, camZ) < ZICHT * ZICHT && super.shouldRender(beest, frustum, camX, camY, camZ);
        }

        @Override
        public void addRenderData(NlBeest beest, @Nullable Void data, EntityRenderState state, float tick) {
            state.addGeckolibData(MODEL, beest.model());
            state.addGeckolibData(TEX, beest.textuur());
            state.addGeckolibData(SCHAAL, beest.schaal());
            // This interpolates between last tick's and this tick's yaw by the partial tick. It
            // wraps the short way, so 350 to 10 passes through 0.
            float yaw = Mth.rotLerp(tick, beest.yRotO, beest.getYRot());
            state.addGeckolibData(YAW, yaw);
            // Body yaw gets the same value as the model turn.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
        }

        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> pass, PoseStack pose, float nativeScale) {
            // Draai het model naar de yaw uit addRenderData (180° min yaw).
            float yaw = pass.getOrDefaultGeckolibData(YAW, 0.0F);
            // This replaces the inherited rotation, since super is not called. Yaw 0 gives 180°,
            // yaw 90 gives 90°.
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<EntityRenderState> pass, float width, float height) {
            // Per-beest schaal.
            float s = pass.getOrDefaultGeckolibData(SCHAAL, 1.0F);
            // Width and height are both multiplied. With s = 0.5 the model renders at half size,
            // and 1.0 is used when no scale was stored.
            super.scaleModelForRender(pass, width * s, height * s);
        }

        @Override
        protected AABB getBoundingBoxForCulling(NlBeest beest) {
            // De eigen cull-doos van het beest; de kijkafstand zelf bepaalt {@link #shouldRender}.
            return beest.cullDoos();
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<EntityRenderState> pass, BoneSnapshots bones) {
            // Bij het blubguh-model: verberg de botten uit BlubLook.VERBORGEN, met hun kinderen.
            if ("blubguh".equals(pass.getOrDefaultGeckolibData(MODEL, ""))) {
                for (String b : BlubLook.VERBORGEN) {
                    // Bones that this model lacks are skipped by ifPresent.
                    bones.ifPresent(b, snap -> snap.skipRender(true).skipChildrenRender(true));
                }
            }
        }
    }

}
