/*
 * Registers one GeckoLib renderer per hoentje type when the client's renderer event fires; both
 * use the shared HoentjeRenderer, which finds its model, texture and animations through a
 * per-species id.
 */
package nl.qualero.guhs.feature.guhwinter.hoentjes.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.hoentjes.GuhwinterHoentjes;
import nl.qualero.guhs.feature.guhwinter.hoentjes.Hoentje;

/** Clientkant van de hoentjes: de renderer van het waterhoen en het alpinehoen. */
public final class HoentjesClient {

    private HoentjesClient() {
    }

    public static void init(IEventBus modBus) {
        // The listener only registers factories; each lambda runs later with a renderer context.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(GuhwinterHoentjes.WATERHOEN_TYPE.get(),
                    c -> new HoentjeRenderer<>(c, GuhwinterHoentjes.WATERHOEN));
            e.registerEntityRenderer(GuhwinterHoentjes.ALPINEHOEN_TYPE.get(),
                    c -> new HoentjeRenderer<>(c, GuhwinterHoentjes.ALPINEHOEN));
        });
    }

    /** Tekent een hoentje met het model, de textuur en de animaties onder {@code guhwinter_<soort>}. */
    public static class HoentjeRenderer<T extends Hoentje> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        public HoentjeRenderer(EntityRendererProvider.Context context, String soort) {
            // The id is guhwinter_ followed by soort, so the species key passed in must match the
            // asset names.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("guhwinter_" + soort)));
            // Shadow radius in blocks, set after super so it overrides the value the base renderer
            // starts with.
            this.shadowRadius = 0.3F;
        }
    }
}
