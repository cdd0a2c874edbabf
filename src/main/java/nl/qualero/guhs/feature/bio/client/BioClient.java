package nl.qualero.guhs.feature.bio.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.bio.kompas.client.KompasClient;
import nl.qualero.guhs.feature.bio.systemen.client.SystemenClient;
import nl.qualero.guhs.feature.bio.wereld.client.WereldClient;

/** Clientkant van Bio: zet de clientdelen van de wereld, de systemen en het kompas op. */
public final class BioClient {

    private BioClient() {}

    public static void init(IEventBus modBus) {
        WereldClient.init(modBus);
        SystemenClient.init(modBus);
        KompasClient.init(modBus);
    }
}
