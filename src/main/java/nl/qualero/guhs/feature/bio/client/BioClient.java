/*
 * Sets up Bio's client side. It delegates to the world, systems and compass client parts, then
 * registers a renderer that draws nothing for the rowing boat and the cloud sheep.
 */
package nl.qualero.guhs.feature.bio.client;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.feature.bio.bouwmeer.BouwMeerSlice;
import nl.qualero.guhs.feature.bio.dieren.DierenSlice;
import nl.qualero.guhs.feature.bio.kompas.client.KompasClient;
import nl.qualero.guhs.feature.bio.systemen.client.SystemenClient;
import nl.qualero.guhs.feature.bio.wereld.client.WereldClient;

/**
 * Clientkant van Bio: zet de clientdelen van de wereld, de systemen en het kompas op, en geeft het roeibootje en
 * het wolkenschaapje de renderer die niets tekent (er is geen model van).
 */
public final class BioClient {

    private BioClient() {}

    public static void init(IEventBus modBus) {
        WereldClient.init(modBus);
        SystemenClient.init(modBus);
        KompasClient.init(modBus);
        // The renderers are registered inside the RegisterRenderers event. The holders are
        // resolved with get() there rather than earlier, because the entity types exist only once
        // their deferred registers have run.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(BouwMeerSlice.ROEIBOOTJE.get(), NoopRenderer::new);
            e.registerEntityRenderer(DierenSlice.WOLKENSCHAAPJE.get(), NoopRenderer::new);
        });
    }
}
