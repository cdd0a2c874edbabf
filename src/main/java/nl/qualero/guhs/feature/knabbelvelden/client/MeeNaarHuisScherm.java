/*
 * Shows a centred yes/no dialog built from a tag holding an entity id and a name; "yes" sends a
 * MeeNaarHuis payload with that id to the server and closes, "no" only closes. The buttons placed
 * in init and the panel drawn in extractBackground share the same 220×92 box, and the game keeps
 * running underneath.
 */
package nl.qualero.guhs.feature.knabbelvelden.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.gids.client.GidsTekst;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelPayloads;
import nl.qualero.guhs.taal.Tekst;

/**
 * Vraagt of de knabbel mee naar huis mag; "ja" stuurt het verzoek naar de server.
 */
public class MeeNaarHuisScherm extends Screen {

	private static final int W = 220, H = 92;

	private final int entity;
	private final Component naam;

	public MeeNaarHuisScherm(CompoundTag data) {
		super(Component.translatable("gui.guhs.knabbelvelden.vraag.titel"));
		// A missing "Entity" gives -1, which "yes" still sends unchanged.
		this.entity = data.getIntOr("Entity", -1);
		this.naam = Tekst.get(data, "Naam");
	}

	@Override
	protected void init() {
		// Must match the box in extractBackground; on a 480×270 screen it gives left 130, top 89.
		int left = (width - W) / 2, top = (height - H) / 2;
		addRenderableWidget(Button.builder(Component.translatable("gui.guhs.knabbelvelden.vraag.ja"), b -> {
			ClientPacketDistributor.sendToServer(new KnabbelPayloads.MeeNaarHuis(entity));
			onClose();
		}).bounds(left + 10, top + H - 28, 95, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.guhs.knabbelvelden.vraag.nee"), b -> onClose())
				.bounds(left + 20 + 95, top + H - 28, 95, 20).build());
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(g, mouseX, mouseY, partialTick);
		int left = (width - W) / 2, top = (height - H) / 2;
		// Filling a rectangle 2 px larger first leaves a border once the panel is drawn over it.
		g.fill(left - 2, top - 2, left + W + 2, top + H + 2, 0xFFF2C14E);
		g.fill(left, top, left + W, top + H, 0xF6FFF8F0);
		g.fillGradient(left, top, left + W, top + 26, 0xFFFFE08A, 0xF6FFF8F0);
		Component t = title.copy().withStyle(ChatFormatting.BOLD);
		g.text(font, t, left + (W - font.width(t)) / 2, top + 9, 0xFFE0629E, false);
		GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.vraag.tekst", naam),
				left + 10, top + 32, W - 20, 1.0f, 0xFF5A2A48, false);
		GidsTekst.passend(g, Component.translatable("gui.guhs.knabbelvelden.vraag.uitleg"),
				left + 10, top + 46, W - 20, 0.75f, 0xFF9A7890, false);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
