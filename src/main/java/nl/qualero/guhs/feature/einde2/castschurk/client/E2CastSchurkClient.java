package nl.qualero.guhs.feature.einde2.castschurk.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastSchurk;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.castschurk.VosguhEntity;
import nl.qualero.guhs.feature.einde2.castschurk.Wezens;

/** De client-kant van de cast-schurk: npc-modellen en de renderers van de wezens. */
public final class E2CastSchurkClient {

    /** Render-data: de soort van het wezen en of de vosguh draagt. */
    static final DataTicket<Integer> SOORT = DataTicket.create("guhs_e2_cast_schurk_soort", Integer.class);
    /**
     * Only a VosguhEntity can set this to true; every other creature gets false.
     */
    static final DataTicket<Boolean> DRAAGT = DataTicket.create("guhs_e2_cast_schurk_draagt", Boolean.class);

    public static void init(IEventBus modBus) {
        // Elke cast-schurk-npc krijgt z'n eigen model en de animaties van z'n basis.
        for (GuhNpcEntity.Kind kind : CastSchurk.kinds()) {
            // The model comes from the kind itself, but the animations come from its basis kind.
            SittingGuhRenderers.NPC_MODELEN.put(kind, Guhs.id("entity/guh_npc_" + kind.id()));
            SittingGuhRenderers.NPC_ANIMATIES.put(kind, Guhs.id("entity/guh_npc_" + CastSchurk.basis(kind).id()));
            int sets = CastSchurk.mix(kind);
            // Kinds with zero sets get no animator, which also keeps zero out of the floorMod
            // below.
            if (sets > 0) SittingGuhRenderers.NPC_ANIMATORS.put(kind, (npc, tick) -> {
                // Een mix-npc toont één botten-set, gekozen op z'n positie; de andere sets gaan uit.
                int eigen = Math.floorMod(npc.getBlockX() * 31 + npc.getBlockZ() * 17, sets);
                return bones -> {
                    for (int i = 0; i < sets; i++) {
                        if (i == eigen) continue;
                        for (String naam : CastSchurk.mixBotten(kind, i)) {
                            // Children are hidden too, so a whole set disappears and not just its
                            // root bone.
                            bones.ifPresent(naam, b -> b.skipRender(true).skipChildrenRender(true));
                        }
                    }
                };
            });
        }

        modBus.addListener(E2CastSchurkClient::renderers);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Wezens wezen : Wezens.values()) {
            event.registerEntityRenderer(E2CastSchurkFeature.type(wezen), context -> new WezenRenderer(context, wezen));
        }
    }

    /** GeckoLib-renderer voor een wezen. */
    public static class WezenRenderer extends GeoEntityRenderer<CastWezen, LivingEntityRenderState> {

        private final Wezens wezen;
        /** Minimaal bloklicht rond de kop van de leeuwschildpadguh. */
        static final int SCHILDPAD_GLOED = 7;

        public WezenRenderer(EntityRendererProvider.Context context, Wezens wezen) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id(wezen.id())) {
                /** De textuur hangt af van de soort. */
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Without render data the soort is 0, which gives the texture named after the
                    // plain id.
                    return Guhs.id("textures/entity/" + wezen.textuur(state.getOrDefaultGeckolibData(SOORT, 0)) + ".png");
                }
            });
            this.wezen = wezen;
            // De leeuwschildpadguh werpt geen schaduw; de rest een schaduw naar breedte, hoogstens 1.6.
            this.shadowRadius = wezen == Wezens.LEEUWSCHILDPAD_GUH ? 0f : Math.min(1.6f, wezen.breed * 0.5f);
        }

        @Override
        public void addRenderData(CastWezen dier,
                @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            state.addGeckolibData(SOORT, dier.soort());
            // The pattern match makes this false for every creature that is not a vosguh.
            state.addGeckolibData(DRAAGT, dier instanceof VosguhEntity vos && vos.draagt());
        }

        /** Grote wezens steken buiten hun hitbox uit; een ruimere box voorkomt dat ze te vroeg wegvallen. */
        @Override
        protected AABB getBoundingBoxForCulling(CastWezen dier) {
            AABB box = dier.getBoundingBox();
            return switch (wezen) {
                // The box grows 11 blocks sideways, then stretches 6 more blocks upward only.
                case DRAAKGUH -> box.inflate(11, 0, 11).expandTowards(0, 6, 0);
                // This grows with the entity's scale: at scale 1 the box reaches 26 blocks out on
                // every side.
                case LEEUWSCHILDPAD_GUH -> box.inflate(26 * dier.getScale());
                case LUCHTBIZON_GUH, WAN_SHI_GUH -> box.inflate(1.5);
                default -> box.inflate(0.5);
            };
        }

        // De leeuwschildpadguh neemt z'n licht rond de kop in plaats van bij de voeten.
        @Override
        protected int getBlockLightLevel(CastWezen dier, net.minecraft.core.BlockPos pos) {
            return wezen != Wezens.LEEUWSCHILDPAD_GUH
                    ? super.getBlockLightLevel(dier, pos)
                    : rondKop(dier, pos, LightLayer.BLOCK);
        }

        @Override
        protected int getSkyLightLevel(CastWezen dier, net.minecraft.core.BlockPos pos) {
            return wezen != Wezens.LEEUWSCHILDPAD_GUH
                    ? super.getSkyLightLevel(dier, pos)
                    : rondKop(dier, pos, LightLayer.SKY);
        }

        /**
         * Het helderste licht van de positie en enkele punten boven en voor het lijf, geschaald naar de grootte;
         * bloklicht is minstens [SCHILDPAD_GLOED].
         */
        private static int rondKop(CastWezen dier, net.minecraft.core.BlockPos pos, LightLayer laag) {
            Direction voor = Direction.fromYRot(dier.getYRot());
            // The step is never below one block: scale 0.1 rounds 0.4 down to 0, which becomes 1,
            // while scale 1 gives 4.
            int stap = Math.max(1, Math.round(4f * dier.getScale()));
            int licht = dier.level().getBrightness(laag, pos);
            for (net.minecraft.core.BlockPos p : new net.minecraft.core.BlockPos[] {
                    pos.above(stap),
                    pos.above(2 * stap),
                    pos.relative(voor, stap).above(stap),
                    pos.relative(voor, 2).above(1) }) {
                licht = Math.max(licht, dier.level().getBrightness(laag, p));
            }
            // The floor applies only to block light, so the head never renders darker than 7
            // there; sky light is passed through unchanged.
            return laag == LightLayer.BLOCK ? Math.max(licht, SCHILDPAD_GLOED) : licht;
        }

        /** De kop volgt de blik, behalve bij de leeuwschildpadguh en de vissen; de vosguh toont z'n rol alleen als hij draagt. */
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            if (wezen != Wezens.LEEUWSCHILDPAD_GUH && wezen != Wezens.MAANVIS && wezen != Wezens.OCEAANVIS)
                DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
            // Boolean.TRUE.equals treats missing render data as not carrying, so the roll stays
            // hidden.
            if (wezen == Wezens.VOSGUH && !Boolean.TRUE.equals(info.getGeckolibData(DRAAGT)))
                bones.ifPresent("vosguh_rol", b -> b.skipRender(true).skipChildrenRender(true));
        }
    }

    private E2CastSchurkClient() {}
}
