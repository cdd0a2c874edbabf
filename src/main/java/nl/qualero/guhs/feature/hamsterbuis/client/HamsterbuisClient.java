/*
 * Installs the client handler for arriving Open payloads, which updates an open menu for the same
 * station in place and otherwise opens a new menu screen.
 */
package nl.qualero.guhs.feature.hamsterbuis.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.hamsterbuis.HamsterPayloads;

/** Koppelt de menu-aankomst aan het scherm. */
public final class HamsterbuisClient {

    private HamsterbuisClient() {}

    public static void init(IEventBus modBus) {
        HamsterPayloads.KLANT = open -> {
            Minecraft mc = Minecraft.getInstance();
            // Reusing the same screen keeps its current page and typed name.
            if (mc.screen instanceof HamsterbuisScreen s && s.station().equals(open.station())) {
                s.update(open);
            } else {
                mc.setScreen(new HamsterbuisScreen(open));
            }
        };
    }
}
