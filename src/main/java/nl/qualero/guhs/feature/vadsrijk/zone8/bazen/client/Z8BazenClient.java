/*
 * Supplies the client-side renderers for the zone 8 bosses and hides the Reus's name tag while it
 * lies down or has exploded. Each renderer copies per-entity values into the render state in
 * addRenderData through two data tickets. StandModel reads STAND to choose the model and texture
 * name. adjustModelBonesForRender reads BITS to skip individual bones. init must receive the mod
 * event bus so that the renderer registration handler is attached.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.DraakHeimwee;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.RoestigeReus;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenRegistry;

/**
 * Client: renderers en modellen voor de bazen van zone 8.
 */
public final class Z8BazenClient {

    /** Index in de modelnamen van een {@link StandModel}; 0 = standaardmodel. */
    static final DataTicket<Integer> STAND = DataTicket.create("guhs_vr_z8_stand", Integer.class);
    /** Reus-tekenbits: bit n = oliepunt n zichtbaar; 1024 = zwaard verbergen. */
    static final DataTicket<Integer> BITS = DataTicket.create("guhs_vr_z8_bits", Integer.class);

    private Z8BazenClient() {
    }

    public static void init(IEventBus modBus) {
        // Renderers are registered through the mod bus event, while the name tag check further
        // down listens on the game bus.
        modBus.addListener(Z8BazenClient::renderers);
        // Geen naamplaatje boven de Reus zolang hij ligt of geplofd is.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent.CanRender e) -> {
            Entity entiteit = e.getEntity();
            if (entiteit instanceof RoestigeReus r
                    && (r.houding() == 0 || r.geplofd())) {
                // In every other case the listener leaves the result unchanged, so other listeners
                // or the default still decide.
                e.setCanRender(TriState.FALSE);
            }
        });
    }

    /** Texturepad voor een baasmodel. */
    public static Identifier tex(String naam) {
        // For example, tex("vr_z8_baas_schaap") yields the id for
        // textures/vadsrijk/zone8/bazen/vr_z8_baas_schaap.png in the Guhs namespace.
        return Guhs.id("textures/vadsrijk/zone8/bazen/" + naam + ".png");
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(Z8BazenRegistry.REUS.get(), Reus::new);
        e.registerEntityRenderer(Z8BazenRegistry.DRAAK.get(), Draak::new);
        // The oil can and the grease point use the fixed-model Doel renderer, and only the scale
        // differs between them.
        e.registerEntityRenderer(Z8BazenRegistry.OLIEKAN.get(),
                c -> new Doel(c, "vr_z8_baas_oliekan", 0.9f));
        e.registerEntityRenderer(Z8BazenRegistry.SMEERPUNT.get(),
                c -> new Doel(c, "vr_z8_baas_smeerpunt", 1.2f));
        // Beide schapen delen hetzelfde model, alleen de schaal verschilt
        e.registerEntityRenderer(Z8BazenRegistry.SCHAAP.get(),
                c -> new Doel(c, "vr_z8_baas_schaap", 0.95f));
        e.registerEntityRenderer(Z8BazenRegistry.NACHTSCHAAP.get(),
                c -> new Doel(c, "vr_z8_baas_schaap", 0.85f));
        // Het zitje zelf wordt niet getekend
        e.registerEntityRenderer(Z8BazenRegistry.ZITPLEK.get(),
                NoopRenderer::new);
    }

    /**
     * Model dat per STAND-waarde een ander model en texture kiest; namen[0] is
     * het standaardmodel. Waarden buiten bereik worden afgekapt.
     */
    public static class StandModel<T extends LivingEntity & GeoEntity> extends DefaultedEntityGeoModel<T> {
        /**
         * At least one name is required, because the constructor reads namen[0] and an empty array
         * throws there.
         */
        private final String[] namen;

        public StandModel(String... namen) {
            // The base id only satisfies the superclass, since both resource getters below pick
            // their name per render state.
            super(Guhs.id(namen[0]));
            this.namen = namen;
        }

        private String naam(GeoRenderState state) {
            int i = state.getOrDefaultGeckolibData(STAND, 0);
            // When STAND is missing, 0 is used. With three names, a value of 5 is clamped by
            // min(2, 5) to index 2, and -1 is clamped by max(0, -1) to index 0.
            return namen[Math.max(0, Math.min(namen.length - 1, i))];
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            // Models are looked up under entity/ followed by the chosen name, while textures go
            // through tex.
            return Guhs.id("entity/" + naam(state));
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return Z8BazenClient.tex(naam(state));
        }
    }

    // ===== De Reus =====

    static class Reus extends GeoEntityRenderer<RoestigeReus, LivingEntityRenderState> {
        Reus(EntityRendererProvider.Context ctx) {
            // STAND index 0 is the normal model, 1 is the sleeping model and 2 is the happy model.
            super(ctx, new StandModel<>("vr_z8_baas_reus", "vr_z8_baas_reus_slaapt", "vr_z8_baas_reus_blij"));
            withScale(1.6f);
            withRenderLayer(new AutoGlowingGeoLayer(this));
            shadowRadius = 2.6f;
        }

        @Override
        public void addRenderData(RoestigeReus r, @Nullable Void related, LivingEntityRenderState state,
                                  float partialTick) {
            int h = r.houding();
            // Houding 0 maps to the sleeping model (1), houding 4 to the happy model (2), and
            // every other houding to the normal model (0).
            state.addGeckolibData(STAND, h == 0 ? 1
                    : (h == 4 ? 2 : 0));
            // Houding 2 t/m 4: zwaard verbergen
            state.addGeckolibData(BITS,
                    r.gesmeerdBits() | (h != 2 && h != 3 && h != 4 ? 0 : 1024));
        }

        @Override
        protected AABB getBoundingBoxForCulling(RoestigeReus r) {
            // The culling box is widened by 9 blocks horizontally and 4 vertically, so the
            // renderer keeps drawing while only the parts of the scaled model that lie outside the
            // hitbox are in view.
            return r.getBoundingBox().inflate(9.0, 4.0, 9.0);
        }

        /** Oliepunten op het skelet, in de bitvolgorde van gesmeerdBits(). */
        private static final String[] PUNTEN = {
                "knie_l", "knie_r", "schouder_l", "schouder_r",
                "nek_l", "nek_r", "nek_achter"};

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            int b = info.getOrDefaultGeckolibData(BITS, 0);
            for (int i = 0; i < PUNTEN.length; i++) {
                // A cleared bit hides the bone olie_ plus the point name, for example bit 2 →
                // olie_schouder_l. A bone that is absent from the model is simply skipped.
                if ((b & (1 << i)) == 0) {
                    bones.ifPresent("olie_" + PUNTEN[i], s -> s.skipRender(true));
                }
            }
            if ((b & 1024) != 0) {
                bones.ifPresent("zwaard", s -> s.skipRender(true));
            }
        }
    }

    // ===== De Draak =====

    static class Draak extends GeoEntityRenderer<DraakHeimwee, LivingEntityRenderState> {
        Draak(EntityRendererProvider.Context ctx) {
            // STAND 0 is the normal dragon and 1 is the happy model, which is chosen when
            // geplofd() is true.
            super(ctx, new StandModel<>("vr_z8_baas_draak", "vr_z8_baas_draak_blij"));
            withScale(1.6f);
            shadowRadius = 1.8f;
        }

        @Override
        public void addRenderData(DraakHeimwee d, @Nullable Void related, LivingEntityRenderState state,
                                  float partialTick) {
            state.addGeckolibData(STAND, d.geplofd() ? 1 : 0);
            // For the dragon, BITS carries only a single flag for telt(), not the oil point layout
            // used by the Reus.
            state.addGeckolibData(BITS, d.telt() ? 1 : 0);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // Zolang de draak telt: het schaap met alles eronder verbergen
            if (info.getOrDefaultGeckolibData(BITS, 0) != 0) {
                // skipChildrenRender also hides every bone nested under schaap, not only the
                // schaap bone itself.
                bones.ifPresent("schaap", s -> s.skipRender(true).skipChildrenRender(true));
            }
        }
    }

    /**
     * Algemene baasrenderer: de stand komt uit de meegegeven functie en kiest
     * het model uit de opgegeven namen.
     */
    public static class Baas<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * Computes the STAND value per entity. Out-of-range results are clamped by StandModel.
         */
        private final Function<T, Integer> stand;

        public Baas(EntityRendererProvider.Context ctx, float schaal, Function<T, Integer> stand,
                    String... namen) {
            super(ctx, new StandModel<>(namen));
            this.stand = stand;
            withScale(schaal);
            withRenderLayer(new AutoGlowingGeoLayer(this));
            shadowRadius = 1.2f;
        }

        @Override
        protected AABB getBoundingBoxForCulling(T b) {
            // The culling box is widened by 4 blocks on every side.
            return b.getBoundingBox().inflate(4.0);
        }

        @Override
        public void addRenderData(T b, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            // The STAND value is set again on every frame from the function, so model changes
            // follow the entity's state directly.
            state.addGeckolibData(STAND, stand.apply(b));
        }
    }

    // ===== Eenvoudige doelen met één vast model =====

    public static class Doel extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        public Doel(EntityRendererProvider.Context ctx, String naam, float schaal) {
            // The model uses the defaulted paths derived from naam, and only the texture is
            // redirected to the zone 8 boss texture folder.
            super(ctx, new DefaultedEntityGeoModel<Z3Doel>(Guhs.id(naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Z8BazenClient.tex(naam);
                }
            });
            withScale(schaal);
            withRenderLayer(new AutoGlowingGeoLayer(this));
            // The small shadow radius is independent of the scale passed in.
            shadowRadius = 0.4f;
        }
    }
}
