/*
 * Draws the zone-8 NPCs with a model, texture and size chosen per look, while every other NPC
 * keeps the inherited model. The NPC id comes from the translatable key of the custom name and is
 * looked up in LOOKS. addRenderData stores that id and a scale factor on the render state. The
 * wrapping GeoModel reads the id back from the state to choose model and texture, and
 * scaleModelForRender multiplies by the stored factor. A non-zone-8 NPC gets an empty id, so each
 * lookup falls back to the wrapped model.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.client;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.client.WolkwachtGuhRenderer;

/**
 * Renderer voor de zone-8-NPC's: per look een eigen model, textuur en schaal. Andere NPC's
 * vallen terug op het gewone model.
 */
public class Z8NpcRenderer extends WolkwachtGuhRenderer {

    /** Eén look: welk model en welke textuur, en hoe groot. */
    public record Look(String naam, float schaal) {
        /**
         * A look uses this id both as its model and as its animation resource (see
         * getAnimationResource below).
         */
        Identifier model() {
            return Guhs.id("entity/vadsrijk/zone8/npc/" + naam);
        }

        Identifier textuur() {
            return Guhs.id("textures/vadsrijk/zone8/npc/" + naam + ".png");
        }
    }

    /** NPC-id (de naamsleutel zonder voorvoegsel) → look. */
    public static final Map<String, Look> LOOKS = new ConcurrentHashMap<>();

    /**
     * Only this prefix is stripped; the "z8_" part stays, so "vadsrijk.npc.naam.z8_bram" gives
     * "z8_bram", which matches the keys in LOOKS.
     */
    private static final String NAAM = "vadsrijk.npc.naam.";

    /**
     * Holds the look id, or "" when there is no look; EIGEN holds the scale factor computed in
     * addRenderData.
     */
    static final DataTicket<String> LOOK = DataTicket.create("guhs_vr_z8_npclook", String.class);
    static final DataTicket<Float> EIGEN = DataTicket.create("guhs_vr_z8_npcschaal", Float.class);

    static {
        // Keys are full NPC ids, including "z8_"; a "_na" entry is its own look with its own model
        // and texture.
        LOOKS.put("z8_bram", new Look("bram", 0.8F));
        LOOKS.put("z8_odette", new Look("odette", 0.8F));
        LOOKS.put("z8_loof", new Look("loof", 0.85F));
        LOOKS.put("z8_graafgraaf", new Look("graafgraaf", 0.85F));
        LOOKS.put("z8_rechtdoor", new Look("rechtdoor", 0.85F));
        LOOKS.put("z8_kluit", new Look("kluit", 0.85F));
        LOOKS.put("z8_donker", new Look("donker", 0.85F));
        LOOKS.put("z8_brie", new Look("brie", 0.75F));
        LOOKS.put("z8_brie_na", new Look("brie_na", 0.75F));
        LOOKS.put("z8_streng", new Look("streng", 0.8F));
        LOOKS.put("z8_streng_na", new Look("streng_na", 0.8F));
        LOOKS.put("z8_elf", new Look("elf", 0.85F));
    }

    /**
     * Null while the superclass constructor runs, because fields are assigned only after
     * super(...) returns; getGeoModel covers that window.
     */
    @Nullable
    private final GeoModel<GuhEntity> omhulsel;

    public Z8NpcRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Captured before omhulsel is set, so this is the inherited model; the wrapper passes
        // everything else on to it.
        GeoModel<GuhEntity> org = super.getGeoModel();
        this.omhulsel = new GeoModel<>() {
            @Override
            public Identifier getModelResource(GeoRenderState state) {
                // Uses the id stored by addRenderData, because only the render state is available
                // here, not the entity.
                Look l = look(state);
                return l == null ? org.getModelResource(state) : l.model();
            }

            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                Look l = look(state);
                return l == null ? org.getTextureResource(state) : l.textuur();
            }

            @Override
            public Identifier getAnimationResource(GuhEntity guh) {
                // Here the entity is available, so the look is found from the name directly.
                Look l = LOOKS.get(id(guh));
                return l == null ? org.getAnimationResource(guh) : l.model();
            }

            @Override
            public Identifier[] getAnimationResourceFallbacks(GuhEntity guh) {
                return org.getAnimationResourceFallbacks(guh);
            }

            @Override
            public void addAdditionalStateData(GuhEntity guh, Object related, GeoRenderState state) {
                org.addAdditionalStateData(guh, related, state);
            }

            @Override
            public BakedGeoModel getBakedModel(Identifier id) {
                return org.getBakedModel(id);
            }

            @Override
            public Animation getBakedAnimation(GuhEntity guh, String name) {
                // A look NPC uses GeoModel's own getBakedAnimation instead of the wrapped model's;
                // other NPCs keep the wrapped model's behaviour.
                return LOOKS.containsKey(id(guh))
                        ? super.getBakedAnimation(guh, name)
                        : org.getBakedAnimation(guh, name);
            }
        };
    }

    /** Het zone-8-NPC-id uit de naamsleutel, of "" als dit geen zone-8-NPC is. */
    public static String id(GuhEntity guh) {
        // Only a RijkGuh whose custom name is a translatable key starting with the prefix plus
        // "z8_" counts; a literal name or any other key gives "".
        if (guh instanceof RijkGuh) {
            Component n = guh.getCustomName();
            if (n != null && n.getContents() instanceof TranslatableContents t
                    && t.getKey().startsWith(NAAM + "z8_")) {
                return t.getKey().substring(NAAM.length());
            }
        }
        return "";
    }

    @Nullable
    static Look look(GeoRenderState state) {
        // A state with no LOOK data yields "", which is treated the same as no look.
        String id = state.getOrDefaultGeckolibData(LOOK, "");
        return id.isEmpty() ? null : LOOKS.get(id);
    }

    @Override
    public GeoModel<GuhEntity> getGeoModel() {
        // During super(...) omhulsel is still null, so the inherited model is returned then.
        return omhulsel == null ? super.getGeoModel() : omhulsel;
    }

    @Override
    public void addRenderData(GuhEntity guh, @Nullable Void relatedObject, LivingEntityRenderState state,
                              float partialTick) {
        // The inherited render data is stored first; the look data and the clothes clear come
        // after it.
        super.addRenderData(guh, relatedObject, state, partialTick);
        String id = id(guh);
        Look l = id.isEmpty() ? null : LOOKS.get(id);
        GuhRenderFrame frame = GuhRenderer.frame(state);
        // Storing "" rather than skipping the value makes look(state) return null for this pass.
        state.addGeckolibData(LOOK, l == null ? "" : id);
        // Gedeeld door de eigen schaal van de entity, zodat de look-schaal de eindgrootte bepaalt.
        state.addGeckolibData(EIGEN, l == null ? 1F : l.schaal() / Math.max(0.1F, guh.getScale()));
        // Een look draagt geen losse kleding.
        if (l != null && frame != null) frame.clothes.clear();
    }

    @Override
    public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale,
                                    float heightScale) {
        // Worked example: a look of 0.8 on an entity of scale 2 stores 0.4; a scale of 0 is
        // clamped to 0.1, giving 8. Without stored data the factor is 1 and the size is unchanged.
        float f = info.getOrDefaultGeckolibData(EIGEN, 1F);
        super.scaleModelForRender(info, widthScale * f, heightScale * f);
    }
}
