package nl.qualero.guhs.feature.droomwinkel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.droomwinkel.DroomWinkelPayloads;

/**
 * Koppelt de client-kant aan de winkel: komt de winkeldata van de server
 * binnen, dan wordt een open winkelscherm ververst of een nieuw geopend.
 */
public final class DroomWinkelClient {

    /**
     * Sets the callback that receives the shop payload from the server. Each call opens a shop
     * screen or refreshes the open one.
     */
    public static void init(IEventBus modBus) {
        DroomWinkelPayloads.opener = p -> {
            Minecraft mc = Minecraft.getInstance();
            Runnable r = () -> {
                Screen huidig = mc.screen;
                // An open shop screen is updated in place instead of having a second one opened
                // over it.
                if (huidig instanceof DroomWinkelScherm s) {
                    s.update(p.data());
                } else {
                    mc.setScreen(new DroomWinkelScherm(p.data()));
                }
            };
            // Screens may only be changed on the client thread. When the payload arrives on
            // another thread, the work is handed over with execute.
            if (mc.isSameThread()) {
                r.run();
            } else {
                mc.execute(r);
            }
        };
    }

    private DroomWinkelClient() {
    }
}
