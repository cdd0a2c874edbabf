package nl.qualero.guhs.feature.vadsrijk.imker.client;

import com.geckolib.constant.DefaultAnimations;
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
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.imker.ImkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.imker.MikaImker;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Drie renderers: de imker en zijn twee doelen (korf en rookpot), elk op een eigen geo-model.
 *
 * De imker krijgt via <code>GIET</code> mee of hij giet, en verbergt daarnaar de roker of
 * het honingblik; de korf krijgt via <code>STAND</code> zijn stand mee en kiest daarmee
 * een grauwe textuur.
 */
public final class ImkerClient {
    /** Render-data: de stand van een doel en of de imker giet. */
    private static final DataTicket<Integer> STAND =
            DataTicket.create("guhs_vr_z3imker_stand", Integer.class);
    /**
     * Tickets carry entity values into the render state, because the model only sees the state.
     */
    private static final DataTicket<Boolean> GIET = DataTicket.create("guhs_vr_z3imker_giet", Boolean.class);

    private ImkerClient() {
    }

    public static void init(IEventBus modBus) {
        // Renderers are registered on the mod event bus.
        modBus.addListener(ImkerClient::renderers);
    }

    /** Relatieve pad-builder voor imker-texturen. */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/z3imker/" + naam + ".png");
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(ImkerRegistry.MIKA.get(), MikaRenderer::new);
        // korf en rookpot delen één renderer, met eigen model, textuur en schaal
        e.registerEntityRenderer(ImkerRegistry.KORF.get(), ctx -> new DoelRenderer(
                ctx, "vr_z3_imker_korf", "korf", 1.4f, true));
        e.registerEntityRenderer(ImkerRegistry.ROOKPOT.get(), ctx -> new DoelRenderer(
                ctx, "vr_z3_imker_rookpot", "rookpot", 1.2f, false));
    }

    /** De imker zelf: de kop volgt de kijkrichting, en naar gelang hij giet
     *  blijft de roker of het honingblik verborgen. */
    static final class MikaRenderer extends GeoEntityRenderer<MikaImker, LivingEntityRenderState> {
        MikaRenderer(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<MikaImker>(Guhs.id("vr_z3_imker_mika")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex("mika_imker");
                }
            });
            withScale(1.9f);
        }

        @Override
        public void addRenderData(MikaImker m, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            // This is captured each frame, because the bone hook only reads the render state.
            state.addGeckolibData(GIET, m.giet());
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            DefaultAnimations.hardcodedHeadRotation(info, bones, "head");
            // A missing or null value counts as not pouring.
            boolean giet = Boolean.TRUE.equals(info.getOrDefaultGeckolibData(GIET, false));
            // While pouring the smoker is hidden, otherwise the honey tin is. ifPresent skips the
            // step if the bone doesn't exist.
            bones.ifPresent(giet ? "roker" : "honingblik", s -> s.skipRender(true).skipChildrenRender(true));
        }
    }

    /** Korf en rookpot: waar grauwt aan staat, volgt de textuur de stand
     *  (stand 1 → <code>_grauw1</code>, stand 2 en hoger → <code>_grauw2</code>). */
    static final class DoelRenderer extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        DoelRenderer(EntityRendererProvider.Context ctx, String model, String textuur, float schaal, boolean grauwt) {
            super(ctx, new DefaultedEntityGeoModel<Z3Doel>(Guhs.id(model)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Renderers built with grauwt false never read the stand.
                    if (!grauwt) return tex(textuur);
                    int s = state.getOrDefaultGeckolibData(STAND, 0);
                    // A stand of 0 or below keeps the base texture. 1 gives _grauw1, and 3 gives
                    // _grauw2 through the min. Without render data the default 0 applies.
                    return tex(s <= 0 ? textuur : textuur + "_grauw" + Math.min(2, s));
                }
            });
            withScale(schaal);
            shadowRadius = 0.6f;
        }

        @Override
        public void addRenderData(Z3Doel d, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            // The stand is read every frame, so the texture follows changes right away.
            state.addGeckolibData(STAND, d.stand());
        }
    }
}
