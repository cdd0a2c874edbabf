/*
 * Registers client renderers for the pink dragon and the little creatures on the mod event bus, so
 * init must be given the mod bus before renderer registration fires. The dragon renderer uses
 * fixed model, texture and animation ids. The creature renderer copies the synched model, texture
 * and scale into the GeckoLib render state in addRenderData. Its model lookups and scaling then
 * read those values back, falling back to the pluisvinkje defaults. Both renderers interpolate
 * body yaw and cull with the entity's cullDoos.
 */
package nl.qualero.guhs.feature.vadsrijk.vriendjes.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.vriendjes.DraakVriendjes;
import nl.qualero.guhs.feature.vadsrijk.vriendjes.RozeDraak;
import nl.qualero.guhs.feature.vadsrijk.vriendjes.VriendjeEntity;

/** Renderers voor de roze draak en de vriendjes; een vriendje kiest model en textuur via zijn gesynchroniseerde gegevens. */
public final class VriendjesClient {

    /** Model, textuur en schaal van een vriendje, doorgegeven via de {@link GeoRenderState}. */
    private static final DataTicket<String> V_MODEL = DataTicket.create("guhs_vr_vriendje_model", String.class);
    /**
     * Keys under which addRenderData stores values that the model and scaling code read later from
     * the render state.
     */
    private static final DataTicket<String> V_TEX = DataTicket.create("guhs_vr_vriendje_tex", String.class);
    private static final DataTicket<Float> V_SCHAAL = DataTicket.create("guhs_vr_vriendje_schaal", Float.class);

    /**
     * Static holder only; it is never instantiated.
     */
    private VriendjesClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(DraakVriendjes.ROZE_DRAAK.get(), DraakRenderer::new);
            event.registerEntityRenderer(DraakVriendjes.VRIENDJE.get(), VriendjeRenderer::new);
        });
    }

    static class DraakRenderer extends GeoEntityRenderer<RozeDraak, EntityRenderState> {
        DraakRenderer(EntityRendererProvider.Context ctx) {
            // Model and default resources come from the "vadsrijk/wezens/draak" id; the texture
            // and animation are replaced by fixed ids that do not depend on the dragon's state.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("vadsrijk/wezens/draak")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Guhs.id("textures/vadsrijk/z3bazen/vahoegnir_5.png");
                }

                @Override
                public Identifier getAnimationResource(RozeDraak draak) {
                    return Guhs.id("entity/vr_z3_baas_vahoegnir");
                }
            });
            // Draws at 1.6 times size, adds an emissive glow layer, and uses a wide shadow to
            // match.
            withScale(1.6f);
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
            shadowRadius = 2.5f;
        }

        @Override
        public void addRenderData(RozeDraak draak, @Nullable Void relatedObject, EntityRenderState state, float partialTick) {
            // rotLerp moves from the previous yaw toward the current one along the shorter way
            // round. For example, from 350 to 10 at partialTick 0.5 it gives 360, not 180.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, draak.yRotO, draak.getYRot()));
        }

        @Override
        protected AABB getBoundingBoxForCulling(RozeDraak draak) {
            // Uses the enlarged box, one block past the hitbox on each side.
            return draak.cullDoos();
        }
    }

    static class VriendjeRenderer extends GeoEntityRenderer<VriendjeEntity, EntityRenderState> {
        VriendjeRenderer(EntityRendererProvider.Context ctx) {
            // "pluisvinkje" is only the base id; model and texture are resolved per entity from
            // the render state.
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("pluisvinkje")) {
                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    // Builds "entity/" plus the synced model name, or "entity/pluisvinkje" when
                    // the state lacks the ticket.
                    return Guhs.id("entity/" + state.getOrDefaultGeckolibData(V_MODEL, "pluisvinkje"));
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Guhs.id(state.getOrDefaultGeckolibData(V_TEX, "textures/entity/pluisvinkje.png"));
                }

                @Override
                public Identifier getAnimationResource(VriendjeEntity vriendje) {
                    // The animation file is read straight from the entity, because this override
                    // receives the entity rather than the render state.
                    return Guhs.id("entity/" + vriendje.animBestand());
                }
            });
            shadowRadius = 0.15f;
        }

        @Override
        public void addRenderData(VriendjeEntity vriendje, @Nullable Void relatedObject, EntityRenderState state, float partialTick) {
            // These must be filled here, because the model and texture lookups above only see the
            // render state.
            state.addGeckolibData(V_MODEL, vriendje.model());
            state.addGeckolibData(V_TEX, vriendje.textuur());
            state.addGeckolibData(V_SCHAAL, vriendje.schaal());
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, vriendje.yRotO, vriendje.getYRot()));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<EntityRenderState> passInfo, float widthScale, float heightScale) {
            // Multiplies both axes by the synced scale, so 0.5 halves the model; a missing value
            // counts as 1.
            float schaal = passInfo.getOrDefaultGeckolibData(V_SCHAAL, 1f);
            super.scaleModelForRender(passInfo, widthScale * schaal, heightScale * schaal);
        }

        @Override
        protected AABB getBoundingBoxForCulling(VriendjeEntity vriendje) {
            return vriendje.cullDoos();
        }
    }
}
