/*
 * Connects the client side of this feature. init, given the mod event bus, installs a receiver on
 * KoppelingPayloads that opens the letter screen, and registers a plain ContainerScreen for the
 * delivery chest menu type. Both must be in place before a letter payload arrives or menu screens
 * are registered.
 */
package nl.qualero.guhs.feature.erfenis.koppeling.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import nl.qualero.guhs.feature.erfenis.koppeling.KoppelingFeature;
import nl.qualero.guhs.feature.erfenis.koppeling.KoppelingPayloads;

/**
 * Client-kant: de makelaarsbrief en de leverkist-GUI (een gewone
 * kist, dus ContainerScreen).
 */
public final class KoppelingClient {

    private KoppelingClient() {}

    public static void init(IEventBus modBus) {
        // The payload's gekocht and knabbels values go straight into a new screen, and setScreen
        // replaces whatever screen is open.
        KoppelingPayloads.briefOntvanger = b ->
                Minecraft.getInstance().setScreen(
                        new MakelaarsbriefScherm(b.gekocht(), b.knabbels()));

        modBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(KoppelingFeature.LEVERKIST_MENU.get(),
                        (net.minecraft.client.gui.screens.MenuScreens.ScreenConstructor<net.minecraft.world.inventory.ChestMenu, ContainerScreen>) (menu, inv, title) ->
                                new ContainerScreen(menu, inv, title)));
    }
}
