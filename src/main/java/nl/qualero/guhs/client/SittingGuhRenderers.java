/*
 * Renders every guh npc through one GeckoLib renderer whose model, texture, animations, glow and
 * translucency are chosen per Kind from static maps and sets. addRenderData stores the kind and,
 * when that kind has an Animator, the bone change it computes for this frame. The Model then
 * resolves file paths from the stored kind, and adjustModelBonesForRender applies the stored bone
 * change after the head rotation. A kind without an entry in NPC_MODELEN falls back to the sitting
 * guh model, with a texture of its own.
 */
package nl.qualero.guhs.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;

/**
 * De npc-guhs: per soort een eigen model en eigen animaties, gezet door de features die de soort
 * hebben. Een soort zonder eigen model is een zittende guh (met zijn kop op de grond), met een
 * textuur per soort.
 */
public final class SittingGuhRenderers {
    /** Per soort een botaanpassing voor dit beeld, uit de npc en zijn leeftijd in ticks. */
    @FunctionalInterface
    public interface Animator {
        Consumer<BoneSnapshots> animate(GuhNpcEntity npc, float tick);
    }

    /** Per soort het eigen model ("entity/..."; model, textuur en animaties heten zo). */
    public static final Map<GuhNpcEntity.Kind, Identifier> NPC_MODELEN =
            Collections.synchronizedMap(new EnumMap<>(GuhNpcEntity.Kind.class));
    /** Per soort een ander animatiebestand dan dat van het model. */
    public static final Map<GuhNpcEntity.Kind, Identifier> NPC_ANIMATIES =
            Collections.synchronizedMap(new EnumMap<>(GuhNpcEntity.Kind.class));
    /**
     * For each kind, builds the bone change for one frame from the npc and its age in ticks plus
     * the partial tick.
     */
    public static final Map<GuhNpcEntity.Kind, Animator> NPC_ANIMATORS =
            Collections.synchronizedMap(new EnumMap<>(GuhNpcEntity.Kind.class));
    /** Soorten met een gloeiende laag (de _glowmask van hun textuur). */
    public static final Set<GuhNpcEntity.Kind> NPC_GLOED =
            Collections.synchronizedSet(EnumSet.noneOf(GuhNpcEntity.Kind.class));
    /** Soorten die doorschijnend getekend worden. */
    public static final Set<GuhNpcEntity.Kind> NPC_DOORZICHTIG =
            Collections.synchronizedSet(EnumSet.noneOf(GuhNpcEntity.Kind.class));

    /** Het model van de zittende guh, voor soorten zonder eigen model. */
    private static final Identifier ZITTEND = Guhs.id("entity/sitting_guh");

    private static final DataTicket<GuhNpcEntity.Kind> KIND = DataTicket.create("guhs_npc_kind", GuhNpcEntity.Kind.class);
    /**
     * The double cast is needed because Consumer.class carries no generic type; at runtime the
     * ticket only knows Consumer.
     */
    @SuppressWarnings("unchecked")
    private static final DataTicket<Consumer<BoneSnapshots>> BOTTEN =
            DataTicket.create("guhs_npc_botten", (Class<Consumer<BoneSnapshots>>) (Class<?>) Consumer.class);

    private SittingGuhRenderers() {}

    /** Of de kop van deze soort op de grond ligt: zo bij de zittende guh (geen eigen model). */
    public static boolean kopOpDeGrond(GuhNpcEntity.Kind kind) {
        return !NPC_MODELEN.containsKey(kind);
    }

    private static Identifier pad(@Nullable GuhNpcEntity.Kind kind) {
        // A null kind and a kind without its own model both resolve to ZITTEND.
        Identifier eigen = kind == null ? null : NPC_MODELEN.get(kind);
        return eigen != null ? eigen : ZITTEND;
    }

    private static Identifier bestand(Identifier pad, String map, String einde) {
        // Joins folder, path and suffix within the same namespace. For example, ZITTEND with
        // geckolib/models/ and .geo.json gives the path
        // geckolib/models/entity/sitting_guh.geo.json.
        return Identifier.fromNamespaceAndPath(pad.getNamespace(), map + pad.getPath() + einde);
    }

    /** Het model van een npc: het eigen model van zijn soort, of de zittende guh. */
    static final class Model extends GeoModel<GuhNpcEntity> {
        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return bestand(pad(state.getGeckolibData(KIND)), "geckolib/models/", ".geo.json");
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            GuhNpcEntity.Kind kind = state.getGeckolibData(KIND);
            // Kinds without their own model share the sitting model, but each gets a texture named
            // after kind.id(); a kind with its own model uses the texture at its model's path.
            if (kind != null && !NPC_MODELEN.containsKey(kind)) {
                return Guhs.id("textures/entity/sitting_guh_" + kind.id() + ".png");
            }
            return bestand(pad(kind), "textures/", ".png");
        }

        @Override
        public Identifier getAnimationResource(GuhNpcEntity npc) {
            // Reads the kind from the npc itself rather than from the render state; an
            // NPC_ANIMATIES entry overrides the model path for the animation file only.
            Identifier eigen = NPC_ANIMATIES.get(npc.getKind());
            return bestand(eigen != null ? eigen : pad(npc.getKind()), "geckolib/animations/", ".animation.json");
        }
    }

    /** De renderer van alle npc-guhs. */
    public static class NpcRenderer extends GeoEntityRenderer<GuhNpcEntity, LivingEntityRenderState> {
        public NpcRenderer(EntityRendererProvider.Context context) {
            super(context, new Model());
            this.shadowRadius = 0.4f;
            withRenderLayer(new AutoGlowingGeoLayer<>(this) {
                @Override
                public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
                    // The glow layer renders only for kinds in NPC_GLOED, and a missing kind is
                    // never contained in that set.
                    if (NPC_GLOED.contains(info.getGeckolibData(KIND))) super.submitRenderTask(info, collector);
                }
            });
        }

        @Override
        public void addRenderData(GuhNpcEntity npc, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            GuhNpcEntity.Kind kind = npc.getKind();
            state.addGeckolibData(KIND, kind);
            Animator animator = kind == null ? null : NPC_ANIMATORS.get(kind);
            // The bone change is computed here, when the render data is collected, and stored as
            // null when the kind has no animator. The tick is tickCount plus partialTick, so 120
            // and 0.25 give 120.25.
            state.addGeckolibData(BOTTEN, animator == null ? null : animator.animate(npc, npc.tickCount + partialTick));
        }

        @Override
        @Nullable
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // A kind not listed in NPC_DOORZICHTIG keeps the normal render type.
            return NPC_DOORZICHTIG.contains(state.getGeckolibData(KIND))
                    ? RenderTypes.entityTranslucent(texture) : super.getRenderType(state, texture);
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
            DefaultAnimations.hardcodedHeadRotation(info, snapshots, "head");
            Consumer<BoneSnapshots> botten = info.getGeckolibData(BOTTEN);
            // Applied after the head rotation, so an animator can override the head bone.
            if (botten != null) botten.accept(snapshots);
        }
    }
}
