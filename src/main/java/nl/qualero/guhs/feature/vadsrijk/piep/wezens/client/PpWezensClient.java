/*
 * Client-side setup for the piepi creatures. init adds two mod-bus listeners, one for entity
 * renderers and one for particle providers. It also fills the unicorn's anchor and glow maps, and
 * hooks per-tick callbacks that spawn flower-trail and sparkle particles. Renderer copies each
 * creature's species, texture, scale and yaw into the render state in addRenderData. The later
 * steps read those values back: model and texture lookup, the glow layer, rotation, scaling and
 * bone hiding. Bel draws the soap bubble, growing it from a dot and turning it toward the camera.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wezens.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpDier;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpSoort;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpWezens;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpZeepbel;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.UiterlijkLaag;

/** De client-kant: dierrenders, de eenhoorn-aanvullingen en het bloemetjes-spoor. */
public final class PpWezensClient {
    /**
     * The class is only a holder for static members, so it is never instantiated.
     */
    private PpWezensClient() {}

    /* De DataTickets: soort, textuur, schaal en draaiing van het dier in de renderstaat. */
    private static final DataTicket<String> SOORT = DataTicket.create("guhs_pp_soort", String.class);
    private static final DataTicket<String> TEX = DataTicket.create("guhs_pp_tex", String.class);
    private static final DataTicket<Float> SCHAAL = DataTicket.create("guhs_pp_schaal", Float.class);
    private static final DataTicket<Float> YAW = DataTicket.create("guhs_pp_yaw", Float.class);
    /**
     * View distances in blocks; shouldRender squares them before comparing, so ZICHT gives 3136.
     */
    public static final double ZICHT = 56.0;
    public static final double ZICHT_VER = 88.0;
    public static final double ZICHT_KLEIN = 48.0;

    /**
     * The two listeners only receive the registration events if init runs on the mod bus before
     * those events fire.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(PpWezensClient::renderers);
        modBus.addListener(PpWezensClient::particles);
        // de ankers van de eenhoorn, vanuit dit thema.
        Map<UiterlijkLaag.Plek, UiterlijkLaag.Anker> m = new EnumMap<>(UiterlijkLaag.Plek.class);
        // Each anchor names a model bone followed by four numbers for UiterlijkLaag.Anker; KOP and
        // NEK both hang on the "hoofd" bone, RUG on "zadel".
        m.put(UiterlijkLaag.Plek.KOP, new UiterlijkLaag.Anker("hoofd", 0f, 10.6f, -4.6f, 1.0f));
        m.put(UiterlijkLaag.Plek.NEK, new UiterlijkLaag.Anker("hoofd", 0f, 0.4f, 0f, 1.1f));
        m.put(UiterlijkLaag.Plek.RUG, new UiterlijkLaag.Anker("zadel", 0f, 1.3f, 0f, 1.0f));
        // Keyed by PLUISEENHOORN in the shared ANKERS map, so these anchors apply only to that
        // mount kind.
        UiterlijkLaag.ANKERS.put(nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PLUISEENHOORN, m);
        // de gloed van de eenhoorn, vanuit dit thema.
        nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient.GLOED.put(
                nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PLUISEENHOORN,
                nl.qualero.guhs.Guhs.id("textures/entity/vr_eco_pluiseenhoorn_glowmask.png"));
        // het bloemetjes-spoor van de eenhoorn, vanuit dit thema.
        var oudEco = RijdierEntity.CLIENT_TIK;
        // Runs for each mount on every client tick, but only on the ground, every fourth tick, and
        // never for voorbeeld or silhouet instances; spoor still drops it when the mount stands
        // still.
        oudEco.add(r -> {
            if (r.soort() == nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort.PLUISEENHOORN
                    && !r.voorbeeld && !r.silhouet && r.onGround() && r.tickCount % 4 == 0)
                spoor(r.level(), r.position(), r.getX() - r.xo, r.getZ() - r.zo, 0.5);
        });
        // het bloemetjes-spoor volgt elk dier dat een spoor heeft.
        PpDier.CLIENT_TIK.add(d -> {
            // Because of the else-if, a glimfeetje only rolls its 1-in-16 glow when the flower
            // branch fails. The gold and rainbow sparkle check below is independent of both
            // branches.
            if (d.soort().bloemen() && d.tickCount % 7 == 0)
                spoor(d.level(), d.position(), d.getX() - d.xo, d.getZ() - d.zo, 0.35);
            else if (d.soort() == PpSoort.GLIMFEETJE && d.getRandom().nextInt(16) == 0)
                // het glimfeetje spat af en toe licht.
                d.level().addParticle(net.minecraft.core.particles.ParticleTypes.GLOW,
                        d.getRandomX(0.4), d.getY() + 0.5, d.getRandomZ(0.4), 0, 0.01, 0);
            // het gouden muisje en de regenboogblub sprankelen af en toe.
            if ((d.soort() == PpSoort.GOUDEN_MUISJE || d.soort() == PpSoort.REGENBOOG_BLUB)
                    && d.getRandom().nextInt(14) == 0)
                d.level().addParticle(net.minecraft.core.particles.ParticleTypes.WAX_ON,
                        d.getRandomX(0.7), d.getY() + 0.3, d.getRandomZ(0.7), 0, 1, 0);
        });
    }

    /** De renderers van de dieren inregistreren. */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each type gets a shadow radius and the fee flag; only GLIMFEETJE sets fee, which gives
        // it the far view distance.
        e.registerEntityRenderer(PpWezens.BEWONER.get(), c -> new Renderer(c, 0.18f, false));
        e.registerEntityRenderer(PpWezens.PLUISEENHOORNTJE.get(), c -> new Renderer(c, 0.4f, false));
        e.registerEntityRenderer(PpWezens.BELLENDRAAKJE.get(), c -> new Renderer(c, 0.4f, false));
        e.registerEntityRenderer(PpWezens.GLIMFEETJE.get(), c -> new Renderer(c, 0f, true));
        e.registerEntityRenderer(PpWezens.PLONSJE.get(), c -> new Renderer(c, 0f, false));
        // de zeepbel; de renderer schaalt 'm vanuit een stipje op.
        e.registerEntityRenderer(PpWezens.ZEEPBEL.get(), Bel::new);
    }

    /**
     * Each spawned BLOEMETJE picks a random sprite from its set using the provider's random
     * source.
     */
    private static void particles(RegisterParticleProvidersEvent e) {
        e.registerSpriteSet(PpWezens.BLOEMETJE.get(),
                sprites -> (type, world, x, y, z, vx, vy, vz, rnd) -> new Bloemetje(world, x, y, z, sprites.get(rnd)));
    }

    /** Legt een bloemetje op een willekeurige plek rond p, als het dier beweegt. */
    private static void spoor(Level l, Vec3 p, double dx, double dz, double breed) {
        // Compares squared horizontal movement per tick: dx=0.03, dz=0.02 gives 0.0013 and leaves
        // a flower, while a creature shuffling less than about 0.035 blocks does not.
        if (dx * dx + dz * dz < 0.0012) return; // alleen een spoor als 't dier beweegt
        RandomSource r = l.getRandom();
        // (nextDouble()-0.5)*2*breed spreads flowers evenly within ±breed, so ±0.5 blocks for the
        // unicorn; the 0.02 lift keeps them just above the ground surface.
        l.addParticle(PpWezens.BLOEMETJE.get(),
                p.x + (r.nextDouble() - 0.5) * 2 * breed, p.y + 0.02, p.z + (r.nextDouble() - 0.5) * 2 * breed,
                0, 0, 0);
    }

    /**
     * Never returns null: a missing ticket falls back to the id "muisje", and an id that van
     * cannot resolve falls back to MUISJE.
     */
    private static PpSoort soort(GeoRenderState state) {
        PpSoort s = PpSoort.van(state.getOrDefaultGeckolibData(SOORT, "muisje"));
        return s == null ? PpSoort.MUISJE : s;
    }

    /** Een bloemetje op de grond: groeit open, staat even, krimpt weer weg. */
    static final class Bloemetje extends SingleQuadParticle {
        /**
         * vol is the full size this flower opens to; grond is its spawn height, kept as the ground
         * level.
         */
        private final float vol;
        private final double grond;

        Bloemetje(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
            super(level, x, y, z, sprite);
            // Lives between 90 and 139 ticks.
            this.lifetime = 90 + random.nextInt(50);
            this.vol = 0.14f + random.nextFloat() * 0.07f;
            this.grond = y;
            // Starts at size zero so the first ticks show it opening.
            this.quadSize = 0f;
            this.xd = this.yd = this.zd = 0;
            this.gravity = 0f;
            this.hasPhysics = false;
        }

        // een bloemetje is opaak.
        @Override public Layer getLayer() { return Layer.OPAQUE; }

        @Override
        public void tick() {
            // super.tick ages the particle; the size is recomputed afterwards from the new age.
            super.tick();
            // in ramps 0→1 over the first 8 ticks and uit falls 1→0 over the last 14. With
            // lifetime 100, age 4 gives f = 0.5×1.15 = 0.575, and age 93 gives f = 0.5.
            float in = Math.min(1f, age / 8f), uit = Math.min(1f, (lifetime - age) / 14f);
            float f = in * (in < 1f ? 1.15f : 1f) * Math.max(0f, uit); // iets groter tijdens het opengaan
            quadSize = vol * f;
            // Raises the centre by almost one quadSize above grond, so the flower keeps resting on
            // the ground as it grows.
            setPos(x, grond + quadSize * 0.98, z); // blijft op z'n plek, hoogte volgt de grootte
        }
    }

    /**
     * Renderer voor de piepi-dieren: elk dier draagt z'n eigen geo, textuur en animatie, met een gloeilaag
     * voor soorten die gloeien. Schaal en draaiing komen via DataTickets uit de renderstaat.
     */
    static class Renderer extends GeoEntityRenderer<PpDier, EntityRenderState> {
        /**
         * Set only for feeën; it widens the view distance in shouldRender.
         */
        private final boolean fee;

        Renderer(EntityRendererProvider.Context ctx, float schaduw, boolean fee) {
            // The base id is only a default, because the three overrides pick model, texture and
            // animation per species. The texture comes from the TEX ticket written in
            // addRenderData.
            super(ctx, new DefaultedEntityGeoModel<PpDier>(Guhs.id("pieppiepmuisje")) {
                @Override public Identifier getModelResource(GeoRenderState state) {
                    return Guhs.id("entity/" + PpWezensClient.soort(state).look.model()); } // het dier z'n eigen geo
                @Override public Identifier getTextureResource(GeoRenderState state) {
                    return Guhs.id(state.getOrDefaultGeckolibData(TEX, "textures/entity/pieppiepmuisje.png")); }
                @Override public Identifier getAnimationResource(PpDier d) {
                    return Guhs.id("entity/" + d.soort().look.anim()); } // het dier z'n eigen animatie
            });
            this.fee = fee;
            this.shadowRadius = schaduw;
            // Returns no render type for non-glowing species or an empty texture. Otherwise it
            // strips the last four characters, the ".png", and appends "_glowmask.png", e.g.
            // ".../x.png" becomes ".../x_glowmask.png".
            withRenderLayer(new AutoGlowingGeoLayer<PpDier, Void, EntityRenderState>(this) {
                @Override @Nullable protected RenderType getRenderType(EntityRenderState state) {
                    if (!PpWezensClient.soort(state).gloeit()) return null;
                    String t = state.getOrDefaultGeckolibData(TEX, "");
                    return t.isEmpty() ? null
                            : GuhRenderTypes.eyes(Guhs.id(t.substring(0, t.length() - 4) + "_glowmask.png"));
                }
            });
        }

        /** Verder zien voor plonsjes en feeën; kleine dieren minder ver. */
        @Override
        public boolean shouldRender(PpDier d, net.minecraft.client.renderer.culling.Frustum frustum,
                                    double cx, double cy, double cz) {
            // Plonsjes and feeën see 88 blocks; others 0.6 high or less see 48; the rest see 56.
            double zicht = d.soort() == PpSoort.PLONSJE || fee ? ZICHT_VER
                    : d.getBbHeight() <= 0.6f ? ZICHT_KLEIN : ZICHT;
            // Squared distances are compared, e.g. 48×48 = 2304 for small creatures.
            return d.distanceToSqr(cx, cy, cz) < zicht * zicht
                    && !"onder".equals(d.anim()) // onder de grond = niet tekenen
                    && super.shouldRender(d, frustum, cx, cy, cz);
        }

        /**
         * Fills the tickets that the later render steps read, once per frame, with pt as the
         * partial tick.
         */
        @Override
        public void addRenderData(PpDier d, @Nullable Void related, EntityRenderState state, float pt) {
            state.addGeckolibData(SOORT, d.soort().id());
            state.addGeckolibData(TEX, d.textuur());
            state.addGeckolibData(SCHAAL, d.schaal()); // gelezen door scaleModelForRender
            // rotLerp takes the short way around, so 350° to 10° passes through 0° instead of
            // sweeping back.
            float yaw = Mth.rotLerp(pt, d.yRotO, d.getYRot()); // gelezen door applyRotations
            state.addGeckolibData(YAW, yaw);
            // The same yaw also feeds GeckoLib's own body-yaw ticket.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, yaw);
        }

        /**
         * Uses only the YAW ticket: yaw 0 turns the model 180°, and a missing ticket counts as 0.
         */
        @Override
        protected void applyRotations(com.geckolib.renderer.base.RenderPassInfo<EntityRenderState> info,
                                      com.mojang.blaze3d.vertex.PoseStack poseStack, float nativeScale) {
            // draait het model naar de yaw van het dier.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - info.getOrDefaultGeckolibData(YAW, 0f)));
        }

        /** Schaalt het model met de schaal uit de DataTicket. */
        @Override
        public void scaleModelForRender(com.geckolib.renderer.base.RenderPassInfo<EntityRenderState> i,
                                        float w, float h) {
            // Width and height scale together, so a schaal of 1.5 makes the model 1.5 times as
            // large; a missing ticket keeps scale 1.
            float k = i.getOrDefaultGeckolibData(SCHAAL, 1f);
            super.scaleModelForRender(i, w * k, h * k);
        }

        @Override
        public @Nullable RenderType getRenderType(EntityRenderState state, Identifier texture) {
            // Only see-through species switch to the translucent type, and only while the entity
            // is visible; all other cases use the default.
            return PpWezensClient.soort(state).doorzichtig() && !state.isInvisible ? RenderTypes.entityTranslucent(texture) : super.getRenderType(state, texture);
        }

        /**
         * Culling uses the creature's own cullDoos box instead of its hitbox.
         */
        @Override
        protected AABB getBoundingBoxForCulling(PpDier d) { return d.cullDoos(); }

        /** Verbergt per soort de botten die niet getekend horen te worden. */
        @Override
        public void adjustModelBonesForRender(com.geckolib.renderer.base.RenderPassInfo<EntityRenderState> info,
                                              com.geckolib.renderer.base.BoneSnapshots bones) {
            // Unlike soort(), this has no MUISJE fallback: when van finds no species, no bones are
            // hidden.
            PpSoort s = PpSoort.van(info.getOrDefaultGeckolibData(SOORT, ""));
            if (s != null)
                for (String b : s.verborgen())
                    bones.ifPresent(b, sn -> sn.skipRender(true).skipChildrenRender(true));
        }
    }

    /**
     * Renderer for the soap bubble: fixed model, texture and animation, grown in from a dot and
     * turned to face the camera.
     */
    static class Bel extends GeoEntityRenderer<PpZeepbel, EntityRenderState> {
        /**
         * Carries the bubble's current size from addRenderData to scaleModelForRender.
         */
        private static final DataTicket<Float> MAAT = DataTicket.create("guhs_pp_belmaat", Float.class);

        Bel(EntityRendererProvider.Context ctx) {
            // Every bubble uses the same resources, so all three overrides return fixed ids.
            super(ctx, new DefaultedEntityGeoModel<PpZeepbel>(Guhs.id("vadsrijk/piep/zeepbel")) {
                @Override public Identifier getModelResource(GeoRenderState s) { return Guhs.id("entity/vadsrijk/piep/zeepbel"); }
                @Override public Identifier getTextureResource(GeoRenderState s) { return Guhs.id("textures/vadsrijk/piep/zeepbel.png"); }
                @Override public Identifier getAnimationResource(PpZeepbel b) { return Guhs.id("entity/vadsrijk/piep/zeepbel"); }
            });
            shadowRadius = 0f;
        }

        @Override
        public boolean shouldRender(PpZeepbel b, net.minecraft.client.renderer.culling.Frustum frustum,
                                    double cx, double cy, double cz) {
            // 1600 is 40 squared, so bubbles are culled beyond 40 blocks.
            return b.distanceToSqr(cx, cy, cz) < 1600 && super.shouldRender(b, frustum, cx, cy, cz);
        }

        /**
         * With maat 2, tickCount 3 and pt 0.5, the size is 2×3.5/8 = 0.875; from tick 8 on it
         * stays at maat.
         */
        @Override
        public void addRenderData(PpZeepbel b, @Nullable Void related, EntityRenderState state, float pt) {
            // groeit in de eerste 8 ticks van een stip uit tot volle maat.
            state.addGeckolibData(MAAT, b.maat() * Math.min(1f, (b.tickCount + pt) / 8f));
        }

        @Override
        protected void applyRotations(com.geckolib.renderer.base.RenderPassInfo<EntityRenderState> info,
                                      com.mojang.blaze3d.vertex.PoseStack poseStack, float nativeScale) {
            // draait de bel mee met de camera, rond een punt 0.3 boven de voet.
            poseStack.translate(0, 0.3, 0);
            // Applying the camera's rotation between the two translations pivots the bubble around
            // the point 0.3 up, so it always faces the viewer.
            poseStack.mulPose(net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
            poseStack.translate(0, -0.3, 0);
        }

        @Override
        public void scaleModelForRender(com.geckolib.renderer.base.RenderPassInfo<EntityRenderState> i,
                                        float w, float h) {
            // A missing ticket keeps scale 1.
            float k = i.getOrDefaultGeckolibData(MAAT, 1f);
            super.scaleModelForRender(i, w * k, h * k);
        }

        @Override
        public @Nullable RenderType getRenderType(EntityRenderState s, Identifier tex) {
            // Always translucent, whether or not the bubble is invisible.
            return RenderTypes.entityTranslucent(tex);
        }
    }
}
