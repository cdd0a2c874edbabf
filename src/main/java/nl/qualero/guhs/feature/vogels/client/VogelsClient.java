/*
 * Registers the client renderer for GUH_UILTJE and provides VogelRenderer, a GeckoLib renderer
 * that other features reuse for their own fliers by passing an asset name and a shadow size.
 */
package nl.qualero.guhs.feature.vogels.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vogels.VogelsFeature;
import nl.qualero.guhs.feature.vogels.Vogeltje;

/** Clientkant van de vogels: de renderer die elk vogeltje gebruikt. */
public final class VogelsClient {

    private VogelsClient() {}

    public static void init(IEventBus modBus) {
        // Runs once on the mod bus while renderers are registered, and GUH_UILTJE.get() is only
        // called inside the listener.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(VogelsFeature.GUH_UILTJE.get(), c -> new VogelRenderer<>(c, "guh_uiltje", 0.25F)));
    }

    /** Tekent een vogeltje met het model, de textuur en de animaties onder {@code vogels/<naam>}. */
    public static class VogelRenderer<T extends Vogeltje> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        public VogelRenderer(EntityRendererProvider.Context context, String naam, float schaduw) {
            // DefaultedEntityGeoModel resolves the model, texture and animation from this one id,
            // so naam must match the asset names. For example, naam "glimguhtje" gives
            // Guhs.id("vogels/glimguhtje").
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("vogels/" + naam)));
            // shadowRadius is the inherited size of the ground shadow; callers pass 0.25 for the
            // uiltje and 0.1 for the water fliers.
            this.shadowRadius = schaduw;
        }
    }
}
