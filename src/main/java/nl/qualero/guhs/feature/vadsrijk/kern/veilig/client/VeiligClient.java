/*
 * Registers the lock key on the mod bus and, after each client tick, turns its queued presses into
 * Vast packets for the server. A press is sent only while a player exists, Vadsrijk.in holds for
 * that player and no screen is open.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.veilig.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.Veilig;

/**
 * Client-kant van Vast: een input-toets; de server-kant staat in {@link Veilig}.
 */
public final class VeiligClient {
    /** Vastzet-toets (standaard U). */
    public static final KeyMapping VAST = new KeyMapping(
            "key.guhs.vr_vast", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, KernClient.CATEGORIE);

    private VeiligClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(VAST));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Checked once per tick, before draining, so all presses in that tick get the same
            // answer.
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player);
            // Every click is drained even when nothing is sent, so presses made in a menu or
            // outside don't fire later.
            while (VAST.consumeClick()) {
                if (binnen && mc.screen == null) {
                    ClientPacketDistributor.sendToServer(new Veilig.Vast());
                }
            }
        });
    }
}
