/*
 * Registers the client renderers for the zone 9 boss wolf and its three kinds of targets, and
 * hides the wolf's name tag in some states. Each frame, addRenderData copies values from the
 * entity into the render state as GeckoLib data tickets. StandModel then reads STAND from that
 * state to pick a model and texture name from its ordered list. The Wolf renderer also reads NIEST
 * to decide whether the adem bone is drawn. Both readers fall back to a default when a ticket is
 * missing, so a frame without data renders index 0 with the breath hidden.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone9.bazen.GroteBozeWolf;
import nl.qualero.guhs.feature.vadsrijk.zone9.bazen.Z9BazenRegistry;

/** Client: renderers voor de Z9-bazen en hun doelwitten. */
public final class Z9BazenClient {

    /** Model-index: kleed van de grote boze wolf of stand van een doelwit. */
    static final DataTicket<Integer> STAND = DataTicket.create("guhs_vr_z9_stand", Integer.class);
    /** Niest de grote boze wolf dit frame. */
    static final DataTicket<Boolean> NIEST = DataTicket.create("guhs_vr_z9_niest", Boolean.class);

    /**
     * Shared path segment used in the animation, model and texture identifiers built below, so
     * every name needs files under the matching folders.
     */
    private static final String MAP = "vadsrijk/zone9/bazen/";

    private Z9BazenClient() {}

    /**
     * Renderers go on the mod bus passed in, while the name tag listener goes on the global
     * NeoForge bus, where RenderNameTagEvent is fired.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Z9BazenRegistry.WOLF.get(), Wolf::new);
            // Only the roof piece gets several names, so only its Doel renderer passes the
            // target's stand through; the single-name targets always draw their one model.
            e.registerEntityRenderer(Z9BazenRegistry.DAKSTUK.get(),
                    c -> new Doel(c, 1.0f, "dakstuk_wafel", "dakstuk_kaas", "dakstuk_peperkoek"));
            e.registerEntityRenderer(Z9BazenRegistry.ZAKDOEK.get(), c -> new Doel(c, 1.1f, "zakdoek"));
            e.registerEntityRenderer(Z9BazenRegistry.KLUWEN.get(), c -> new Doel(c, 1.1f, "kluwen"));
        });

        // Naamplaatje van de wolf verbergen in houding 0/2 of nadat hij geplofd is.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent e) -> {
            // LOWEST priority makes this listener run after the others, so its FALSE wins over
            // what they set; in every other case the event's value is left as it was.
            if (e.getEntity() instanceof GroteBozeWolf w
                    && (w.houding() == 0 || w.houding() == 2 || w.geplofd())) {
                e.setCanRender(TriState.FALSE);
            }
        });
    }

    // ---------------------------------------------------------------------
    /** Model en textuur gekozen op STAND uit een lijst namen. */
    static class StandModel<T extends LivingEntity & GeoEntity> extends DefaultedEntityGeoModel<T> {
        /**
         * Ordered by stand index; index 0 is also used when no STAND value was stored.
         */
        private final String[] namen;

        /**
         * The animation id is built from anim, while namen only chooses the model and texture
         * files.
         */
        StandModel(String anim, String... namen) {
            super(Guhs.id(MAP + anim));
            this.namen = namen;
        }

        private String naam(GeoRenderState state) {
            // Out-of-range indices are clamped rather than failing: with the four wolf names, 7
            // gives index 3 (wolf_sjaal) and -2 gives index 0 (wolf).
            int i = state.getOrDefaultGeckolibData(STAND, 0);
            return namen[Math.max(0, Math.min(namen.length - 1, i))];
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            // For example, kleed 1 resolves to entity/vadsrijk/zone9/bazen/wolf_oma.
            return Guhs.id("entity/" + MAP + naam(state));
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return Guhs.id("textures/" + MAP + naam(state) + ".png");
        }
    }

    /** De grote boze wolf — kleed kiest het model (wolf → oma → leeg → sjaal). */
    static class Wolf extends GeoEntityRenderer<GroteBozeWolf, LivingEntityRenderState> {
        Wolf(EntityRendererProvider.Context ctx) {
            // Kleed values 0 to 3 map in order to these four names, and all of them share the wolf
            // animation.
            super(ctx, new StandModel<>("wolf", "wolf", "wolf_oma", "wolf_leeg", "wolf_sjaal"));
            withScale(1.36f);
            shadowRadius = 1.6f;
        }

        @Override
        public void addRenderData(GroteBozeWolf w, @Nullable Void related,
                                  LivingEntityRenderState state, float partialTick) {
            // Stored anew each frame; StandModel and adjustModelBonesForRender read only these
            // copies, not the entity itself.
            state.addGeckolibData(STAND, w.kleed());
            state.addGeckolibData(NIEST, w.niest());
        }

        @Override
        protected AABB getBoundingBoxForCulling(GroteBozeWolf w) {
            // Culling uses the hitbox grown by 4 blocks on every side, so the wolf keeps rendering
            // while only that wider box is in view.
            return w.getBoundingBox().inflate(4.0);
        }

        /**
         * A missing NIEST counts as not sneezing, so the bone is hidden by default; ifPresent
         * leaves models without an adem bone untouched.
         */
        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // De adem-bone is alleen zichtbaar terwijl de wolf niest.
            if (!info.getOrDefaultGeckolibData(NIEST, false)) bones.ifPresent("adem", s -> s.skipRender(true));
        }
    }

    /** Een simpel doelwit — standen-modellen wisselen met de stand-variabele. */
    static class Doel extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        /**
         * True only when more than one name was given, as for the roof piece.
         */
        private final boolean standen;

        Doel(EntityRendererProvider.Context ctx, float schaal, String... namen) {
            // The first name also serves as the animation base, so zakdoek uses zakdoek for both.
            super(ctx, new StandModel<>(namen[0], namen));
            standen = namen.length > 1;
            withScale(schaal);
            shadowRadius = 0.4f;
        }

        @Override
        public void addRenderData(Z3Doel d, @Nullable Void related,
                                  LivingEntityRenderState state, float partialTick) {
            // Single-model targets always send 0 whatever their stand is; a roof piece with stand
            // 2 draws dakstuk_peperkoek.
            state.addGeckolibData(STAND, standen ? d.stand() : 0);
        }
    }
}
