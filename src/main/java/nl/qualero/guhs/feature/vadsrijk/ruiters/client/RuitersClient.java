package nl.qualero.guhs.feature.vadsrijk.ruiters.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.ruiters.RuiterRegistry;

/** Client-kant van de ruiters: alleen de renderers. */
public final class RuitersClient {

    private RuitersClient() {}

    /**
     * Only renderers are registered here. This must be called with the mod event bus.
     */
    public static void init(IEventBus modBus) {
        // De ruiter-Pluimguh gebruikt de gewone rijdier-renderer; de guh de gewone Guh-renderer.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The rider Pluimguh is drawn exactly like an ordinary PLUIMGUH mount.
            e.registerEntityRenderer(RuiterRegistry.PLUIM.get(), ctx -> new EconomieClient.RijdierRenderer(ctx, RijdierSoort.PLUIMGUH));
            e.registerEntityRenderer(RuiterRegistry.GUH.get(), GuhRenderer::new);
        });
    }
}
