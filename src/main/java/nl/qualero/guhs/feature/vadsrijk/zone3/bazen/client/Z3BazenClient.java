/*
 * Registers the GeckoLib renderers for the zone-3 entities once the mod event bus fires the
 * renderer registration event. Most entities get a Gewoon renderer whose model loads geometry by
 * id and always uses one texture from tex(). Entity state reaches the renderer through data
 * tickets: addRenderData copies values from the entity into the render state each frame, and
 * adjustModelBonesForRender or getTextureResource read them back to hide bones or pick a texture.
 * FigurantRenderer takes model, texture, animation, scale and hidden bones from the entity, and
 * caches the derived ids and split bone lists in static concurrent maps.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhBoneMasks;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Hulpje;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart.Nestwachter;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.piepvel.Piepvel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Brokkel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Roquefort;

/** Registreert de renderers voor alle zone-3-baasjes. */
public final class Z3BazenClient {

    /**
     * GETAL and VLAG are reused by several renderers, each with its own meaning: plate count, cape
     * bitmask or splinter count, and umbrella, visibility or pink weather. Each render state is
     * filled and read by one renderer only, so these meanings do not mix.
     */
    private static final DataTicket<Integer> GETAL = DataTicket.create("guhs_vr_z3_getal", Integer.class);
    private static final DataTicket<Boolean> VLAG  = DataTicket.create("guhs_vr_z3_vlag", Boolean.class);

    // Figurant-gegevens: het model, de textuur, de te verstoppen botten en de schaal.
    private static final DataTicket<String> F_MODEL     = DataTicket.create("guhs_vr_z3_f_model", String.class);
    private static final DataTicket<String> F_TEX      = DataTicket.create("guhs_vr_z3_f_tex", String.class);
    /**
     * A comma-separated list of bone names, split once per distinct string and kept in VERBORGEN.
     */
    private static final DataTicket<String> F_VERBORGEN = DataTicket.create("guhs_vr_z3_f_verborgen", String.class);
    /**
     * A multiplier applied to both width and height in scaleModelForRender.
     */
    private static final DataTicket<Float>  F_SCHAAL   = DataTicket.create("guhs_vr_z3_f_schaal", Float.class);

    /**
     * Only static members, so the class is never instantiated.
     */
    private Z3BazenClient() {}

    /**
     * Must be called with the mod event bus before the renderer registration event fires, or none
     * of these renderers are registered.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(Z3BazenClient::renderers);
    }

    /**
     * For example, tex("brokkel") yields the id for "textures/vadsrijk/z3bazen/brokkel.png".
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/z3bazen/" + naam + ".png");
    }

    /**
     * The defaulted model derives its geometry and animation resources from id, while the texture
     * override ignores the render state and always returns tex(textuur).
     */
    private static <T extends LivingEntity & GeoEntity> DefaultedEntityGeoModel<T> model(String id, String textuur) {
        return new DefaultedEntityGeoModel<T>(Guhs.id(id)) {
            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return tex(textuur);
            }
        };
    }

    /** Een gewone renderer met schaal, optionele gloedlaag en optionele hoofdrotatie. */
    static class Gewoon<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        /**
         * When true, the bone named "head" is turned to follow where the entity looks.
         */
        private final boolean hoofd;

        /**
         * The scale is applied equally to every axis, and gloed adds GeckoLib's automatic glow
         * layer on top of the base texture.
         */
        Gewoon(EntityRendererProvider.Context ctx, GeoModel<T> m, float schaal, boolean gloed, boolean hoofd) {
            super(ctx, m);
            withScale(schaal);
            this.hoofd = hoofd;
            if (gloed) withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // Subclasses call super first, so the head rotation still applies before they hide
            // their own bones.
            if (hoofd) DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
        }
    }

    /**
     * Each entry passes a factory; the game builds the renderer later from its context.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {

        e.registerEntityRenderer(Z3BazenRegistry.KRUINROOFVOGEL.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_kruinroofvogel", "kruinroofvogel"), 1.5f, true, false));
        e.registerEntityRenderer(Z3BazenRegistry.TALEGGIO.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_taleggio", "taleggio"), 1.9f, false, true));
        // Verbergt de platen die er niet meer zijn.
        e.registerEntityRenderer(Z3BazenRegistry.BROKKEL.get(),
            ctx -> new Gewoon<Brokkel>(ctx, model("vr_z3_baas_brokkel", "brokkel"), 1.9f, false, true) {
                @Override
                public void addRenderData(Brokkel b, @Nullable Void related,
                                           LivingEntityRenderState state, float partialTick) {
                    // Runs each frame before bone adjustment, so the plate count is always current
                    // when it is read back.
                    state.addGeckolibData(GETAL, b.platen());
                }

                @Override
                public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info,
                                                       BoneSnapshots bones) {
                    super.adjustModelBonesForRender(info, bones);
                    // The default of 4 shows all plates when no value was stored. With platen = 2
                    // the loop runs for i = 2 and 3 and hides plaat_3 and plaat_4; values of 4 or
                    // more hide nothing.
                    int platen = info.getOrDefaultGeckolibData(GETAL, 4);
                    for (int i = platen; i < 4; i++) {
                        // Only the plate bone itself is skipped here; its children are not covered
                        // by this call.
                        bones.ifPresent("plaat_" + (i + 1), s -> s.skipRender(true));
                    }
                }
            });
        // Zonder vlag wordt de paraplu verborgen.
        e.registerEntityRenderer(Z3BazenRegistry.ROQUEFORT.get(),
            ctx -> new Gewoon<Roquefort>(ctx, model("vr_z3_baas_roquefort", "roquefort"), 1.9f, false, true) {
                @Override
                public void addRenderData(Roquefort b, @Nullable Void related,
                                           LivingEntityRenderState state, float partialTick) {
                    state.addGeckolibData(VLAG, b.paraplu());
                }

                @Override
                public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info,
                                                       BoneSnapshots bones) {
                    super.adjustModelBonesForRender(info, bones);
                    // Boolean.TRUE.equals treats a missing or false value alike, so the umbrella
                    // is shown only when the entity reports true.
                    if (!Boolean.TRUE.equals(info.getOrDefaultGeckolibData(VLAG, false))) {
                        bones.ifPresent("paraplu", s -> s.skipRender(true).skipChildrenRender(true));
                    }
                }
            });

        // Zichtbaarheid en de overgebleven capestukken (bitmasker).
        e.registerEntityRenderer(Z3BazenRegistry.PIEPVEL.get(),
            ctx -> new Gewoon<Piepvel>(ctx, model("vr_z3_baas_piepvel", "piepvel"), 2.0f, false, true) {
                @Override
                public void addRenderData(Piepvel b, @Nullable Void related,
                                           LivingEntityRenderState state, float partialTick) {
                    state.addGeckolibData(GETAL, b.cape());
                    state.addGeckolibData(VLAG, b.zichtbaar());
                }

                @Override
                public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info,
                                                       BoneSnapshots bones) {
                    super.adjustModelBonesForRender(info, bones);
                    // The default is true, so the model stays visible unless the entity explicitly
                    // reports false.
                    if (!Boolean.TRUE.equals(info.getOrDefaultGeckolibData(VLAG, true))) {
                        // Onzichtbaar: het hele model verbergen.
                        bones.ifPresent("root", s -> s.skipRender(true).skipChildrenRender(true));
                        return;
                    }
                    // The default 15 has all four low bits set, which means a full cape.
                    int cape = info.getOrDefaultGeckolibData(GETAL, 15);
                    // With no bits left the parent bone is hidden in one call instead of four.
                    // Only the four low bits are tested below, so a value such as 16 is non-zero
                    // yet hides every piece separately.
                    if (cape == 0) {
                        // Geen stukken meer: de hele cape verbergen.
                        bones.ifPresent("cape", s -> s.skipRender(true).skipChildrenRender(true));
                        return;
                    }
                    for (int i = 0; i < 4; i++) {
                        // Bit i stands for cape_(i+1). For cape = 5 (binary 0101) bits 0 and 2 are
                        // set, so cape_2 and cape_4 are hidden.
                        if ((cape & (1 << i)) == 0) {
                            bones.ifPresent("cape_" + (i + 1), s -> s.skipRender(true).skipChildrenRender(true));
                        }
                    }
                }
            });
        // Same setup as Taleggio: scale 1.9, no glow, head follows the gaze.
        e.registerEntityRenderer(Z3BazenRegistry.BLEU.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_bleu", "bleu"), 1.9f, false, true));

        // Glows but keeps a fixed head.
        e.registerEntityRenderer(Z3BazenRegistry.WORTELWURGER.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_wortelwurger", "wortelwurger"), 1.4f, true, false));

        // Wisselt naar de roze textuur als de vlag aan staat.
        e.registerEntityRenderer(Z3BazenRegistry.NESTWACHTER.get(),
            ctx -> new Gewoon<Nestwachter>(ctx,
                    new DefaultedEntityGeoModel<Nestwachter>(Guhs.id("vr_z3_baas_nestwachter")) {
                        @Override
                        public Identifier getTextureResource(GeoRenderState state) {
                            // getTextureResource only receives the render state, so the choice
                            // relies on addRenderData having stored VLAG; without it the normal
                            // texture is used.
                            return tex(Boolean.TRUE.equals(state.getOrDefaultGeckolibData(VLAG, false))
                                ? "nestwachter_roze" : "nestwachter");
                        }
                    }, 1.3f, true, true) {
                        @Override
                        public void addRenderData(Nestwachter b, @Nullable Void related,
                                                   LivingEntityRenderState state, float partialTick) {
                            // Copies the entity's pink-weather flag each frame so the texture can
                            // switch.
                            state.addGeckolibData(VLAG, b.rozeWeer());
                        }
                    });

        // De textuur hangt af van het aantal splinters (0 t/m 5).
        e.registerEntityRenderer(Z3BazenRegistry.VAHOEGNIR.get(),
            ctx -> new Gewoon<Vahoegnir>(ctx,
                    new DefaultedEntityGeoModel<Vahoegnir>(Guhs.id("vadsrijk/wezens/draak")) {
                        @Override
                        public Identifier getTextureResource(GeoRenderState state) {
                            // The count is clamped into 0..5, so 7 splinters still gives
                            // "vahoegnir_5" and a negative count gives "vahoegnir_0".
                            return tex("vahoegnir_" + Mth.clamp(
                                state.getOrDefaultGeckolibData(GETAL, 0), 0, 5));
                        }

                        // Geometry comes from the shared dragon id above, while the animations
                        // come from this entity's own id.
                        @Override
                        public Identifier getAnimationResource(Vahoegnir v) {
                            return Guhs.id("entity/vr_z3_baas_vahoegnir");
                        }
                    }, 1.6f, true, false) {
                        @Override
                        public void addRenderData(Vahoegnir b, @Nullable Void related,
                                                   LivingEntityRenderState state, float partialTick) {
                            // Stores the splinter count that picks the texture above.
                            state.addGeckolibData(GETAL, b.splinters());
                        }

                        /** Een ruimere doos, zodat het grote model niet te vroeg weggeknipt wordt. */
                        @Override
                        protected AABB getBoundingBoxForCulling(Vahoegnir d) {
                            // Widens the box by 10 blocks on each horizontal side and 6
                            // vertically, 20 wider and 12 taller in total.
                            return d.getBoundingBox().inflate(10.0, 6.0, 10.0);
                        }
                    });

        // Drawn at its natural size, without glow or head rotation.
        e.registerEntityRenderer(Z3BazenRegistry.KOOI.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_kooi", "kooi"), 1.0f, false, false));
        e.registerEntityRenderer(Z3BazenRegistry.BALLON.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_ballon", "ballon"), 1.5f, false, false));
        e.registerEntityRenderer(Z3BazenRegistry.VOEDINGSWORTEL.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_voedingswortel", "voedingswortel"), 1.2f, true, false));
        e.registerEntityRenderer(Z3BazenRegistry.KANON.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_kanon", "kanon"), 1.5f, false, false));
        e.registerEntityRenderer(Z3BazenRegistry.KETEL.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_ketel", "ketel"), 1.4f, false, false));
        e.registerEntityRenderer(Z3BazenRegistry.KOLOS.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_schimmelkolos", "schimmelkolos"), 1.4f, false, false));
        // De matroos gebruikt het mika-model met de guh-animaties.
        e.registerEntityRenderer(Z3BazenRegistry.MATROOS.get(),
            ctx -> new Gewoon<>(ctx, new DefaultedEntityGeoModel<Z3Hulpje>(Guhs.id("mika")) {
                // The texture is fixed, while withAltAnimations points the animations at the guh
                // set instead of the mika model's own.
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex("matroos");
                }
            }.withAltAnimations(Guhs.id("guh")), 1.2f, false, true));
        e.registerEntityRenderer(Z3BazenRegistry.SCHIMMELBOL.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_schimmelbol", "schimmelbol"), 1.2f, false, false));
        e.registerEntityRenderer(Z3BazenRegistry.KLODDERTJE.get(),
            ctx -> new Gewoon<>(ctx, model("vr_z3_baas_kloddertje", "kloddertje"), 1.2f, false, false));
        // All figurants share this one renderer class; their look comes from each entity.
        e.registerEntityRenderer(Z3BazenRegistry.FIGURANT.get(), FigurantRenderer::new);
    }

    /** De figurant: model, textuur, animatie, schaal en verborgen botten komen van de entiteit zelf. */
    static class FigurantRenderer extends GeoEntityRenderer<Z3Figurant, EntityRenderState> {

        /** Gedeelde cache van resource-IDs, zodat ze niet elk beeld opnieuw gemaakt worden. */
        private static final Map<String, Identifier> ID = new ConcurrentHashMap<>();

        /**
         * The placeholder id only seeds the model; all three resources are overridden below.
         */
        FigurantRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<Z3Figurant>(Guhs.id("pieppiepmuisje")) {
                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    // The key gets the "entity/" prefix first, and pieppiepmuisje is used when no
                    // model was stored. Caching returns the same Identifier for the same string
                    // every frame.
                    return ID.computeIfAbsent("entity/" + state.getOrDefaultGeckolibData(F_MODEL, "pieppiepmuisje"), Guhs::id);
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // The texture string is used as the full path without a prefix, unlike the
                    // model and animation keys.
                    return ID.computeIfAbsent(state.getOrDefaultGeckolibData(F_TEX, "textures/entity/pieppiepmuisje.png"), Guhs::id);
                }

                @Override
                public Identifier getAnimationResource(Z3Figurant f) {
                    // The animation file is read from the entity itself, not from the render
                    // state.
                    return ID.computeIfAbsent("entity/" + f.animBestand(), Guhs::id);
                }
            });
            // The shadow stays this size whatever F_SCHAAL says.
            this.shadowRadius = 0.2f;
        }

        @Override
        public void addRenderData(Z3Figurant f, @Nullable Void related, EntityRenderState state, float partialTick) {
            // These values are copied every frame so that the later scaling and bone steps, which
            // only see the render state, can read them.
            state.addGeckolibData(F_MODEL, f.model());
            state.addGeckolibData(F_TEX, f.textuur());
            state.addGeckolibData(F_VERBORGEN, f.verborgen());
            state.addGeckolibData(F_SCHAAL, f.schaal());
            // Geïnterpoleerde lichaamsrotatie.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(partialTick, f.yRotO, f.getYRot()));
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<EntityRenderState> info,
                                         float w, float h) {
            // The default of 1 keeps the given size; k = 2 doubles both width and height.
            float k = info.getOrDefaultGeckolibData(F_SCHAAL, 1f);
            super.scaleModelForRender(info, w * k, h * k);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<EntityRenderState> info,
                                                BoneSnapshots bones) {
            // A figurant using the guh model first gets saddle, armor and variant bones hidden,
            // then the entity's own hidden list is applied.
            if ("guh".equals(info.getOrDefaultGeckolibData(F_MODEL, ""))) gewoneGuh(info, bones, info.getOrDefaultGeckolibData(F_TEX, ""));
            String v = info.getOrDefaultGeckolibData(F_VERBORGEN, "");
            if (v.isEmpty()) return;
            // "head, tail" becomes ["head", "tail"] after trimming. Bone names absent from the
            // model are skipped by ifPresent.
            String[] stuk = VERBORGEN.computeIfAbsent(v,
                k -> Arrays.stream(k.split(",")).map(String::trim).toArray(String[]::new));
            for (String b : stuk) {
                bones.ifPresent(b, s -> s.skipRender(true).skipChildrenRender(true));
            }
        }

        /** Variant per textuurpad, gecachet. */
        private static final Map<String, GuhVariant> VARIANT = new ConcurrentHashMap<>();

        /** Zadel- en pantserbotten die bij een guh-figurant altijd verborgen worden. */
        private static final String[] ZADEL = {"saddle", "armor_iron", "armor_iron_body", "armor_diamond", "armor_diamond_body", "armor_netherite", "armor_netherite_body"};

        private static void gewoneGuh(RenderPassInfo<EntityRenderState> info,
                                       BoneSnapshots bones, String tex) {
            // Zoekt de variant bij de textuur; zonder treffer de gewone.
            GuhVariant variant = VARIANT.computeIfAbsent(tex, t -> {
                // NORMAL is skipped in the scan and serves as the fallback. A match requires the
                // variant texture's path to equal the stored texture string exactly.
                for (GuhVariant g : GuhVariant.values()) {
                    if (g != GuhVariant.NORMAL && g.texture().getPath().equals(t)) return g;
                }
                return GuhVariant.NORMAL;
            });
            // Saddle and armor bones are hidden together with all their children for every guh
            // figurant.
            for (String b : ZADEL) bones.ifPresent(b, s -> s.skipRender(true).skipChildrenRender(true));
            // Verbergt de variantbotten die niet bij deze variant horen.
            GuhBoneMasks.Masks masks = GuhBoneMasks.of(info.model());
            // The resulting array has one flag per entry in masks.bones.
            boolean[] hidden = masks.hidden(variant, List.of());
            for (int i = 0; i < masks.bones.length; i++) {
                // Only bones that the masks mark as variant bones and as hidden for this variant
                // are skipped; their children are still drawn.
                if (masks.variantBone(i) && hidden[i]) bones.get(masks.bones[i]).skipRender(true);
            }
        }

        @Override
        protected AABB getBoundingBoxForCulling(Z3Figurant f) {
            // The culling box comes from the entity, so its own size and scale decide when it is
            // clipped.
            return f.getBoundingBoxForCulling();
        }

        /**
         * Holds one split array per distinct hidden-bones string, keyed by the raw string.
         */
        private static final Map<String, String[]> VERBORGEN = new ConcurrentHashMap<>();
    }
}
