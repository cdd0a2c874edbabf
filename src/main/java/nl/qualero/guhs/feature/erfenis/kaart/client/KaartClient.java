package nl.qualero.guhs.feature.erfenis.kaart.client;

import com.mojang.blaze3d.platform.InputConstants;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhKeys;
import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;

/**
 * Client: toets om de kaart te openen, en de ontvangers van de kaart-payloads.
 */
public final class KaartClient {
	public static final KeyMapping TOETS = new KeyMapping("key.guhs.wereldkaart", InputConstants.Type.KEYSYM,
			299, GuhKeys.CATEGORY);

	private KaartClient() {}

	public static void init(IEventBus modBus) {
		modBus.addListener((RegisterKeyMappingsEvent ev) -> ev.register(TOETS));

		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre ev) -> {
			// Drains every queued press in one tick. After the first open the screen is set, so
			// the remaining presses neither reopen the map nor send another request.
			while (TOETS.consumeClick()) {
				Minecraft mc = Minecraft.getInstance();
				if (mc.player != null && mc.screen == null) open();
			}
		});

		/* HUD niet tekenen zolang de kaart open is. */
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderGuiEvent.Before ev) -> {
			// HIGHEST, so the HUD is cancelled before other listeners handle the event.
			if (Minecraft.getInstance().screen instanceof KaartScherm) ev.setCanceled(true);
		});

		/* Ontvanger voor het bestelscherm. */
		KaartPayloads.BESTEL_KLANT = BestelScherm::ontvang;

		/* Kaartdata: bijwerken als het scherm open is, anders openen als de kaart daarom vraagt. */
		KaartPayloads.KLANT = kaart -> {
			Minecraft mc = Minecraft.getInstance();
			Screen scherm = mc.screen;
			// An open map only gets new data. Data that does not ask to open is dropped when no
			// map is showing.
			if (scherm instanceof KaartScherm s) {
				s.update(kaart);
			} else if (kaart.open()) {
				// A map opened by the server has no back action.
				KaartScherm nieuwScherm = new KaartScherm(null);
				mc.setScreen(nieuwScherm);
				nieuwScherm.update(kaart);
			}
		};
	}

	/** Open de kaart en vraag direct de kaartdata op. */
	public static void open() {
		open(null);
	}

	/** Idem, met een actie voor terug bij verlaten. */
	public static void open(@Nullable Runnable terug) {
		// The screen is set before the request, so the reply finds a KaartScherm and takes the
		// update path.
		Minecraft.getInstance().setScreen(new KaartScherm(terug));
		ClientPacketDistributor.sendToServer(new KaartPayloads.Vraag(true));
	}
}
