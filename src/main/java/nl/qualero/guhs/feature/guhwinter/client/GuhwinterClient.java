/*
 * Starts the client side of every winter sub-feature by passing the same mod bus to six client
 * initialisers in a fixed order; it keeps no state of its own.
 */
package nl.qualero.guhs.feature.guhwinter.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.guhwinter.hoentjes.client.HoentjesClient;
import nl.qualero.guhs.feature.guhwinter.lootjes.client.LootjesClient;
import nl.qualero.guhs.feature.guhwinter.npc.client.GuhwinterNpcClient;
import nl.qualero.guhs.feature.guhwinter.spellen.client.SpellenClient;
import nl.qualero.guhs.feature.guhwinter.tekenen.client.TekenenClient;
import nl.qualero.guhs.feature.guhwinter.verhaal.client.WinterVerhaalClient;

/**
 * Winter-client-glue: initialiseert de client-kant van elke winter-deelfeature op de mod-bus.
 */
public final class GuhwinterClient {

    private GuhwinterClient() {
    }

    /**
     * The bus goes through unchanged, so whatever each initialiser registers ends up on the mod
     * bus and not the game bus.
     */
    public static void init(IEventBus modBus) {
        HoentjesClient.init(modBus);
        TekenenClient.init(modBus);
        GuhwinterNpcClient.init(modBus);
        SpellenClient.init(modBus);
        WinterVerhaalClient.init(modBus);
        LootjesClient.init(modBus);
    }
}
