/*
 * Setup menu for the parts listed in Walvis.DELEN and the flag colour. It starts from the "Delen"
 * bitmask and the "Vlag" index. Each click updates the local copy, sends InrichtingZet to the
 * server and rebuilds the buttons through init so the labels show the new state. extractBackground
 * draws the panel and a swatch in the current flag colour beside the flag button.
 */
package nl.qualero.guhs.feature.einde2.reizen.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.reizen.E2ReizenPayloads;
import nl.qualero.guhs.feature.einde2.reizen.Walvis;

public class InrichtingScherm extends Screen {

	private static final int W = 240;
	private static final int RIJ = 22;
	private static final int KOP = 48;
	private static final int PANEL = 0xF01E_2440;
	private static final int BORDER = 0xFFB8_9CF0;
	private static final int TEXT = 0xFFF0_E8FF;

	/**
	 * Swatch colours in ARGB. The array length is the number of flag colours the button cycles
	 * through.
	 */
	static final int[] KLEUREN = { 0xFFD8_343A, 0xFF3A_6CD8, 0xFFF2_C43A, 0xFF4C_AE4C, 0xFF9A_50D8, 0xFFF2_9AC4 };

	/**
	 * Bit i is on when part i of Walvis.DELEN is enabled.
	 */
	private int delen;
	private int vlag;
	private int left;
	private int top;

	public InrichtingScherm(CompoundTag data) {
		super(Component.translatable("gui.guhs.einde2_reizen.inrichting.titel"));
		this.delen = data.getIntOr("Delen", 0);
		this.vlag = data.getIntOr("Vlag", 0);
	}

	private int hoogte() {
		// One row per part plus one for the flag button.
		return KOP + (Walvis.DELEN.size() + 1) * RIJ + 32;
	}

	@Override
	protected void init() {
		clearWidgets();
		left = (width - W) / 2;
		top = Math.max(4, (height - hoogte()) / 2);
		int y = top + KOP;

		List<String> lijst = Walvis.DELEN;
		for (int i = 0; i < lijst.size(); i++) {
			String deel = lijst.get(i);
			// For example, delen 5 (binary 101) shows parts 0 and 2 as on.
			boolean aan = (delen & (1 << i)) != 0;
			MutableComponent tekst = Component.translatable(
					"gui.guhs.einde2_reizen.inrichting.deel." + deel
				).copy()
				.append(Component.literal(": "))
				.append(
					Component.translatable(
						aan ? "gui.guhs.einde2_reizen.inrichting.aan" : "gui.guhs.einde2_reizen.inrichting.uit"
					).withStyle(aan ? ChatFormatting.GREEN : ChatFormatting.GRAY)
				);
			// An effectively final copy of i for the lambda.
			int bit = i;
			addRenderableWidget(Button.builder(tekst, b -> zet(deel, bit)).bounds(left + 10, y, W - 20, 20).build());
			y += RIJ;
		}

		MutableComponent kleur = Component.translatable("gui.guhs.einde2_reizen.inrichting.vlag_kleur").copy()
			.append(Component.literal(": "))
			.append(Component.translatable("gui.guhs.einde2_reizen.inrichting.kleur." + vlag));
		// This button is 14 pixels narrower than the part buttons, which leaves room for the
		// swatch drawn at its right.
		addRenderableWidget(
			Button.builder(kleur, b -> {
				// Wraps around: with 6 colours, index 5 goes to 0. The new index is what gets
				// sent.
				this.vlag = (this.vlag + 1) % KLEUREN.length;
				ClientPacketDistributor.sendToServer(
					new E2ReizenPayloads.InrichtingZet("vlag_kleur", vlag)
				);
				init();
			})
				.bounds(left + 10, y, W - 34, 20)
				.build()
		);

		addRenderableWidget(
			Button.builder(Component.translatable("gui.guhs.einde2_reizen.inrichting.klaar"), b -> onClose())
				.bounds(left + W - 10 - 96, top + hoogte() - 26, 96, 20)
				.build()
		);
	}

	private void zet(String deel, int bit) {
		// aan is the new state: true when the bit was clear. The server receives 1 or 0 under the
		// part's name.
		boolean aan = (delen & (1 << bit)) == 0;
		delen = aan ? (delen | (1 << bit)) : (delen & ~(1 << bit));
		ClientPacketDistributor.sendToServer(new E2ReizenPayloads.InrichtingZet(deel, aan ? 1 : 0));
		init();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(g, mouseX, mouseY, partialTick);
		g.fill(left - 1, top - 1, left + W + 1, top + hoogte() + 1, BORDER);
		g.fill(left, top, left + W, top + hoogte(), PANEL);
		g.text(
			font,
			title.copy().withStyle(ChatFormatting.BOLD),
			left + 10,
			top + 8,
			0xFFD8_C4FF,
			false
		);
		List<FormattedCharSequence> regels = font.split(
			Component.translatable("gui.guhs.einde2_reizen.inrichting.uitleg"),
			W - 20
		);
		for (int i = 0; i < regels.size() && i < 2; i++) {
			g.text(font, regels.get(i), left + 10, top + 21 + i * 10, TEXT, false);
		}
		// Colour swatch next to the flag colour button.
		int y = top + KOP + Walvis.DELEN.size() * RIJ;
		// Same y as the flag button, since that is the row after all the parts. A 12-pixel black
		// square with the colour in a 10-pixel square inside it.
		g.fill(left + W - 22, y + 4, left + W - 10, y + 16, 0xFF00_0000);
		// floorMod keeps the index in range even if "Vlag" came in negative or too large; for
		// example, -1 maps to 5.
		g.fill(left + W - 21, y + 5, left + W - 11, y + 15, KLEUREN[Math.floorMod(vlag, KLEUREN.length)]);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
