/*
 * Installs the client receiver for jeweler payloads: each payload either updates an open
 * JuwelierScherm or opens a new one with its data and items.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.JuwelierPayloads;

/** Client-kant van de zone-2-systemen. */
public final class Z2SystemenClient {

    private Z2SystemenClient() {}

    /** Zet de ontvanger die het juwelierscherm opent of bijwerkt. */
    public static void init(IEventBus modBus) {
        JuwelierPayloads.ontvanger = s -> {
            Minecraft mc = Minecraft.getInstance();
            Screen scherm = mc.screen;
            // A new screen would start with kristal and glinster at -1, so the open one is updated
            // instead.
            if (scherm instanceof JuwelierScherm j) {
                j.update(s.data(), s.items());
            } else {
                mc.setScreen(new JuwelierScherm(s.data(), s.items()));
            }
        };
    }
}
