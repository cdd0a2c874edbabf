/*
 * Registers the client renderers for every Sponsguh creature and for the Knabbelburgermobiel, and
 * decides per frame how each one looks. Each creature renderer is built for one Cast and keeps it,
 * so texture choice, shadow, render type, culling box and glow layer all depend on that cast. The
 * variant index and the look bitmask are copied from the entity into the render state in
 * addRenderData. The texture lookup and the bone adjustment then read them back from that state,
 * because they do not see the entity itself.
 */
package nl.qualero.guhs.feature.einde2.sponsguh.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.KnabbelburgermobielEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;

/**
 * Client-side: Geckolib-renderers voor de Sponsguhs en de Knabbelburgermobiel.
 */
public final class E2SponsguhClient {

    /** Render-data: soort (index) en look-bitmask. */
    static final DataTicket<Integer> SOORT = DataTicket.create("guhs_e2_sponsguh_soort", Integer.class);

    /**
     * Bitmask of looks that are on: bit i stands for the look at index i in Cast.LOOKS, and
     * adjustModelBonesForRender reads it.
     */
    static final DataTicket<Integer> LOOKS = DataTicket.create("guhs_e2_sponsguh_looks", Integer.class);

    /** Tint voor de 'droog'-look: wordt met de render-kleur ge-AND. */
    static final int DROOG_KLEUR = 0xFFB4A088;

    /** Breedte- en diepteschaal van de 'droog'-look. */
    static final float DROOG_MAAT = 0.85F;

    /**
     * Must be given the mod event bus, because that is where the RegisterRenderers event arrives
     * that calls renderers.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(E2SponsguhClient::renderers);
    }

    /**
     * Registers one WezenRenderer per Cast value, and the lambda captures that cast for every
     * renderer the factory builds.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Cast cast : Cast.values()) {
            event.registerEntityRenderer(E2SponsguhFeature.type(cast), ctx -> new WezenRenderer(ctx, cast));
        }

        event.registerEntityRenderer(E2SponsguhFeature.KNABBELBURGERMOBIEL.get(), MobielRenderer::new);
    }

    public static class WezenRenderer extends GeoEntityRenderer<SponsguhWezen, LivingEntityRenderState> {
        private final Cast cast;

        public WezenRenderer(EntityRendererProvider.Context ctx, Cast cast) {
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id(cast.model())) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    if (cast.soorten > 0) {
                        // floorMod keeps the index in 0..soorten-1 even for out-of-range or
                        // negative values, and missing data counts as 0. For example soort 5 with
                        // 3 variants picks texture _2, and soort -1 also picks _2.
                        int soort = Math.floorMod(state.getOrDefaultGeckolibData(SOORT, 0), cast.soorten);

                        return Guhs.id("textures/entity/" + cast.id() + "_" + soort + ".png");
                    }

                    // Casts without variants use the fixed octoliam texture or the model's default
                    // texture path.
                    return cast == Cast.OCTOLIAM
                            ? Guhs.id("textures/entity/octoliam.png")
                            : super.getTextureResource(state);
                }
            });
            this.cast = cast;
            // The shadow is half the cast's width, capped at 1.6: breed 2.0 gives 1.0 and breed
            // 4.0 gives 1.6. The Spookkapitein casts no shadow.
            this.shadowRadius = cast == Cast.SPOOKKAPITEIN ? 0f : Math.min(1.6f, cast.breed * 0.5f);

            if (cast == Cast.LOOPGRAAFMONSTER) {
                withRenderLayer(new AutoGlowingGeoLayer(this));
            }
        }

        @Override
        public void addRenderData(SponsguhWezen guh, @Nullable Void relatedObject, LivingEntityRenderState state, float partialTick) {
            // Runs before rendering each frame, so the texture and bone steps see the entity's
            // current variant and looks.
            state.addGeckolibData(SOORT, guh.soort());
            state.addGeckolibData(LOOKS, guh.looks());
        }

        /** Met de 'droog'-look wordt de render-kleur met {@link #DROOG_KLEUR} getint. */
        @Override
        public int getRenderColor(SponsguhWezen guh, @Nullable Void relatedObject, float partialTick) {
            int kleur = super.getRenderColor(guh, relatedObject, partialTick);
            if (guh.heeftLook("droog")) {
                // ANDing can only lower each channel: full white 0xFFFFFFFF becomes exactly
                // 0xFFB4A088, and alpha stays 0xFF.
                return kleur & DROOG_KLEUR;
            }

            return kleur;
        }

        @Override
        protected AABB getBoundingBoxForCulling(SponsguhWezen guh) {
            // Grows the culling box by 5 blocks for David Hasselguh and by 1 block for the others,
            // so parts sticking out of the hitbox are not culled too soon.
            return guh.getBoundingBox().inflate(cast == Cast.DAVID_HASSELGUH ? 5 : 1);
        }

        /** Meneer Krabguh, Sandy Guh en de Spookkapitein renderen translucent, tenzij onzichtbaar. */
        @Override
        @Nullable
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            if ((cast == Cast.MENEER_KRABGUH
                    || cast == Cast.SANDY_GUH
                    || cast == Cast.SPOOKKAPITEIN)
                    && !state.isInvisible) {
                // An invisible entity falls through to the default render type instead.
                return RenderTypes.entityTranslucent(texture);
            }

            return super.getRenderType(state, texture);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
            if (cast.kijkt) {
                // Only casts with kijkt turn their "head" bone toward where the entity looks.
                DefaultAnimations.hardcodedHeadRotation(renderPassInfo, snapshots, "head");
            }

            List<String> looks = cast.looks();
            if (looks.isEmpty()) {
                return;
            }
            // With no looks data the mask is 0, so every look bone of the cast is hidden.
            int mask = renderPassInfo.getGeckolibData(LOOKS) == null ? 0 : renderPassInfo.getGeckolibData(LOOKS);
            for (String naam : looks) {
                // The bit position comes from the shared Cast.LOOKS list, not from this cast's own
                // list, so it matches the mask the entity builds.
                boolean aan = (mask & (1 << Cast.LOOKS.indexOf(naam))) != 0;
                if (!aan) {
                    // A look that is off hides its bone "look_<naam>" and all its children;
                    // ifPresent does nothing if the model lacks that bone.
                    snapshots.ifPresent(
                            "look_" + naam,
                            s -> s.skipRender(true).skipChildrenRender(true)
                    );
                    continue;
                }

                if (naam.equals("kroon_vast")) {
                    // With "kroon_vast" on, both arm bones are hidden as well.
                    snapshots.ifPresent("arm_left",  s -> s.skipRender(true).skipChildrenRender(true));
                    snapshots.ifPresent("arm_right", s -> s.skipRender(true).skipChildrenRender(true));
                } else if (naam.equals("droog")) {
                    // ingekrompen: smaller en iets lager
                    snapshots.ifPresent("root", s -> s.setScale(DROOG_MAAT, 0.799f, DROOG_MAAT));
                }
            }
        }
    }

    /**
     * Renders the Knabbelburgermobiel with one fixed model and a fixed shadow radius of 1.1.
     */
    public static class MobielRenderer extends GeoEntityRenderer<KnabbelburgermobielEntity, EntityRenderState> {
        public MobielRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(Guhs.id("knabbelburgermobiel")));
            this.shadowRadius = 1.1f;
        }

        @Override
        public void addRenderData(KnabbelburgermobielEntity mobiel, @Nullable Void relatedObject, EntityRenderState state, float partialTick) {
            // Interpolates body yaw between last tick and this tick by partialTick, taking the
            // shorter way round. From 170 to -170 at 0.5 this gives 180, not 0.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, mobiel.yRotO, mobiel.getYRot()));
        }

        @Override
        protected AABB getBoundingBoxForCulling(KnabbelburgermobielEntity mobiel) {
            // The culling box is 0.6 wider on each side in X and Z and reaches 1.4 higher, so the
            // visible parts above and around the hitbox stay drawn.
            return mobiel.getBoundingBox().inflate(0.6, 0.0, 0.6).expandTowards(0.0, 1.4, 0.0);
        }
    }

    private E2SponsguhClient() {
    }
}
