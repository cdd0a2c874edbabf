/*
 * Registers client renderers for two zone-4 entities on the mod event bus and draws them. The
 * dobber uses a GeckoLib model with a fixed texture, an interpolated body yaw and a fourfold
 * scale. The kite has no model. Each frame, extractRenderState copies its colours, size, anchor
 * offset and time into a State, and submit builds the kite from that State alone: two stacked
 * quads, a sagging line to the anchor, a post and, near the camera, a tail with bows. The helpers
 * vlak, buis and strik emit quads, and each vertex goes through punt.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.dieren.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone4.dieren.GuhVlieger;
import nl.qualero.guhs.feature.vadsrijk.zone4.dieren.OuweDobber;
import nl.qualero.guhs.feature.vadsrijk.zone4.dieren.Z4DierenRegistry;

/// Client-side renderers voor de dieren van zone 4.
public final class Z4DierenClient {

    static final Identifier DOBBER_TEX = Guhs.id("textures/vadsrijk/zone4/dieren/ouwe_dobber.png");
    static final Identifier VLIEGER_KLEUR = Guhs.id("textures/vadsrijk/zone4/dieren/vlieger_kleur.png");
    static final Identifier VLIEGER_VAST = Guhs.id("textures/vadsrijk/zone4/dieren/vlieger_vast.png");
    /**
     * Plain vanilla white wool; buis and strik only sample the UV corner 0..0.1, and the colour
     * comes from the argb tint.
     */
    static final Identifier TOUW = Identifier.withDefaultNamespace("textures/block/white_wool.png");

    private Z4DierenClient() {}

    /**
     * Must be given the mod bus before renderer registration fires; the registry entries are only
     * resolved with get() once the event arrives.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Z4DierenRegistry.OUWE_DOBBER.get(), DobberRenderer::new);
            e.registerEntityRenderer(Z4DierenRegistry.VLIEGER.get(), VliegerRenderer::new);
        });
    }

    public static class DobberRenderer extends GeoEntityRenderer<OuweDobber, EntityRenderState> {
        public DobberRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("vadsrijk/zone4/dieren/ouwe_dobber")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return DOBBER_TEX;
                }
            });
            // Zero radius means no ground shadow is drawn for the dobber.
            shadowRadius = 0f;
        }

        @Override
        protected AABB getBoundingBoxForCulling(OuweDobber d) {
            // Culling uses the box the entity itself reports instead of the default one.
            return d.getBoundingBoxForCulling();
        }

        @Override
        public void addRenderData(OuweDobber d, @Nullable Void related, EntityRenderState state, float partialTick) {
            // Geïnterpoleerde lichaamsrotatie doorgeven aan GeckoLib.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW,
                    Mth.rotLerp(partialTick, d.yRotO, d.getYRot()));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<EntityRenderState> info, float widthScale, float heightScale) {
            // Multiplies whatever scale the caller passes, so 1 and 1 become 4 and 4.
            super.scaleModelForRender(info, widthScale * 4f, heightScale * 4f);
        }
    }

    /// De vlieger wordt met eigen geometrie getekend, geen model.
    // LOD: vanaf 64 blokken maar twee stukken touw en geen staart met strikken.
    public static class VliegerRenderer extends EntityRenderer<GuhVlieger, VliegerRenderer.State> {

        /**
         * Filled only in extractRenderState and read only in submit, so submit never touches the
         * entity.
         */
        public static class State extends EntityRenderState {
            int kleur;
            int kleur2;
            float grootte;
            /// Relatief aan de positie van de vlieger.
            Vec3 anker = Vec3.ZERO;
            /// Speltijd plus partial tick.
            float tijd;
            /// Afhankelijk van de positie, zodat vliegers niet gelijk bewegen.
            float fase;
        }

        public VliegerRenderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0f;
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        protected AABB getBoundingBoxForCulling(GuhVlieger v) {
            return v.getBoundingBoxForCulling();
        }

        @Override
        public void extractRenderState(GuhVlieger v, State state, float partial) {
            super.extractRenderState(v, state, partial);
            state.kleur = v.kleur();
            state.kleur2 = v.kleur2();
            state.grootte = v.grootte();
            // Anchor minus the interpolated position, so submit works with the kite at the origin;
            // e.g. kite (10,80,5), anchor (0,64,0) gives (-10,-16,-5).
            state.anker = v.anker().subtract(v.getPosition(partial));
            // The remainder keeps the value small enough that the float still holds the
            // partial-tick fraction.
            state.tijd = (v.level().getGameTime() % 240_000L) + partial;
            // E.g. x=10, z=20 gives 3.7+12.2=15.9; Java's % keeps the sign, so negative
            // coordinates give values down to -100.
            state.fase = (float) ((v.getX() * 0.37 + v.getZ() * 0.61) % 100.0);
        }

        @Override
        public void submit(State st, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            float g = st.grootte;
            float t = st.tijd + st.fase * 20f;
            // Squared distance below 4096, i.e. within 64 blocks, selects the detailed rope and
            // the tail.
            boolean dichtbij = st.distanceToCameraSq < 64f * 64f;

            // Horizontale richting van de vlieger naar het anker
            Vec3 n = new Vec3(st.anker.x, 0, st.anker.z);
            // With the anchor almost straight below (horizontal length under 0.01 blocks), +Z is
            // used so a zero vector is never normalized; r is n turned a quarter around Y.
            n = n.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : n.normalize();
            Vec3 r = new Vec3(n.z, 0, -n.x);

            // Kanteling van 28 graden, plus een rol uit twee sinussen over elkaar.
            double kantel = Math.toRadians(28);
            // Unit vector tilted 28 degrees away from the anchor: about 0.883 up minus 0.469 times
            // n.
            Vec3 op = new Vec3(0, Math.cos(kantel), 0).add(n.scale(-Math.sin(kantel)));
            // Roll in degrees, at most 12+3=15 either way; the next two lines rotate r and op by
            // it, keeping them perpendicular.
            double rol = Math.toRadians(Math.sin(t * 0.043) * 12 + Math.sin(t * 0.11) * 3);
            Vec3 r2 = r.scale(Math.cos(rol)).add(op.scale(Math.sin(rol)));
            Vec3 op2 = op.scale(Math.cos(rol)).subtract(r.scale(Math.sin(rol)));

            // Het wiegen. Schaalt mee met de grootte.
            double schaal = g / 3.0;
            // schaal is g/3, so grootte 3 gives sway amplitudes of 0.9 sideways, 0.5 up and 0.4
            // along the line.
            Vec3 wieg = r.scale(Math.sin(t * 0.031) * 0.9 * schaal)
                    .add(0, Math.sin(t * 0.05) * 0.5 * schaal, 0)
                    .add(n.scale(-Math.sin(t * 0.027) * 0.4 * schaal));
            // The quad is g wide and 1.25g tall, centred 0.125g up; its bottom edge midpoint lies
            // at wieg minus 0.5g, where the line and tail attach.
            Vec3 midden = wieg.add(op2.scale(0.125 * g));
            Vec3 hr = r2.scale(g / 2f);
            Vec3 ho = op2.scale(0.625 * g);
            Vec3 lb = midden.subtract(hr).add(ho);
            Vec3 rb = midden.add(hr).add(ho);
            Vec3 ro = midden.add(hr).subtract(ho);
            Vec3 lo = midden.subtract(hr).subtract(ho);

            // The lighting normal is the horizontal anchor direction, not the tilted face normal.
            Vec3 normaal = n.scale(1);
            int licht = st.lightCoords;

            // Forces full alpha onto the RGB value, e.g. 0x3366CC becomes 0xFF3366CC.
            int kleur = 0xFF000000 | st.kleur;
            // The tinted layer is drawn first; the white layer on the same corners uses the
            // z-offset type so it sits on top without fighting.
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(VLIEGER_KLEUR),
                    (last, vc) -> vlak(vc, last, lb, rb, ro, lo, normaal, kleur, licht));
            // Ongekleurde bovenlaag
            collector.submitCustomGeometry(pose, RenderTypes.entityCutoutZOffset(VLIEGER_VAST),
                    (last, vc) -> vlak(vc, last, lb, rb, ro, lo, normaal, 0xFFFFFFFF, licht));

            // Touw naar het anker, met een doorzakking in het midden
            Vec3 punt = wieg.subtract(op2.scale(0.5 * g));
            Vec3 anker = st.anker;
            // Ten segments near the camera, two beyond 64 blocks.
            int stukken = dichtbij ? 10 : 2;
            // Sag is 4% of the straight length, capped at 3, e.g. a 40-block line sags 1.6.
            double zak = Math.min(3, anker.subtract(punt).length() * 0.04);
            Vec3 vorige = punt;
            for (int i = 1; i <= stukken; i++) {
                double s = (double) i / stukken;
                // The parabola 4s(1-s) is zero at both ends and 1 at s=0.5, so the last point
                // lands exactly on the anchor.
                Vec3 q = punt.add(anker.subtract(punt).scale(s))
                        .add(0, -zak * 4 * s * (1 - s), 0);
                buis(pose, collector, vorige, q, 0.02, 0xFFF4EEDC, licht);
                vorige = q;
            }
            // Paaltje bij het anker
            buis(pose, collector, anker.add(0, -1, 0), anker.add(0, 0.12, 0), 0.06, 0xFF9A7454, licht);

            // Staart met strikken, alleen van dichtbij
            if (dichtbij) {
                int kleur2 = 0xFF000000 | st.kleur2;
                Vec3 p0 = punt;
                for (int i = 1; i <= 6; i++) {
                    // The wave grows with i and lags 0.8 radians per knot, so it travels down the
                    // tail.
                    double golf = Math.sin(t * 0.2 - i * 0.8) * 0.18 * i * schaal;
                    // Each knot is placed from punt, not from p0, so knots stay evenly spaced
                    // apart from the wave.
                    Vec3 p1 = punt.add(n.scale(-0.35 * i * schaal))
                            .add(0, -0.45 * i * schaal, 0)
                            .add(r.scale(golf));
                    buis(pose, collector, p0, p1, 0.015, 0xFFF4EEDC, licht);
                    // Bows use the unrolled r and op, so they do not roll with the kite.
                    strik(pose, collector, p1, r, op, 0.22 * schaal, kleur2, licht);
                    p0 = p1;
                }
            }

            // Called last so the base renderer still adds its own parts after the custom geometry.
            super.submit(st, pose, collector, camera);
        }

        /**
         * One quad with lb at UV (0,0) and ro at (1,1), so the full texture spans the kite.
         */
        private static void vlak(VertexConsumer vc, PoseStack.Pose pose,
                                 Vec3 lb, Vec3 rb, Vec3 ro, Vec3 lo, Vec3 n, int argb, int licht) {
            punt(vc, pose, lb, 0f, 0f, n, argb, licht);
            punt(vc, pose, lo, 0f, 1f, n, argb, licht);
            punt(vc, pose, ro, 1f, 1f, n, argb, licht);
            punt(vc, pose, rb, 1f, 0f, n, argb, licht);
        }

        /// Strikje: twee vlakken naar weerszijden van het midden.
        private static void strik(PoseStack pose, SubmitNodeCollector collector,
                                  Vec3 c, Vec3 r, Vec3 op, double h, int argb, int licht) {
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TOUW), (last, vc) -> {
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 a = r.scale(k * h * 1.6);
                    Vec3 b = op.scale(h * 0.8);
                    Vec3 n = r.cross(op);
                    punt(vc, last, c.add(b), 0f, 0f, n, argb, licht);
                    punt(vc, last, c.subtract(b), 0f, 0.1f, n, argb, licht);
                    punt(vc, last, c.add(a).subtract(b), 0.1f, 0.1f, n, argb, licht);
                    punt(vc, last, c.add(a).add(b), 0.1f, 0f, n, argb, licht);
                }
            });
        }

        /// Buis van a naar b met een vierkant profiel.
        private static void buis(PoseStack pose, SubmitNodeCollector collector,
                                 Vec3 a, Vec3 b, double rad, int argb, int licht) {
            Vec3 dir = b.subtract(a);
            // Segments shorter than 0.001 blocks are skipped so normalize never sees a zero
            // vector.
            if (dir.lengthSqr() < 1e-6) return;
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TOUW), (last, vc) -> {
                Vec3 n = dir.normalize();
                // For near-vertical lines, crossing with up would be tiny, so the X axis is used
                // instead.
                Vec3 side = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : n.cross(new Vec3(0, 1, 0)).normalize();
                Vec3 up = side.cross(n).normalize();
                // Square cross-section with side 2*rad, e.g. rad 0.02 gives a 0.04-block line.
                Vec3[] hoek = {
                        side.scale(rad).add(up.scale(rad)),
                        side.scale(-rad).add(up.scale(rad)),
                        side.scale(-rad).add(up.scale(-rad)),
                        side.scale(rad).add(up.scale(-rad)),
                };
                // Only the four side faces are drawn; the ends stay open.
                for (int i = 0; i < 4; i++) {
                    Vec3 h0 = hoek[i];
                    Vec3 h1 = hoek[(i + 1) % 4];
                    // The midpoint direction of two adjacent corners is the outward normal of that
                    // face.
                    Vec3 normaal = h0.add(h1).normalize();
                    punt(vc, last, a.add(h0), 0f, 0f, normaal, argb, licht);
                    punt(vc, last, b.add(h0), 0f, 0.1f, normaal, argb, licht);
                    punt(vc, last, b.add(h1), 0.1f, 0.1f, normaal, argb, licht);
                    punt(vc, last, a.add(h1), 0.1f, 0f, normaal, argb, licht);
                }
            });
        }

        private static void punt(VertexConsumer vc, PoseStack.Pose pose,
                                 Vec3 p, float u, float v, Vec3 n, int argb, int licht) {
            // Position and normal both go through the pose; no overlay is applied.
            vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(argb)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(licht)
                    .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
        }
    }
}
