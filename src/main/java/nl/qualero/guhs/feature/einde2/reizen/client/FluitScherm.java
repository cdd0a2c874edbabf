/*
 * Whistle menu listing the stops from the "Haltes" list. It shows at most 9 rows at a time, and
 * scrolling shifts the window and rebuilds the buttons. Header rows are disabled buttons. Clicking
 * any other row sends Kies with its "Id" to the server and closes the screen. Panel height follows
 * the visible row count, and extractBackground draws the panel, title, explanation and a gold
 * frame behind the story row.
 */
package nl.qualero.guhs.feature.einde2.reizen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.einde2.reizen.E2ReizenPayloads;

public class FluitScherm extends Screen {

	/**
	 * Panel width, row pitch, and header height above the first row, all in GUI pixels.
	 */
	private static final int W = 330;
	private static final int RIJ = 22;
	private static final int KOP = 46;

	private static final int MAX_RIJEN = 9;

	/**
	 * ARGB colours; the high byte is alpha.
	 */
	private static final int PANEL = 0xF020_2A3A;
	private static final int BORDER = 0xFFF2_C46B;
	private static final int TEXT = 0xFFFF_F2DC;

	private final List<CompoundTag> haltes = new ArrayList<>();

	private int left;
	private int top;

	/**
	 * Index of the first visible stop; mouseScrolled keeps it between 0 and size - 9.
	 */
	private int eerste;

	/**
	 * Top of the last story row built by init, or -1 when none is visible.
	 */
	private int verhaalY = -1;

	public FluitScherm(CompoundTag data) {
		super(Component.translatable("gui.guhs.einde2_reizen.fluit.titel"));
		// Entries that are not compound tags are ignored.
		for (Tag t : data.getListOrEmpty("Haltes")) {
			if (t instanceof CompoundTag c) {
				haltes.add(c);
			}
		}
	}

	private int rijen() {
		// At least 1 row even with no stops, so the panel keeps its shape: 0 stops give 1 row, 20
		// stops give 9.
		return Math.max(1, Math.min(MAX_RIJEN, haltes.size()));
	}

	private int hoogte() {
		// 46 for the header, 22 per row, and 32 for the button strip; 9 rows give 276 pixels.
		return KOP + rijen() * RIJ + 32;
	}

	@Override
	protected void init() {
		// init runs again after each scroll or resize; clearing first avoids stacking duplicate
		// buttons.
		clearWidgets();
		left = (width - W) / 2;
		// Keeps at least 4 pixels above the panel when the window is shorter than the panel.
		top = Math.max(4, (height - hoogte()) / 2);
		int y = top + KOP;
		verhaalY = -1;
		for (int i = eerste; i < haltes.size() && i < eerste + MAX_RIJEN; i++) {
			CompoundTag h = haltes.get(i);
			String id = h.getStringOr("Id", "");
			boolean verhaal = h.getBooleanOr("Verhaal", false) || h.getBooleanOr("Verder", false);
			boolean opstappen = h.getBooleanOr("Opstappen", false);
			boolean platform = h.getBooleanOr("Platform", false);
			// Header rows use up a row slot but have no action and carry no extra text.
			if (h.getBooleanOr("Kop", false)) {
				Button kop = Button.builder(
					Component.translatable(h.getStringOr("Naam", ""))
						.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
					b -> {}
				)
					.bounds(left + 10, y, W - 20, 20)
					.build();
				kop.active = false;
				addRenderableWidget(kop);
				y += RIJ;
				continue;
			}
			MutableComponent tekst = Component.empty();
			// Platform styling wins over story styling, which wins over the plain style; plain
			// rows that allow boarding are aqua.
			if (platform) {
				tekst.append(Component.literal("⌂ ").withStyle(ChatFormatting.LIGHT_PURPLE));
				tekst.append(E2ReizenClient.naam(h).withStyle(ChatFormatting.LIGHT_PURPLE));
			} else if (verhaal) {
				tekst.append(Component.literal("★ ").withStyle(ChatFormatting.GOLD));
				tekst.append(
					Component.translatable("gui.guhs.einde2_reizen.fluit.verhaal_rij", Component.translatable(h.getStringOr("Naam", "")))
						.withStyle(ChatFormatting.GOLD)
				);
				verhaalY = y;
			} else {
				tekst.append(
					Component.translatable(h.getStringOr("Naam", ""))
						.withStyle(opstappen ? ChatFormatting.AQUA : ChatFormatting.WHITE)
				);
			}
			Component extra = E2ReizenClient.extra(h);
			if (extra != null) {
				// The extra text is added only if the whole label fits within W - 28 pixels;
				// otherwise it is dropped. New rows keep the colours extra already gave them, and
				// the rest are greyed.
				MutableComponent met = tekst.copy()
					.append(Component.literal("  "))
					.append(h.getBooleanOr("Nieuw", false) ? extra.copy() : extra.copy().withStyle(ChatFormatting.GRAY));
				if (font.width(met) <= W - 28) {
					tekst = met;
				}
			}
			addRenderableWidget(Button.builder(tekst, b -> kies(id)).bounds(left + 10, y, W - 20, 20).build());
			y += RIJ;
		}

		// Stay button, placed at the bottom right inside the panel.
		addRenderableWidget(
			Button.builder(Component.translatable("gui.guhs.einde2_reizen.fluit.blijf"), b -> onClose())
				.bounds(left + W - 10 - 96, top + hoogte() - 26, 96, 20)
				.build()
		);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		int max = Math.max(0, haltes.size() - MAX_RIJEN);
		// A positive scrollY moves one row up. The result is clamped: with 12 stops the range is 0
		// to 3.
		int nieuw = Math.max(0, Math.min(max, eerste - (int) Math.signum(scrollY)));
		if (nieuw != eerste) {
			eerste = nieuw;
			init();
			return true;
		}
		// Passes the scroll on only when it did not move the list.
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	private void kies(String id) {
		ClientPacketDistributor.sendToServer(new E2ReizenPayloads.Kies(id));
		onClose();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(g, mouseX, mouseY, partialTick);
		// Fills the border 1 pixel larger on every side, then paints the panel over it.
		g.fill(left - 1, top - 1, left + W + 1, top + hoogte() + 1, BORDER);
		g.fill(left, top, left + W, top + hoogte(), PANEL);

		if (verhaalY >= 0) {
			// Frame with a 2-pixel margin around the 20-pixel-high story button.
			g.fill(left + 8, verhaalY - 2, left + W - 8, verhaalY + 22, BORDER);
		}

		g.text(font, title.copy().withStyle(ChatFormatting.BOLD), left + 10, top + 8, 0xFFFFD27A, false);

		Component uitleg = Component.translatable(
			haltes.isEmpty() ? "gui.guhs.einde2_reizen.fluit.leeg" : "gui.guhs.einde2_reizen.fluit.uitleg"
		);
		List<FormattedCharSequence> regels = font.split(uitleg, W - 20);
		// At most two lines of explanation, at offsets 21 and 31, clear of the rows starting at
		// 46.
		for (int i = 0; i < regels.size() && i < 2; i++) {
			g.text(font, regels.get(i), left + 10, top + 21 + i * 10, TEXT, false);
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
