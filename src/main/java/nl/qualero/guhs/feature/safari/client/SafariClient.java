/*
 * Renders safari animals with GeckoLib, choosing each animal's model, texture, animation, scale
 * and extra layers by which resource files actually exist. On every frame, addAdditionalStateData
 * works these choices out from the entity and stores them in the render state under the data
 * tickets. The resource getters, the two glow layers, the scaling and the bone adjustment then
 * read them back from that state. Existence checks go through a cache that is emptied on every
 * resource reload. When a model or texture cannot be found, the pluisegeltje resources are used,
 * and the _leeg animation stands in for a missing animation.
 */
package nl.qualero.guhs.feature.safari.client;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;

/**
 * Cliënt-helft van de safari: de renderer voor de safaridieren, die per soort en variant het passende
 * model, de textuur en de animatie kiest.
 */
public final class SafariClient {

    /** Gegevens die per frame van het dier naar de renderstaat gaan. */
    static final DataTicket<String> MODEL = DataTicket.create("guhs_safari_dier_model", String.class);
    static final DataTicket<String> TEXTUUR = DataTicket.create("guhs_safari_dier_textuur", String.class);
    static final DataTicket<Float> SCHAAL = DataTicket.create("guhs_safari_dier_schaal", Float.class);
    static final DataTicket<Boolean> GLOED = DataTicket.create("guhs_safari_dier_gloed", Boolean.class);
    /**
     * This value is compared with the part of each prop_ bone name after the prefix, so it should
     * match those names exactly.
     */
    static final DataTicket<String> ACTIE = DataTicket.create("guhs_safari_dier_actie", String.class);
    /**
     * An empty string here means the night-eyes layer has no render type.
     */
    static final DataTicket<String> NACHTOGEN = DataTicket.create("guhs_safari_dier_nachtogen", String.class);

    /** Of een bestand bestaat is geen beslissing die je elke frame opnieuw hoeft te maken. */
    private static final Map<String, Boolean> BESTAAT = new ConcurrentHashMap<>();

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(SafariFeature.DIER.get(), DierRenderer::new));
        // Bij het herladen van de pakketten wordt de cache geleegd.
        modBus.addListener((AddClientReloadListenersEvent event) ->
                event.addListener(Guhs.id("safari_dieren"), (ResourceManagerReloadListener) rm -> BESTAAT.clear()));
    }

    /**
     * Both found and missing results are cached per path. Each path queries the resource manager
     * only once between reloads, and after that the map answers directly.
     */
    static boolean bestaat(String pad) {
        return BESTAAT.computeIfAbsent(pad, p -> Minecraft.getInstance().getResourceManager()
                .getResource(Guhs.id(p)).isPresent());
    }

    /**
     * These three helpers only build a path within the mod's own namespace and ask bestaat whether
     * it exists.
     */
    static boolean geo(String naam) {
        return bestaat("geckolib/models/entity/safari/" + naam + ".geo.json");
    }

    static boolean textuur(String naam) {
        return bestaat("textures/entity/safari/" + naam + ".png");
    }

    static boolean animatie(String naam) {
        return bestaat("geckolib/animations/entity/safari/" + naam + ".animation.json");
    }

    /** Kiest soort_variant als dat bestaat, anders de soort. */
    static String kies(String soort, String variant, Predicate<String> heeft) {
        // For example, soort "zebra" with variant "baby" tests "zebra_baby". If that file is
        // absent it returns "zebra" without checking that one, so callers check the result again.
        return heeft.test(soort + "_" + variant) ? soort + "_" + variant : soort;
    }

    public static class DierRenderer extends GeoEntityRenderer<SafariDier, LivingEntityRenderState> {

        public DierRenderer(EntityRendererProvider.Context context) {
            // The model id given here is only the constructor argument. The overridden getters
            // below build the real paths from the render state.
            super(context, new DefaultedEntityGeoModel<SafariDier>(Guhs.id("safari/_leeg")) {
                @Override
                public void addAdditionalStateData(SafariDier dier, @Nullable Object related, GeoRenderState state) {
                    String soort = dier.soort();
                    String variant = dier.variant();

                    // Model: de variant als die bestaat, anders de soort; leeg als geen van beide bestaat.
                    String g = kies(soort, variant, SafariClient::geo);
                    // kies can return the bare soort even when that file is missing, so the file
                    // is checked again and an empty string makes the model getter fall back.
                    state.addGeckolibData(MODEL, geo(g) ? g : "");

                    // Textuur: eerst de kleur, dan de slaaptextuur, dan de gewone; leeg als er geen is.
                    String t = kies(soort, variant, SafariClient::textuur);
                    String kleur = dier.kleur();
                    String gekleurd = t + "_" + kleur;
                    // If the base texture is missing, the result is always empty. Otherwise a
                    // colour texture (non-empty kleur with an existing file) wins over the sleep
                    // texture, and the sleep texture wins over the plain one. For example, kleur
                    // "wit" with zebra_wit.png present picks "zebra_wit" even while the animal
                    // sleeps.
                    String gekozen = !textuur(t) ? ""
                            : !kleur.isEmpty() && textuur(gekleurd) ? gekleurd
                            : dier.slaapt() && textuur(t + "_slaap") ? t + "_slaap" : t;
                    state.addGeckolibData(TEXTUUR, gekozen);
                    ParkData.Soort info = ParkData.get().soort(soort);
                    // Zonder eigen babymodel wordt de baby verkleind getekend.
                    boolean kleineBaby = variant.equals("baby") && !g.endsWith("_baby");
                    float soortSchaal = info == null ? 1.0F : info.schaal();
                    // Baby scale times species scale. For example, schaal 1.2 with babySchaal 0.5
                    // gives 0.6 for a shrunk baby and 1.2 for an adult. Without park info, a baby
                    // gets 0.55 and an adult 1.0.
                    state.addGeckolibData(SCHAAL, (kleineBaby ? info == null ? 0.55F : info.babySchaal() : 1.0F) * soortSchaal);
                    // The glow mask is looked up next to the chosen texture, so colour and sleep
                    // textures need their own _glowmask file.
                    state.addGeckolibData(GLOED, !gekozen.isEmpty() && textuur(gekozen + "_glowmask"));
                    // Bepaalt welke prop getekend wordt.
                    state.addGeckolibData(ACTIE, dier.actie());
                    // Wakker in het donker: de nachtogen, als die textuur bestaat.
                    boolean nacht = !dier.slaapt() && dier.level().isDarkOutside()
                            && textuur(t + "_nachtogen");
                    state.addGeckolibData(NACHTOGEN, nacht ? t + "_nachtogen" : "");
                }

                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    String g = state.getOrDefaultGeckolibData(MODEL, "");
                    return g.isEmpty() ? buildFormattedModelPath(Guhs.id("pluisegeltje"))
                            : buildFormattedModelPath(Guhs.id("safari/" + g));
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    String t = state.getOrDefaultGeckolibData(TEXTUUR, "");
                    return t.isEmpty() ? buildFormattedTexturePath(Guhs.id("pluisegeltje"))
                            : buildFormattedTexturePath(Guhs.id("safari/" + t));
                }

                @Override
                public Identifier getAnimationResource(SafariDier dier) {
                    // The animation is worked out from the entity itself rather than from the
                    // render state, and falls back to _leeg when neither file exists.
                    String a = kies(dier.soort(), dier.variant(), SafariClient::animatie);
                    return buildFormattedAnimationPath(Guhs.id("safari/" + (animatie(a) ? a : "_leeg")));
                }
            });
            this.shadowRadius = 0.5F;
            // Gloedlaag, alleen als er een glowmask bij de textuur bestaat.
            withRenderLayer(new AutoGlowingGeoLayer<SafariDier, Void, LivingEntityRenderState>(this) {
                @Override
                @Nullable
                protected RenderType getRenderType(LivingEntityRenderState state) {
                    // Boolean.TRUE.equals also handles a missing value. Without a glow mask this
                    // layer gets no render type.
                    return Boolean.TRUE.equals(state.getOrDefaultGeckolibData(GLOED, false))
                            ? super.getRenderType(state) : null;
                }
            });
            // Nachtogen-laag: tekent de nachtogen-textuur als ogen; zonder nachtogen geen laag.
            withRenderLayer(new AutoGlowingGeoLayer<SafariDier, Void, LivingEntityRenderState>(this) {
                @Override
                protected Identifier getTextureResource(LivingEntityRenderState state) {
                    // The NACHTOGEN value is used as a file name. getRenderType only calls this
                    // for a non-empty value.
                    return Guhs.id("textures/entity/safari/" + state.getOrDefaultGeckolibData(NACHTOGEN, "") + ".png");
                }

                @Override
                @Nullable
                protected RenderType getRenderType(LivingEntityRenderState state) {
                    // The night-eyes texture is drawn with the eyes render type.
                    return state.getOrDefaultGeckolibData(NACHTOGEN, "").isEmpty() ? null
                            : RenderTypes.eyes(getTextureResource(state));
                }
            });
        }

        /** Schaalt het model met de schaal van dit dier. */
        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale,
                                        float heightScale) {
            // 1.0 is the default when no scale was stored, which leaves GeckoLib's own scale
            // unchanged.
            float f = info.getOrDefaultGeckolibData(SCHAAL, 1.0F);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }

        /**
         * De kop volgt de blik; van de props wordt alleen die van de huidige actie getekend, het
         * bundeltje nooit.
         */
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
            String actie = info.getOrDefaultGeckolibData(ACTIE, "");
            // Bones are handled one by one. bundeltje and its children are always hidden. A prop_
            // bone is shown only when its suffix equals the action: action "eten" shows prop_eten
            // and hides every other prop, and an empty action hides them all. Other bones are left
            // alone.
            for (GeoBone bone : info.model().boneLookup().get().values()) {
                if (bone.name().equals("bundeltje")) {
                    bones.get(bone).skipRender(true).skipChildrenRender(true);
                    continue;
                }
                if (bone.name().startsWith("prop_")) {
                    boolean weg = !bone.name().substring("prop_".length()).equals(actie);
                    bones.get(bone).skipRender(weg).skipChildrenRender(weg);
                }
            }
        }
    }

    private SafariClient() {
    }
}
