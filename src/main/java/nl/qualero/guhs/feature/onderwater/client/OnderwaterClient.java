package nl.qualero.guhs.feature.onderwater.client;

import net.neoforged.bus.api.IEventBus;

/** Client-kant van onderwater; registreert nog niets. */
public final class OnderwaterClient {
    /**
     * Adds no listeners, so calling it leaves the mod bus unchanged.
     */
    public static void init(IEventBus modBus) {}

    private OnderwaterClient() {}
}
