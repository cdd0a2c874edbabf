package nl.qualero.guhs.feature.einde2.spd2weg.client;

import net.neoforged.bus.api.IEventBus;

/** Client-helft van SpD2Weg. Er wordt hier niets geregistreerd. */
public final class E2SpD2WegClient {

    private E2SpD2WegClient() {
    }

    /**
     * Takes the mod event bus but deliberately registers nothing on it.
     */
    public static void init(IEventBus modBus) {
        // bewust leeg
    }
}
