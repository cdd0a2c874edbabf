/*
 * Client setup for Guhpixel: init first starts the party games' client parts with the mod bus,
 * then the map block's client parts, which take no bus.
 */
package nl.qualero.guhs.feature.guhpixel.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.guhpixel.among.client.KaartBlok;
import nl.qualero.guhs.feature.guhpixel.gezel.client.GezelClient;

/** Clientkant van Guhpixel: zet de clientdelen van de gezelschapsspelen en de kaart op. */
public final class GuhpixelClient {

    private GuhpixelClient() {}

    public static void init(IEventBus modBus) {
        GezelClient.init(modBus);
        KaartBlok.init();
    }
}
