package nl.qualero.guhs.feature.einde2.deco.client;

import net.neoforged.bus.api.IEventBus;

/** Client-zijde van E2 — hier wordt (nog) niets geregistreerd. */
public final class E2DecoClient {
    /**
     * Nothing is registered client-side yet.
     */
    public static void init(IEventBus modBus) {
    }

    /**
     * Only static members; never instantiated.
     */
    private E2DecoClient() {}
}
