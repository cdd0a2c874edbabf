/*
 * Tells the server when the player opens the erfenis overview or map screen. A listener on the
 * NeoForge game event bus fires as any screen opens; for an OverzichtScherm or a KaartScherm it
 * sends a Geopend packet carrying "overzicht" or "kaart".
 */
package nl.qualero.guhs.feature.erfenis.ftb.client;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.erfenis.client.OverzichtScherm;
import nl.qualero.guhs.feature.erfenis.ftb.ErfenisFtbFeature;
import nl.qualero.guhs.feature.erfenis.kaart.client.KaartScherm;

public final class ErfenisFtbClient {

    private ErfenisFtbClient() {
    }

    public static void init(IEventBus modBus) {
        // Reageert op het openen van de schermen zelf, niet op klikjes op knoppen.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening e) -> {
            String wat = null;
            if (e.getNewScreen() instanceof OverzichtScherm) wat = "overzicht";
            else if (e.getNewScreen() instanceof KaartScherm) wat = "kaart";
            // Sends only while connected to a server; any other screen, or a missing connection,
            // sends nothing.
            if (wat != null && Minecraft.getInstance().getConnection() != null) {
                ClientPacketDistributor.sendToServer(new ErfenisFtbFeature.Geopend(wat));
            }
        });
    }
}
