/*
 * Registers the client renderers for the zone-8 raid entities and sets up the raid HUD slot. The
 * `model` helper builds a GeckoLib model that picks its geometry and texture from an integer
 * stored in the render state under `GETAL`. Each renderer's `addRenderData` writes that integer
 * from the entity: its stand, the mask flag or the decor kind. `init` must be given the mod event
 * bus. It hooks renderer registration, installs the HUD packet receiver and registers the HUD
 * layout entry.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.hud.client.HudIndeling;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Brie;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.RaidDecor;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.RaidDoel;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidRegistry;

/**
 * Client-kant van raid-zone 8: de modellen/texturen-toewijzing per soort, de renderers
 * en de HUD-widget.
 */
public final class Z8RaidClient {
    private Z8RaidClient() {}

    /** Lokale naam → identifier van een raid-textuur. */
    static Identifier tex(String naam) {
        // For example, `tex("brie")` resolves through `Guhs.id` to
        // `textures/vadsrijk/z8raid/brie.png`.
        return Guhs.id("textures/vadsrijk/z8raid/" + naam + ".png");
    }

    /**
     * Key that carries the selector integer from a renderer's `addRenderData` to the model's
     * resource lookups; the model reads it with a default of 0.
     */
    private static final DataTicket<Integer> GETAL = DataTicket.create("guhs_vr_z8_getal", Integer.class);

    /**
     * Four knight textures that share the single "ridder" geometry, so indices 0–3 change only the
     * texture.
     */
    private static final String[] RIDDER = {"ridder_hert", "ridder_zwaan", "ridder_beer", "ridder_mika"};

    /**
     * Eén model met meerdere geometrieën/texturen: de animaties komen van vr_z8raid_{anims},
     * het getal uit de renderstaat (GETAL) kiest geometrie en textuur.
     */
    private static <T extends Entity & GeoAnimatable> DefaultedEntityGeoModel<T> model(
            String anims, String[] modellen, String[] texturen) {
        // Geometry identifiers are worked out once, from a plain defaulted model per name, so each
        // per-frame lookup is just an array index.
        Identifier[] pad = new Identifier[modellen.length];
        for (int i = 0; i < modellen.length; i++) {
            pad[i] = new DefaultedEntityGeoModel<T>(Guhs.id("vr_z8raid_" + modellen[i])).getModelResource(null);
        }
        return new DefaultedEntityGeoModel<>(Guhs.id("vr_z8raid_" + anims)) {
            // Clamps the `GETAL` value into 0..n-1, and a null state gives 0. Models and textures
            // are clamped separately, because their arrays may differ in length. For the knight,
            // `GETAL` 3 gives model index min(0, 3) = 0 and texture index 3, "ridder_mika". A
            // value of 5 with two entries gives 1, and -2 gives 0.
            private int i(GeoRenderState state, int n) {
                return Math.max(0, Math.min(n - 1, state == null ? 0
                        : state.getOrDefaultGeckolibData(GETAL, 0)));
            }

            @Override
            public Identifier getModelResource(GeoRenderState state) {
                return pad[i(state, pad.length)];
            }

            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return Z8RaidClient.tex(texturen[i(state, texturen.length)]);
            }
        };
    }

    /**
     * Single-name shortcut: animations, geometry and texture share one name, so any `GETAL` value
     * clamps to index 0.
     */
    private static <T extends Entity & GeoAnimatable> DefaultedEntityGeoModel<T> model(String naam) {
        return model(naam, new String[] {naam}, new String[] {naam});
    }

    /** Renderer voor niet-levende entiteiten: de lijfhoek komt uit de gewone rotatie. */
    static class Los<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T, EntityRenderState> {
        /** Extra cullmarge: modellen zijn groter dan de kleine hitbox. */
        private final float ruim;

        /**
         * `withScale` enlarges the drawn model, `shadowRadius` sets the shadow size, and `ruim` is
         * kept for culling.
         */
        Los(EntityRendererProvider.Context ctx, GeoModel<T> m, float schaal, float schaduw, float ruim) {
            super(ctx, m);
            withScale(schaal);
            this.shadowRadius = schaduw;
            this.ruim = ruim;
        }

        /**
         * Widens the culling box by `ruim` blocks on every side, so a model larger than its hitbox
         * is not culled while still partly in view.
         */
        @Override
        protected AABB getBoundingBoxForCulling(T e) {
            return super.getBoundingBoxForCulling(e).inflate(ruim);
        }

        /**
         * Subclasses that add their own data must call super first, or the body yaw is never set;
         * the decor renderer does this.
         */
        @Override
        public void addRenderData(T e, @Nullable Void related, EntityRenderState state, float partialTick) {
            // Geen LivingEntity, dus de lijfhoek wordt hier uit yRotO/yRot geïnterpoleerd.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, e.yRotO, e.getYRot()));
        }
    }

    /** Renderer voor levende mobs met schaal, schaduw en extra cullmarge. */
    static class Levend<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        private final float ruim;

        Levend(EntityRendererProvider.Context ctx, GeoModel<T> m, float schaal, float schaduw, float ruim) {
            super(ctx, m);
            withScale(schaal);
            this.shadowRadius = schaduw;
            this.ruim = ruim;
        }

        @Override
        protected AABB getBoundingBoxForCulling(T e) {
            return super.getBoundingBoxForCulling(e).inflate(ruim);
        }
    }

    /** Raid-doel zonder schaduw; het getal uit de stand kiest model en textuur. */
    static class Ding extends Levend<RaidDoel> {
        /**
         * Raid targets always get a shadow radius of 0.
         */
        Ding(EntityRendererProvider.Context ctx, GeoModel<RaidDoel> m, float schaal, float ruim) {
            super(ctx, m, schaal, 0, ruim);
        }

        @Override
        public void addRenderData(RaidDoel d, @Nullable Void related, LivingEntityRenderState state,
                float partialTick) {
            // The stand passes through `getal`, so each entity kind can map stands to model
            // indices in its own way.
            state.addGeckolibData(GETAL, getal(d.stand()));
        }

        /** Geeft het modelgetal voor een stand; standaard de stand zelf. */
        int getal(int stand) {
            return stand;
        }
    }

    /**
     * Runs on the renderer-registration event and binds each raid entity type to its renderer and
     * model selection.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(Z8RaidRegistry.STEMPEL.get(), ctx -> new Levend<>(ctx, model("stempel"), 1.0f, 1.4f, 1f));
        e.registerEntityRenderer(Z8RaidRegistry.STRENG.get(), ctx -> new Levend<>(ctx, model("streng"), 1.15f, 1.4f, 1.5f));
        e.registerEntityRenderer(Z8RaidRegistry.BRIE.get(), ctx -> new Levend<Brie>(ctx,
                model("brie", new String[] {"brie", "brie_masker"}, new String[] {"brie", "brie_masker"}),
                1.25f, 1.0f, 2f) {
            @Override
            public void addRenderData(Brie b, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
                // When the mask flag is set, index 1 selects both the "brie_masker" geometry and
                // its texture; otherwise index 0 gives plain "brie".
                state.addGeckolibData(GETAL, b.masker() ? 1 : 0);
            }
        });
        e.registerEntityRenderer(Z8RaidRegistry.KNECHT.get(), ctx -> new Levend<>(ctx, model("knecht"), 0.95f, 0.5f, 1f));

        // Stand 0 shows "wiel" and stand 1 shows "wiel_geel"; any higher stand clamps to the
        // yellow variant.
        e.registerEntityRenderer(Z8RaidRegistry.WIEL.get(), ctx -> new Ding(ctx,
                model("wiel", new String[] {"wiel", "wiel_geel"}, new String[] {"wiel", "wiel_geel"}),
                3f, 8f));
        e.registerEntityRenderer(Z8RaidRegistry.HENDEL.get(), ctx -> new Ding(ctx,
                model("hendel", new String[] {"hendel", "hendel_wandel"}, new String[] {"hendel", "hendel_wandel"}),
                1f, 1f));
        e.registerEntityRenderer(Z8RaidRegistry.LOPER.get(), ctx -> new Ding(ctx, model("loper"), 0.9f, 1f));
        e.registerEntityRenderer(Z8RaidRegistry.KANON.get(), ctx -> new Ding(ctx, model("kanon"), 1.1f, 1.5f));
        e.registerEntityRenderer(Z8RaidRegistry.RIDDER.get(), ctx -> new Ding(ctx, model("ridder", new String[] {"ridder"}, RIDDER),
                1f, 1f) {
            // Stands 4 and up are shifted down by 4, so stand 6 becomes 2 ("ridder_beer"). Stand 9
            // becomes 5, which the model clamps to 3.
            @Override int getal(int stand) { return stand >= 4 ? stand - 4 : stand; }
        });
        // One entity type covers three different objects, chosen by stand 0, 1 or 2.
        e.registerEntityRenderer(Z8RaidRegistry.SPRONG.get(), ctx -> new Ding(ctx,
                model("sprong", new String[] {"zwaan", "kabelpaal", "bram"},
                        new String[] {"zwaan", "kabelpaal", "bram"}),
                1.2f, 6f));
        // Ridderpaard: de gewone rijdier-renderer met een ruimere cullmarge.
        e.registerEntityRenderer(Z8RaidRegistry.PAARD.get(), ctx ->
                new EconomieClient.RijdierRenderer(ctx, RijdierSoort.RIDDERPAARD) {
                    @Override
                    protected AABB getBoundingBoxForCulling(RijdierEntity e) {
                        return super.getBoundingBoxForCulling(e).inflate(2.0);
                    }
                });
        // Builds one "decor_" name per entry of `RaidDecor.SOORTEN`, used as both geometry and
        // texture. The entity's `soort()` then indexes that list.
        String[] decor = new String[RaidDecor.SOORTEN.length];
        for (int i = 0; i < decor.length; i++) decor[i] = "decor_" + RaidDecor.SOORTEN[i];
        e.registerEntityRenderer(Z8RaidRegistry.DECOR.get(), ctx ->
                new Los<RaidDecor>(ctx, model("decor", decor, decor), 1.25f, 0f, 6f) {
                    @Override
                    public void addRenderData(RaidDecor d,
                                              @Nullable Void related, EntityRenderState state, float partialTick) {
                        // Super runs first so the interpolated body yaw is still added before the
                        // decor kind.
                        super.addRenderData(d, related, state, partialTick);
                        state.addGeckolibData(GETAL, d.soort());
                    }
                });
    }

    public static void init(IEventBus modBus) {
        // The listener makes the renderers register when the mod bus fires `RegisterRenderers`.
        modBus.addListener(Z8RaidClient::renderers);
        Z8RaidHud.init();
        // Registers the movable HUD entry under the "z8raid" id with its default position.
        HudIndeling.registreer("z8raid", "vadsrijk.uhud.deel.z8raid",
                (w, h) -> RijkHud.standaardPlek("z8raid", w, h));
    }
}
