/*
 * Sets the conversation handler on the client. Assigning the static VerhaalPayloads.gesprek
 * replaces any handler set before, so the last module to assign it wins.
 */
package nl.qualero.guhs.feature.knuffeldal.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/**
 * Clientkant van het knuffeldal: gesprekken van de server gaan naar het {@link PraatScherm}.
 */
public final class KnuffeldalClient {

    private KnuffeldalClient() {}

    public static void init(IEventBus modBus) {
        VerhaalPayloads.gesprek = PraatScherm::toon;
    }
}
