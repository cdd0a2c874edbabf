/*
 * Client screen that shows the village orders as a grid of cards, built from a CompoundTag sent by
 * the server. open shows the empty screen and sends action 3. The BestelLijst reply goes to
 * ontvang, which passes it to update. update stores the data, measures the server clock offset and
 * rebuilds the widgets, so the buttons always match the latest cards. Each card is drawn according
 * to its "Fase" value: 0 on the way, 1 waiting with deliver and refuse buttons, 2 returning, 3
 * resting. While the screen is open it asks for a new list every 100 ticks, and it mutes the
 * minimap until it closes.
 */
package nl.qualero.guhs.feature.erfenis.kaart.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.erfenis.client.MinimapStil;
import nl.qualero.guhs.feature.erfenis.kaart.BestelGoed;
import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;

/**
 * De Bestelkaart: een rooster van bestellingen van de dorpen, met knoppen om
 * een wachtende bestelling te leveren of te weigeren.
 */
public final class BestelScherm extends Screen {
	private static final int INKT = 0xFF5A3448;
	private static final int ZACHT = 0xFFB0708A;
	private static final int CREME = 0xFFFFF6FA;
	private static final int ROZE = 0xFFF7B6CB;
	private static final int ROZE_DONKER = 0xFFD27A9C;
	private static final int GROEN = 0xFF3F9A62;
	private static final int ROOD = 0xFFD0506A;
	private static final int GOUD = 0xFFF2C14E;

	/**
	 * Null until the first list arrives; until then the header shows the loading text and kaarten
	 * returns an empty list.
	 */
	@Nullable private CompoundTag data;
	/**
	 * Server time minus local time at the moment of receipt. Adding it to currentTimeMillis gives
	 * a "now" on the server clock for countdowns. If "Nu" is missing, the offset is about zero.
	 */
	private long klokVerschil;
	/**
	 * When non-null, an extra header button closes this screen and then runs it.
	 */
	@Nullable private final Runnable terug;

	public BestelScherm(@Nullable Runnable terug) {
		super(Component.translatable("erfenis.kaart.bestel.titel"));
		this.terug = terug;
	}

	/** Opent het scherm en vraagt de lijst op bij de server. */
	public static void open(@Nullable Runnable terug) {
		Minecraft.getInstance().setScreen(new BestelScherm(terug));
		// The screen is set before the request goes out, so a reply finds this screen current and
		// updates it through ontvang.
		ClientPacketDistributor.sendToServer(new KaartPayloads.BestelActie(3, 0));
	}

	/** Vult een openstaand scherm bij (of opent het, als de server daarom vraagt). */
	static void ontvang(KaartPayloads.BestelLijst l) {
		Minecraft mc = Minecraft.getInstance();
		// Any open BestelScherm takes the data; a new one is only created when the server flags
		// the list with open().
		if (mc.screen instanceof BestelScherm scherm) {
			scherm.update(l.data());
		} else if (l.open()) {
			BestelScherm scherm = new BestelScherm(null);
			mc.setScreen(scherm);
			scherm.update(l.data());
		}
	}

	void update(CompoundTag t) {
		data = t;
		// Verschil tussen server-klok en lokale klok.
		klokVerschil = t.getLongOr("Nu", System.currentTimeMillis()) - System.currentTimeMillis();
		// rebuildWidgets runs init again, which drops the old buttons and creates new ones for the
		// cards that are now waiting.
		rebuildWidgets();
	}

	/**
	 * Parses the list again on every call, from init, vak and each frame, and skips entries that
	 * are not compounds.
	 */
	private List<CompoundTag> kaarten() {
		List<CompoundTag> l = new ArrayList<>();
		if (data != null) {
			for (Tag e : data.getListOrEmpty("Karren")) {
				if (e instanceof CompoundTag k) l.add(k);
			}
		}
		return l;
	}

	// — De kaartjes: een rooster van visitekaartjes —————————————————————

	private static final int KOLOMMEN = 4;
	private static final int KOP = 44;

	/**
	 * Returns {x0, y0, x1, y1} for card i. Example: width 434, height 300, five cards gives 2
	 * rows, w=(434-34)/4=100, h=min(170,(300-44-8-6)/2)=121. Card 4 is then {8,171,108,292}.
	 * Counting at least one card keeps the row count above zero in the divisions.
	 */
	private int[] vak(int i) {
		int n = Math.max(1, kaarten().size());
		int rijen = (n + KOLOMMEN - 1) / KOLOMMEN;
		int w = (width - 16 - 18) / KOLOMMEN;
		// Hoogte per rij, hoogstens 170.
		int h = Math.min(170, (height - KOP - 8 - (rijen - 1) * 6) / Math.max(1, rijen));
		int x = 8 + (i % KOLOMMEN) * (w + 6);
		int y = KOP + (i / KOLOMMEN) * (h + 6);
		return new int[]{x, y, x + w, y + h};
	}

	@Override
	protected void init() {
		// Undone in removed(), which the screen manager calls when this screen is replaced or
		// closed.
		MinimapStil.uit();
		int bw = 86;
		addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.bestel.sluiten"),
			b -> onClose()).bounds(width - 8 - bw, 8, bw, 18).build());
		if (terug != null) {
			addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.bestel.naar_kaart"),
				b -> {
					// Closing first means any screen that terug opens is not cleared again by the
					// close.
					onClose();
					terug.run();
				}).bounds(width - 8 - 2 * bw - 4, 8, bw, 18).build());
		}

		List<CompoundTag> l = kaarten();
		for (int i = 0; i < l.size(); i++) {
			CompoundTag k = l.get(i);
			// The slot is captured per card, so each button pair sends the slot of its own card.
			if (k.getIntOr("Fase", 0) != 1) continue; // alleen wachtende bestellingen krijgen knoppen
			int[] v = vak(i);
			int slot = k.getIntOr("Slot", 0);
			boolean kan = genoeg(k);
			int by = v[3] - 22;
			// The deliver button gets three fifths of the usable width and refuse gets the rest.
			// Example: width 100 gives half=(100-12)*3/5=52. Deliver then spans x0+4 to x0+56 and
			// refuse x0+60 to x0+96.
			int half = ((v[2] - v[0]) - 12) * 3 / 5;

			Button lever = Button.builder(Component.translatable("erfenis.kaart.bestel.leveren"),
					b -> ClientPacketDistributor.sendToServer(new KaartPayloads.BestelActie(0, slot)))
				.bounds(v[0] + 4, by, half, 18)
				.tooltip(Tooltip.create(Component.translatable(kan
					? "erfenis.kaart.bestel.leveren.uitleg"
					: "erfenis.kaart.bestel.leveren.tekort")))
				.build();
			// The button stays visible but disabled when stock is short, and its tooltip switches
			// to the shortage text.
			lever.active = kan;
			addRenderableWidget(lever);

			addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.bestel.weigeren"),
					b -> ClientPacketDistributor.sendToServer(new KaartPayloads.BestelActie(1, slot)))
				.bounds(v[0] + 8 + half, by, (v[2] - v[0]) - 12 - half, 18)
				.tooltip(Tooltip.create(Component.translatable("erfenis.kaart.bestel.weigeren.uitleg")))
				.build());
		}
	}

	/**
	 * Checks each rule's required count N (default 1) against the "Heeft" count for its goods id
	 * G, where a missing id counts as 0. An empty or absent rule list counts as enough.
	 */
	private static boolean genoeg(CompoundTag k) {
		CompoundTag heeft = k.getCompoundOrEmpty("Heeft");
		for (Tag e : k.getListOrEmpty("Regels")) {
			if (e instanceof CompoundTag r
				&& heeft.getIntOr(r.getStringOr("G", ""), 0) < r.getIntOr("N", 1)) return false;
		}
		return true;
	}

	// — Scherm ——————————————————————————————————————————————————————————————

	private int ververs;

	@Override
	public void tick() {
		// The first request goes out on the hundredth tick; each reply comes back through ontvang
		// and update, which rebuilds the buttons.
		if (++ververs % 100 == 0) {
			ClientPacketDistributor.sendToServer(new KaartPayloads.BestelActie(2, 0));
		}
	}

	@Override
	public void removed() {
		MinimapStil.terug();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
		g.fill(0, 0, width, height, 0xFFFDEFF4);
		// Zacht ruitpatroon.
		for (int y = 0; y < height; y += 16) {
			// Each 16-pixel row shifts its start by 16 and steps by 32, which alternates the tiles
			// into a checkerboard.
			for (int x = (y / 16 % 2) * 16; x < width; x += 32) {
				g.fill(x, y, x + 16, y + 16, 0xFFFBE4EC);
			}
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
		// Kopbalk.
		g.fill(0, 0, width, 34, CREME);
		g.fill(0, 34, width, 36, ROZE_DONKER);
		g.text(font, title.copy().withStyle(ChatFormatting.BOLD), 12, 7, INKT, false);

		if (data == null) {
			g.text(font, Component.translatable("erfenis.kaart.bestel.laden"), 12, 20, ZACHT, false);
		} else {
			int markt = data.getIntOr("Marktplein", 0);
			int n = 0;
			// Cards with a negative Slot are still drawn but not counted; a card with no Slot
			// counts as 0 and is counted.
			for (CompoundTag k : kaarten()) if (k.getIntOr("Slot", 0) >= 0) n++;
			Component sub = markt == 0
				? Component.translatable("erfenis.kaart.bestel.sub_geen", n, data.getIntOr("Geleverd", 0))
				: Component.translatable("erfenis.kaart.bestel.sub", markt, n,
					data.getIntOr("Geleverd", 0));
			g.text(font, sub, 12, 20, ZACHT, false);

			// Countdowns run on the server clock, so the local clock's drift does not shift them.
			long nu = System.currentTimeMillis() + klokVerschil;
			List<CompoundTag> l = kaarten();
			if (l.isEmpty()) {
				g.centeredText(font, Component.translatable("erfenis.kaart.bestel.leeg"),
					width / 2, height / 2, INKT);
			}
			for (int i = 0; i < l.size(); i++) kaart(g, l.get(i), vak(i), nu, mouseX, mouseY);
		}
		// Widgets are drawn after the cards, so the buttons sit on top of them.
		super.extractRenderState(g, mouseX, mouseY, a);
	}

	private void kaart(GuiGraphicsExtractor g, CompoundTag k, int[] v, long nu, int mx, int my) {
		int x0 = v[0], y0 = v[1], x1 = v[2], y1 = v[3];
		boolean ster = k.getBooleanOr("Ster", false);
		int fase = k.getIntOr("Fase", 0);
		int kleur = k.getIntOr("Kleur", 0xFFF29BB8);

		// Schaduw, rand, vlak en gekleurde kopbalk.
		g.fill(x0 + 1, y0 + 2, x1 + 1, y1 + 2, 0x30501830);
		g.fill(x0, y0, x1, y1, ster ? 0xFFC0902A : ROZE_DONKER);
		g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, ster ? 0xFFFFF8E0 : CREME);
		// The OR forces full opacity whatever alpha the sent colour has.
		g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 15, ster ? GOUD : kleur | 0xFF000000);
		g.fill(x0 + 1, y0 + 15, x1 - 1, y0 + 16, 0x40000000);

		String naam = k.getStringOr("DorpNaam", "?");
		Component tag = ster ? Component.translatable("erfenis.kaart.bestel.ster")
			: Component.translatable("erfenis.kaart.bestel.relatie." + (k.getIntOr("Relatie", 0) + 1));
		int tw = font.width(tag);
		String kop = naam;
		// The name is shortened until it fits beside the tag with 16 pixels to spare. "Tukkiedorp"
		// becomes "Tukkiedor..", then substring(0,8)+".." gives "Tukkiedo..", one name character
		// per step. It stops at "..".
		while (kop.length() > 1 && !kop.equals("..") && font.width(Component.literal(kop).withStyle(ChatFormatting.BOLD))
			> (x1 - x0) - tw - 16) {
			kop = naam.substring(0, kop.endsWith("..") ? kop.length() - 3 : kop.length() - 1) + "..";
		}
		g.text(font, Component.literal(kop).withStyle(ChatFormatting.BOLD), x0 + 5, y0 + 4, 0xFFFFFFFF, true);
		g.text(font, tag, x1 - 5 - tw, y0 + 4, 0xFFFFFFFF, true);

		int y = y0 + 20;
		int breed = (x1 - x0) - 10;

		if (fase == 3) { // rust
			g.text(font, Component.translatable("erfenis.kaart.bestel.rust"), x0 + 5, y, ZACHT, false);
			g.text(font, Component.translatable("erfenis.kaart.bestel.nieuw_over",
					tijd(k.getLongOr("Eind", 0L) - nu)),
				x0 + 5, y + 11, INKT, false);
			// Resting cards end here, with no wish, rules or reward shown.
			KarIcoon.teken(g, (x0 + x1) / 2, (y0 + y1) / 2 + 10, 3, ster, false, false, nu);
			return;
		}

		if (fase == 2) { // op de terugweg, geleverd of geweigerd
			boolean leeg = k.getBooleanOr("Geweigerd", false);
			for (FormattedCharSequence s : font.split(Component.translatable(
					leeg ? "erfenis.kaart.bestel.terug_leeg" : "erfenis.kaart.bestel.terug_vol", naam), breed)) {
				g.text(font, s, x0 + 5, y, ZACHT, false);
				y += 10;
			}
			// The bar and countdown both use the card's Start and Eind on the server clock.
			balk(g, x0 + 5, y + 2, x1 - 5, k, nu);
			g.text(font, tijd(k.getLongOr("Eind", 0L) - nu), x0 + 5, y + 10, INKT, false);
			KarIcoon.teken(g, (x0 + x1) / 2, (y0 + y1) / 2 + 16, 3, ster, true, true, nu);
			return;
		}

		// De wens, hoogstens vier regels.
		MutableComponent wens = wens(k);
		List<FormattedCharSequence> regels = font.split(wens, breed);
		// Lines after the fourth are dropped so the wish cannot push the rules off the card.
		for (int i = 0; i < Math.min(4, regels.size()); i++) {
			g.text(font, regels.get(i), x0 + 5, y, INKT, false);
			y += 10;
		}
		y += 3;

		// De regels, met gecheckte puntjes.
		CompoundTag heeft = k.getCompoundOrEmpty("Heeft");
		for (Tag e : k.getListOrEmpty("Regels")) {
			if (!(e instanceof CompoundTag r)) continue;
			String id = r.getStringOr("G", "");
			int n = r.getIntOr("N", 1);
			int h = heeft.getIntOr(id, 0);
			BestelGoed bg = BestelGoed.van(id);
			if (bg != null) g.item(bg.icoon(), x0 + 5, y);
			// The shown count is capped at 99999 so a huge stock cannot widen the text too far.
			String telling = Math.min(h, 99999) + "/" + n;
			boolean ok = h >= n;
			// Green and red only appear while the order is waiting; in other phases the counts are
			// muted.
			g.text(font, telling, x0 + 24, y + 4, fase == 1 ? (ok ? GROEN : ROOD) : ZACHT, false);
			Component gn = bg == null ? Component.literal(id) : Component.translatable(bg.naamKey());
			g.text(font, font.plainSubstrByWidth(gn.getString(), (x1 - x0) - 34 - font.width(telling)),
				x0 + 28 + font.width(telling), y + 4, ZACHT, false);
			if (ok && fase == 1) g.text(font, "\u2714", x1 - 12, y + 4, GROEN, false);
			y += 17;
		}

		// De beloning, met de hulpbonus en wie die gaf.
		y += 1;
		int uit = k.getIntOr("Uitbetaling", 0);
		String hulp = k.getStringOr("Hulp", "");
		g.text(font, Component.translatable("erfenis.kaart.bestel.beloning", uit).withStyle(ChatFormatting.BOLD),
			x0 + 5, y, 0xFFB07A10, false);
		if (!hulp.isEmpty()) {
			Component hb = Component.translatable("erfenis.kaart.bestel.hulp_bonus");
			g.text(font, hb, x1 - 5 - font.width(hb), y, GROEN, false);
			// The hover area is checked by hand over the bonus text, one 9-pixel line high.
			if (mx >= x1 - 5 - font.width(hb) && mx < x1 - 5 && my >= y && my < y + 9) {
				g.setTooltipForNextFrame(font, List.of(Component.translatable(
					"erfenis.kaart.bestel.hulp_van", hulp)), Optional.empty(), mx, my);
			}
		}
		y += 11;

		// Het cadeau: bij een Ster met deco staat het vast, anders een kans.
		Component deco = ster && !k.getStringOr("Deco", "").isEmpty()
			? Component.translatable("erfenis.kaart.bestel.cadeau_zeker",
				Component.translatable("erfenis.kaart.deco." + k.getStringOr("Deco", "")))
			: Component.translatable("erfenis.kaart.bestel.cadeau_kans", k.getIntOr("DecoKans", 0));
		g.text(font, font.plainSubstrByWidth(deco.getString(), breed), x0 + 5, y,
			ster ? 0xFFB07A10 : ZACHT, false);

		if (fase == 0) { // onderweg: bezorgtijd
			// Placed from the card's bottom edge, so the countdown and bar stay at the foot of the
			// card however much text is above.
			int by = y1 - 20;
			g.text(font, Component.translatable("erfenis.kaart.bestel.onderweg",
					tijd(k.getLongOr("Eind", 0L) - nu)),
				x0 + 5, by - 1, INKT, false);
			balk(g, x0 + 5, by + 10, x1 - 5, k, nu);
		}
	}

	/**
	 * Only the first compound rule is named in the wish; with no rules the item reads "...".
	 */
	private static MutableComponent wens(CompoundTag k) {
		String naam = k.getStringOr("DorpNaam", "?");
		boolean ster = k.getBooleanOr("Ster", false);
		int reden = k.getIntOr("Reden", 0);
		Component wat = Component.literal("...");
		for (Tag e : k.getListOrEmpty("Regels")) {
			if (e instanceof CompoundTag r) {
				BestelGoed bg = BestelGoed.van(r.getStringOr("G", ""));
				wat = Component.translatable("erfenis.kaart.bestel.aantal", r.getIntOr("N", 1),
					bg == null ? Component.literal(r.getStringOr("G", "")) : Component.translatable(bg.naamKey()));
				break;
			}
		}
		return Component.translatable(ster ? "erfenis.kaart.bestel.wens_ster" : "erfenis.kaart.bestel.wens",
			naam, wat, Component.translatable(
				(ster ? "erfenis.kaart.bestel.ster_reden." : "erfenis.kaart.bestel.reden.") + reden));
	}

	private void balk(GuiGraphicsExtractor g, int x0, int y, int x1, CompoundTag k, long nu) {
		long s = k.getLongOr("Start", 0L), e = k.getLongOr("Eind", 0L);
		// A card with Eind at or before Start shows a full bar. Example: Start 0, Eind 10000, nu
		// 2500 gives 0.25 of the inner width. The value is clamped to 0 to 1.
		float deel = e <= s ? 1f : Math.max(0f, Math.min(1f, (float) (nu - s) / (float) (e - s)));
		g.fill(x0, y, x1, y + 5, 0xFFEAD3DD);
		g.fill(x0 + 1, y + 1, x0 + 1 + Math.round((x1 - x0 - 2) * deel), y + 4, ROZE_DONKER);
	}

	private static String tijd(long ms) {
		// Rounds up to whole seconds, and negative time becomes 0. For example 1 ms shows "0:01"
		// and 3661000 ms shows "1:01:01".
		long s = Math.max(0, (ms + 999) / 1000);
		return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
			: String.format("%d:%02d", s / 60, s % 60);
	}
}
