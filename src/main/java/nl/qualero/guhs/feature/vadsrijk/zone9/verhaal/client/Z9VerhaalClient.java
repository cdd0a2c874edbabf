/*
 * Binds the GUH entity type to GuhRenderer by adding a listener for entity renderer registration
 * to the mod bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9VerhaalRegistry;

/** Client-kant van het verhaal: registreert de renderer voor de guh. */
public final class Z9VerhaalClient {

    private Z9VerhaalClient() {}

    public static void init(IEventBus modBus) {
        // GUH.get() runs only when the event fires, not when init is called.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(Z9VerhaalRegistry.GUH.get(), GuhRenderer::new));
    }
}
