/*
 * Sets up the client side of the spirit creatures. `init` fills the shared NPC maps in
 * `SittingGuhRenderers` for every ghost kind and hooks a listener onto the mod bus. That listener
 * then registers one `GeestRenderer` per `GeestWezens` value. Each frame `addRenderData` copies
 * the entity's `soort()` and `onzichtbaar()` into the render state through the two data tickets.
 * The model texture, the glow layer and the bone hiding then read the soort back from there,
 * falling back to 0 when it is missing.
 */
package nl.qualero.guhs.feature.einde2.geestwezens.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.geestwezens.E2GeestWezensFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestKinds;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezens;

/** Client-kant van de geestwezens: NPC-modellen en de GeckoLib-renderers. */
public final class E2GeestWezensClient {
    private E2GeestWezensClient() {}

    // Gedeeld met de GeckoLib-renderer
    static final DataTicket<Integer> SOORT = DataTicket.create("guhs_e2_geestmodellen_soort", Integer.class);
    /**
     * Carries the entity's `onzichtbaar()` flag into the render state next to the soort.
     */
    static final DataTicket<Boolean> WEG = DataTicket.create("guhs_e2_geestmodellen_weg", Boolean.class);

    /**
     * For each kind, the model file is named after the kind itself, but the animation file is
     * named after its base kind, so a variant reuses its base type's animations.
     */
    public static void init(final IEventBus modBus) {
        for (final GuhNpcEntity.Kind kind : GeestKinds.kinds()) {
            // Eigen model, animaties van het basistype
            SittingGuhRenderers.NPC_MODELEN.put(kind, Guhs.id("entity/guh_npc_" + kind.id()));
            SittingGuhRenderers.NPC_ANIMATIES.put(kind, Guhs.id("entity/guh_npc_" + GeestKinds.basis(kind).id()));
            if (GeestKinds.doorzichtig(kind)) SittingGuhRenderers.NPC_DOORZICHTIG.add(kind);
            if (GeestKinds.gloed(kind)) SittingGuhRenderers.NPC_GLOED.add(kind);

            // Per NPC een eigen set botten, gekozen uit zijn blokpositie
            final int sets = GeestKinds.mix(kind);
            if (sets > 0) {
                SittingGuhRenderers.NPC_ANIMATORS.put(kind, (npc, ticks) -> {
                    // The visible set depends only on the block position, so it stays stable while
                    // the NPC stays on one block. For example, x=2, z=1 and 3 sets give 79 mod 3 =
                    // 1. `floorMod` keeps negative coordinates in range, so x=-1, z=0 gives 2
                    // rather than -1.
                    final int eigen = Math.floorMod(npc.getBlockX() * 31 + npc.getBlockZ() * 17, sets);
                    // Alle andere sets verbergen
                    return bones -> {
                        // Every bone of every other set is hidden together with its children,
                        // which leaves only set `eigen` drawn.
                        for (int i = 0; i < sets; i++) {
                            if (i == eigen) continue;
                            for (final String naam : GeestKinds.mixBotten(kind, i))
                                bones.ifPresent(naam, s -> s.skipRender(true).skipChildrenRender(true));
                        }
                    };
                });
            }
        }
        // Renderers are only registered once the mod bus fires `RegisterRenderers`, so `init` must
        // be handed the mod bus before that event.
        modBus.addListener(E2GeestWezensClient::renderers);
    }

    private static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
        for (final GeestWezens w : GeestWezens.values())
            event.registerEntityRenderer(E2GeestWezensFeature.type(w), ctx -> new GeestRenderer(ctx, w));
    }

    /**
     * Builds the texture path from the name `GeestWezens.textuur` returns for the given soort.
     */
    static Identifier textuur(final GeestWezens w, final int soort) {
        return Guhs.id("textures/entity/" + w.textuur(soort) + ".png");
    }

    /** Renderer per geestwezen; de textuur volgt de soort. */
    public static class GeestRenderer extends GeoEntityRenderer<GeestWezen, LivingEntityRenderState> {
        /**
         * Selects the per-creature shadow, culling box, render type and bone rules below.
         */
        private final GeestWezens wezen;

        public GeestRenderer(final EntityRendererProvider.Context context, final GeestWezens wezen) {
            // The model and animation come from `wezen.id()`, while the texture is swapped per
            // entity by the soort stored in the render state.
            super(context, new DefaultedEntityGeoModel<GeestWezen>(Guhs.id(wezen.id())) {
                @Override
                public Identifier getTextureResource(final GeoRenderState renderState) {
                    return textuur(wezen, renderState.getOrDefaultGeckolibData(SOORT, 0));
                }
            });
            this.wezen = wezen;
            this.shadowRadius = switch (wezen) {
                case KOH -> 1.6F;
                case OUDE_REIGERGUH -> 1.4F;
                case HEI_BAI_GUH -> 0.5F;
                case SCHADUWGEEST -> 0.4F;
                case WAN_GUH -> 0.4F;
                case LANTAARNGEEST, LIBELKONIJNGUH -> 0.2F;
                case KENNISVOSJE, MISTREIGER -> 0.3F;
                default -> 0F;
            };

            // Gloeilaag uit de glowmask-textuur van de soort
            if (wezen.gloed) withRenderLayer(new AutoGlowingGeoLayer<GeestWezen, Void, LivingEntityRenderState>(this) {
                @Override
                @Nullable
                protected RenderType getRenderType(final LivingEntityRenderState renderState) {
                    // The glowmask sits next to the base texture under the same name plus
                    // `_glowmask.png` and is drawn with the eyes render type.
                    return GuhRenderTypes.eyes(Guhs.id("textures/entity/"
                            + wezen.textuur(renderState.getOrDefaultGeckolibData(SOORT, 0)) + "_glowmask.png"));
                }
            });
        }

        @Override
        public void addRenderData(final GeestWezen entity, @Nullable final Void orderedTransfer, final LivingEntityRenderState renderState,
                                  final float partialTick) {
            // This runs before the model's texture and bone callbacks read the data, so every
            // frame carries the current soort.
            renderState.addGeckolibData(SOORT, entity.soort());
            renderState.addGeckolibData(WEG, entity.onzichtbaar());
        }

        @Override
        public boolean shouldRender(final GeestWezen entity, final Frustum frustum, final double camX, final double camY,
                                    final double camZ) {
            // Invisible creatures are skipped before the frustum test is even reached.
            return !entity.onzichtbaar() && super.shouldRender(entity, frustum, camX, camY, camZ);
        }

        @Override
        @Nullable
        public RenderType getRenderType(final LivingEntityRenderState renderState, final Identifier texture) {
            // Translucent rendering applies only to see-through creatures that are not invisible;
            // otherwise the default GeckoLib render type is used.
            return wezen.doorzichtig && !renderState.isInvisible ? RenderTypes.entityTranslucent(texture)
                    : super.getRenderType(renderState, texture);
        }

        @Override
        protected AABB getBoundingBoxForCulling(final GeestWezen entity) {
            // Ruimer dan de hitbox, zodat grote modellen niet te vroeg worden weggeknipt
            final AABB box = entity.getBoundingBox();
            // Inflate grows each side, so GEESTREUS becomes 80 blocks wider and 60 taller than its
            // hitbox.
            return switch (wezen) {
                case GEESTREUS -> box.inflate(40, 30, 40);
                case KOH -> box.inflate(10, 2, 10);
                case OUDE_REIGERGUH -> box.inflate(4, 5, 4);
                case FANG -> box.inflate(9, 2, 9);
                case HEI_BAI_GUH -> box.inflate(2, 0.5, 2);
                case SCHADUWGEEST -> box.inflate(1, 0.2, 1);
                case GEEST_KOI -> box.inflate(4.5, 1.5, 4.5);
                default -> box.inflate(0.5);
            };
        }

        @Override
        public void adjustModelBonesForRender(final RenderPassInfo<LivingEntityRenderState> renderPassInfo, final BoneSnapshots bones) {
            // Het hoofd volgt de kijkrichting, behalve bij deze drie
            if (wezen != GeestWezens.GEEST_KOI && wezen != GeestWezens.GEESTREUS && wezen != GeestWezens.OUDE_REIGERGUH)
                DefaultAnimations.hardcodedHeadRotation(renderPassInfo, bones, "head");

            // Alleen de vorm van de soort tonen
            if (wezen == GeestWezens.GEESTREUS) {
                // A missing or non-Integer soort counts as form 0. Forms `vorm_0` to `vorm_3`
                // exist here, and a soort of 4 or higher would hide all four.
                final int vorm = renderPassInfo.getGeckolibData(SOORT) instanceof final Integer v ? v : 0;
                for (int i = 0; i < 4; i++) {
                    if (i == vorm) continue;
                    bones.ifPresent("vorm_" + i, b -> b.skipRender(true).skipChildrenRender(true));
                }
            }

            // Soort 1 verbergt het kleine model, anders het grote
            if (wezen == GeestWezens.HEI_BAI_GUH) {
                // Only soort 1 hides the `klein` bones; any other or missing soort hides `groot`.
                final boolean boos = renderPassInfo.getGeckolibData(SOORT) instanceof final Integer s && s == 1;
                bones.ifPresent(boos ? "klein" : "groot", b -> b.skipRender(true).skipChildrenRender(true));
            }
        }
    }
}
