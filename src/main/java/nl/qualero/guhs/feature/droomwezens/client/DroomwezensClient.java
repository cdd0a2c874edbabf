/*
 * Sets up client rendering for the dream creatures. init fills the shared per-kind tables in
 * SittingGuhRenderers (models, animations, glow and a procedural animator) and then adds a mod-bus
 * listener that registers the star fish and pillow projectile renderers. VisRenderer's model
 * copies each fish's colour id into the render state under VIS_KLEUR. The texture lookup and the
 * glow layer then read it back from that same state to pick a per-colour texture and glowmask.
 */
package nl.qualero.guhs.feature.droomwezens.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.feature.droomwezens.DroomwezensFeature;
import nl.qualero.guhs.feature.droomwezens.SterrenvisjeEntity;

/** De droomwezens-renderers: de dromen-gucjes en de sterrenvisjes. */
public final class DroomwezensClient {

    private DroomwezensClient() {
    }

    public static void init(IEventBus modBus) {
        // De dromen-gucjes krijgen elk hun eigen model
        for (GuhNpcEntity.Kind k : DroomNpc.KINDS) {
            // The model path is built from the kind's id, so a model file named guh_npc_ plus that
            // id must exist for every kind in DroomNpc.KINDS.
            SittingGuhRenderers.NPC_MODELEN.put(k, Guhs.id("entity/guh_npc_" + k.id()));
        }
        // Eigen animaties voor de wekkerguh en de kussengevecht-guh
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.WEKKERGUH,
                Guhs.id("entity/guh_npc_wekkerguh"));
        SittingGuhRenderers.NPC_ANIMATIES.put(GuhNpcEntity.Kind.KUSSENGEVECHT_GUH,
                Guhs.id("entity/guh_npc_kussengevecht_guh"));
        SittingGuhRenderers.NPC_GLOED.add(GuhNpcEntity.Kind.ZANDGUH);
        // De zandzak van de zandguh zwaait zachtjes heen en weer
        SittingGuhRenderers.NPC_ANIMATORS.put(GuhNpcEntity.Kind.ZANDGUH, (npc, tick) -> {
            // The entity id shifts the phase by 23 per id, so nearby sand guhs swing out of step.
            // For example, id 1 at tick 0 gives sin(1.84) * 0.12 ≈ 0.116. One full swing takes
            // about 2π / 0.08 ≈ 79 ticks.
            float zwaai = Mth.sin((tick + npc.getId() * 23) * 0.08F) * 0.12F;
            // The angle is computed once per animator call, outside the returned lambda, which
            // only applies it to the zand_zak bone.
            return bones -> bones.ifPresent("zand_zak", b -> b.setRotZ(zwaai));
        });

        // The renderers are registered only when RegisterRenderers fires, so init must run before
        // the mod bus posts that event.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(DroomwezensFeature.STERRENVISJE.get(), VisRenderer::new);
            // Het kussenprojectiel wordt als plat item getekend
            event.registerEntityRenderer(DroomwezensFeature.KUSSEN_PROJECTIEL.get(), ThrownItemRenderer::new);
        });
    }

    /** De renderdata-sleutel voor de kleur van een visje, waarmee het zijn eigen textuur krijgt. */
    static final DataTicket<String> VIS_KLEUR = DataTicket.create("guhs_droom_sterrenvisje_kleur", String.class);

    /** De sterrenvisjes via GeckoLib, met een textuur per kleur. */
    public static class VisRenderer extends GeoEntityRenderer<SterrenvisjeEntity, LivingEntityRenderState> {

        public VisRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("sterrenvisje")) {
                @Override
                public void addAdditionalStateData(SterrenvisjeEntity vis, @Nullable Object relatedObject, GeoRenderState renderState) {
                    // This runs while the render state is filled, so the colour is stored before
                    // either the texture lookup or the glow layer reads it.
                    renderState.addGeckolibData(VIS_KLEUR, vis.kleur().id());
                }

                @Override
                public Identifier getTextureResource(GeoRenderState renderState) {
                    String kleur = renderState.getGeckolibData(VIS_KLEUR);
                    // With no stored colour, the texture falls back to the geel variant.
                    return Guhs.id("textures/entity/sterrenvisje_" + (kleur == null ? "geel" : kleur) + ".png");
                }
            });
            shadowRadius = 0.15F;
            // Gloeilaag met een glowmask per kleur
            withRenderLayer(new AutoGlowingGeoLayer<SterrenvisjeEntity, Void, LivingEntityRenderState>(this) {
                @Override
                protected @Nullable RenderType getRenderType(LivingEntityRenderState renderState) {
                    // This uses the same key and the same geel fallback as the texture lookup, so
                    // the glowmask always matches the texture chosen for that fish.
                    String kleur = renderState.getGeckolibData(VIS_KLEUR);
                    return GuhRenderTypes.eyes(Guhs.id(
                            "textures/entity/sterrenvisje_" + (kleur == null ? "geel" : kleur) + "_glowmask.png"));
                }
            });
        }
    }
}
