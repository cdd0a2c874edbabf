/*
 * Hooks the client into incoming game payloads and routes each one to the game screen on the
 * client thread, queuing it through execute when it arrives on another thread.
 */
package nl.qualero.guhs.feature.guhpixel.gezel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.guhpixel.gezel.GezelPayloads;

public final class GezelClient {

    public static void init(IEventBus modBus) {
        // Werk een open scherm van hetzelfde spel bij, anders open een nieuw scherm (op de client-thread).
        GezelPayloads.opener = payload -> {
            Minecraft mc = Minecraft.getInstance();
            Runnable r = () -> {
                Screen current = mc.screen;
                // Reusing an open screen of the same game keeps its local question choice and
                // guess mode; any other screen is replaced by a new one.
                if (current instanceof GezelScherm s && s.spel().equals(payload.data().getStringOr("Spel", ""))) {
                    s.update(payload.data());
                } else {
                    mc.setScreen(new GezelScherm(payload.data()));
                }
            };
            if (mc.isSameThread()) {
                r.run();
            } else {
                mc.execute(r);
            }
        };
    }

    private GezelClient() {}
}
