/*
 * Client setup for the land animals. On the renderer registration event, each type gets the same
 * GeckoLib LanddierRenderer with its own asset name and shadow size. init must be given the mod
 * bus, or the listener never fires.
 */
package nl.qualero.guhs.feature.landdiertjes.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.landdiertjes.Landdiertje;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;

/** Clientkant van de landdiertjes: de renderer die elk landdiertje gebruikt. */
public final class LanddiertjesClient {

    private LanddiertjesClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The name string must match the asset folder; the shadow radius is 0.4 for the
            // shuckle and 0.3 for the smaller guh_konijntje.
            e.registerEntityRenderer(LanddiertjesFeature.SHUCKLE.get(), c -> new LanddierRenderer<>(c, "shuckle", 0.4F));
            e.registerEntityRenderer(LanddiertjesFeature.GUH_KONIJNTJE.get(), c -> new LanddierRenderer<>(c, "guh_konijntje", 0.3F));
        });
    }

    /** Tekent een landdiertje met het model, de textuur en de animaties onder {@code landdiertjes/<naam>}. */
    public static class LanddierRenderer<T extends Landdiertje> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        public LanddierRenderer(EntityRendererProvider.Context context, String naam, float schaduw) {
            // GeckoLib's defaulted model derives the geometry, texture and animation locations
            // from this one id, so a kind whose files are missing there has nothing to draw.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("landdiertjes/" + naam)));
            this.shadowRadius = schaduw;
        }
    }
}
