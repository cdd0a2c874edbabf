/*
 * Registers client renderers for the floating creatures on the mod event bus, binding each entity
 * type to a GeckoLib renderer. One entity type gets a renderer that draws nothing, and four types
 * share one generic renderer that takes a model name and shadow radius. The jellyfish renderer
 * blends translucently and adds a glow layer. The whale renderer copies a furnishing bitmask and a
 * flag index into the render state in addRenderData, then reads them back in
 * adjustModelBonesForRender to show or hide named bones.
 */
package nl.qualero.guhs.feature.einde2.zwevers.client;

import com.geckolib.constant.DefaultAnimations;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.Elementdier;
import nl.qualero.guhs.feature.einde2.zwevers.KruimelkwalEntity;
import nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity;

/** Registreert de renderers van de zwevers. */
public final class E2ZweversClient {

    /**
     * Must be called with the mod bus before the renderer registration event fires, or none of
     * these entity types get a renderer.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(E2ZweversClient::renderers);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(E2ZweversFeature.KRUIMELKWAL.get(), KwalRenderer::new);
        event.registerEntityRenderer(E2ZweversFeature.LEEGTEWALVISGUH.get(), WalvisRenderer::new);
        // NoopRenderer gives this type a registered renderer that draws nothing.
        event.registerEntityRenderer(E2ZweversFeature.LEEGTEWALVISGUH_RUG.get(), NoopRenderer::new);
        // de vier elementdieren delen één generieke renderer.
        event.registerEntityRenderer(E2ZweversFeature.VLEERMUIS_LEMURGUH.get(), c -> new DierRenderer<>(c, "vleermuis_lemurguh", 0.22f));
        event.registerEntityRenderer(E2ZweversFeature.OTTER_PINGUINGUH.get(), c -> new DierRenderer<>(c, "otter_pinguinguh", 0.30f));
        event.registerEntityRenderer(E2ZweversFeature.DAS_MOLGUH.get(), c -> new DierRenderer<>(c, "das_molguh", 0.42f));
        event.registerEntityRenderer(E2ZweversFeature.SCHILDPAD_EENDGUH.get(), c -> new DierRenderer<>(c, "schildpad_eendguh", 0.28f));
    }

    /** Generieke dierrenderer. */
    public static class DierRenderer<T extends Elementdier> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * The id built from naam picks the model, and schaduw becomes the shadow radius.
         */
        public DierRenderer(EntityRendererProvider.Context context, String naam, float schaduw) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id(naam)));
            this.shadowRadius = schaduw;
        }

        /** Draait het hoofd-bot mee met de kijkrichting van het wezen. */
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // The model must contain a bone named "head" for the rotation to have any effect.
            DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
        }
    }

    public static class KwalRenderer extends GeoEntityRenderer<KruimelkwalEntity, LivingEntityRenderState> {
        public KwalRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("kruimelkwal")));
            this.shadowRadius = 0.2f;
            // Adds a glow layer drawn on top of the normal model.
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }

        @Nullable
        @Override
        public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
            // A translucent type lets the texture's alpha channel blend with what is behind the
            // jellyfish.
            return RenderTypes.entityTranslucent(texture);
        }
    }

    public static class WalvisRenderer extends GeoEntityRenderer<LeegtewalvisguhEntity, LivingEntityRenderState> {
        public WalvisRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("leegtewalvisguh")));
            // A radius of 0 means no shadow is drawn.
            this.shadowRadius = 0f;
            withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }

        @Override
        protected boolean affectedByCulling(LeegtewalvisguhEntity walvis) {
            // Returning false keeps the whale drawn even when its bounding box falls outside the
            // view frustum.
            return false;
        }

        // Data-tickets: inrichting (bitmasker) en vlag-index reizen mee via addRenderData.
        private static final com.geckolib.constant.dataticket.DataTicket<Integer> INRICHTING =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_einde2_walvis_inrichting", Integer.class);
        /**
         * Each ticket is a typed key: the value stored under it in addRenderData is read back with
         * the same key when bones are adjusted.
         */
        private static final com.geckolib.constant.dataticket.DataTicket<Integer> VLAG =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_einde2_walvis_vlag", Integer.class);

        /** Bit i van de inrichting zet het bot "inr_" + DELEN[i] aan. */
        public static final String[] DELEN = {"huisje", "kisten", "bed", "tuin", "lantaarns", "vlag"};
        /**
         * Must equal the number of bones named "inr_vlag_0" to "inr_vlag_5".
         */
        public static final int VLAGGEN = 6; // zes vlagkleuren

        @Override
        public void addRenderData(LeegtewalvisguhEntity walvis, @Nullable Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
            // Calling super first keeps GeckoLib's own per-frame data in the render state.
            super.addRenderData(walvis, relatedObject, renderState, partialTick);
            // These values are copied from the entity on every frame.
            renderState.addGeckolibData(INRICHTING, walvis.inrichting());
            renderState.addGeckolibData(VLAG, walvis.vlag());
        }

        /** Toont alleen de ingerichte onderdelen en de vlag van de gekozen kleur. */
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            Integer delen = info.getGeckolibData(INRICHTING);
            Integer vlag = info.getGeckolibData(VLAG);
            // With no bitmask, d is 0 and every furnishing bone is hidden.
            int d = delen == null ? 0 : delen;
            for (int i = 0; i < DELEN.length; i++) {
                // Example: d = 5 (binary 101) sets bits 0 and 2, so "inr_huisje" and "inr_bed"
                // show and the other four hide.
                final boolean aan = (d & (1 << i)) != 0;
                // ifPresent skips names the model lacks, and hiding the children too removes
                // everything nested under a part.
                bones.ifPresent("inr_" + DELEN[i], b -> b.skipRender(!aan).skipChildrenRender(!aan));
            }
            // enkel de vlag van de gekozen kleur is zichtbaar.
            int kleur = vlag == null ? 0 : Math.floorMod(vlag, VLAGGEN);
            // floorMod keeps the index in 0..5 even for negative input: vlag 8 gives 2, and -1
            // gives 5.
            for (int i = 0; i < VLAGGEN; i++) {
                final boolean deze = (i == kleur);
                // Only the bone itself is toggled, and the whole flag group still depends on bit 5
                // of the bitmask above.
                bones.ifPresent("inr_vlag_" + i, b -> b.skipRender(!deze));
            }
        }
    }

    /**
     * The private constructor stops instantiation, since everything here is static.
     */
    private E2ZweversClient() {}
}
