/*
 * Registers, on the mod event bus, the client renderer that draws the falling-star entity as a
 * thrown item.
 */
package nl.qualero.guhs.feature.sterrenveld.client;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature;

/** De client-bedrading van het sterrenveld: de vallende ster wordt door `ThrownItemRenderer` getekend. */
public final class SterrenveldClient {
    private SterrenveldClient() {}

    public static void init(IEventBus modBus) {
        // Renderer scale 1.6 with the full-bright flag set; init has to run before renderer
        // registration fires on the client.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(SterrenveldFeature.VALLENDE_STER.get(),
                        c -> new ThrownItemRenderer<>(c, 1.6f, true)));
    }
}
