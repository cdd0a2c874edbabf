/*
 * Draws a client-side screen from a server-supplied CompoundTag, in one of two modes: a casebook
 * listing cases, or a cork board where clue cards are tied to suspects with threads. Each frame,
 * extractBackground recentres the panel, empties both hit-area lists and redraws everything. While
 * drawing, the helpers register Klik areas whose closures either change the local selection
 * (gekozen, kaart) or send a BordActie to the server. The board itself is never changed locally:
 * pins, unpins, accusations and mode switches go to the server, and the result returns as a new
 * tag through update.
 */
package nl.qualero.guhs.feature.erfenis.sherlock.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.erfenis.sherlock.SherlockPayloads;

/**
 * Het bureau. Twee standen:
 *
 * <p><b>Boekje</b> — links de lijst met zaken en hun status; rechts de gekozen zaak met haar
 * uitleg en een knop om verder te gaan.
 *
 * <p><b>Kaartenbord</b> — een prikbord van kurk. Links de kaartjes, rechts de verdachten: klik een
 * kaartje, klik een verdachte, en er loopt een draadje tussen. In de verzamelstand lopen alle
 * draadjes naar het testament.
 */
public final class BureauScherm extends Screen {

	/**
	 * Fixed panel size; only the origin x0/y0 moves with the window size.
	 */
	private static final int W = 460, H = 270;

	// Kleuren van het bord en het boekje.
	private static final int KURK = 0xFFC4935E;
	private static final int KURK_DONKER = 0xFFA87645;
	private static final int PAPIER = 0xFFFFF8E8;
	private static final int PAPIER_BLAUW = 0xFFE6F2FF;
	private static final int INKT = 0xFF4A3426;
	private static final int ROOD = 0xFFD8323C;
	private static final int ROZE = 0xFFF7B6CB;
	private static final int DONKER = 0xFF6A2848;
	private static final int GROEN = 0xFF5FA85A;
	private static final int GRIJS = 0xFFB4A8A0;
	private static final int GOUD = 0xFFE8B83A;

	/**
	 * Whole screen state. The keys read here are Modus, Bord, Zaken and Sleuteltje; update
	 * replaces it.
	 */
	private CompoundTag staat;
	/**
	 * Top-left corner of the panel, recomputed before any drawing each frame, so hit areas always
	 * match the current window size.
	 */
	private int x0, y0;

	/** Wijzer in het boekje: welke zaak gekozen is. */
	private int gekozen = -1;
	/** Het gekozen kaartje; een klik op een verdachte prikt het daar vast. */
	@Nullable private String kaart;

	/**
	 * Left-click hit areas from the last drawn frame. Order matters: mouseClicked searches from
	 * the end, so areas registered later take priority.
	 */
	private final List<Klik> klikken = new ArrayList<>();

	public BureauScherm(CompoundTag staat) {
		super(Component.translatable("sherlock.ui.bureau"));
		this.staat = staat;
	}

	/**
	 * Selection survives an update only while Modus stays the same. A switch between book and
	 * board clears both gekozen and kaart, so a stale case index or card id is not carried into
	 * the other mode.
	 */
	public void update(CompoundTag nieuw) {
		if (!nieuw.getStringOr("Modus", "").equals(staat.getStringOr("Modus", ""))) {
			gekozen = -1;
			kaart = null;
		}
		staat = nieuw;
	}

	/**
	 * The board is drawn only when Modus is "bord" and a Bord compound is present; with Modus
	 * "bord" but no Bord, the book is shown instead.
	 */
	private boolean bord() {
		return staat.getStringOr("Modus", "").equals("bord") && staat.contains("Bord");
	}

	/**
	 * The soort values sent from this screen are start, bord, pin, wijs, los and boekje.
	 */
	private static void stuur(String soort, String waarde, String extra) {
		ClientPacketDistributor.sendToServer(new SherlockPayloads.BordActie(soort, waarde, extra));
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float blend) {
		super.extractBackground(g, mx, my, blend);
		this.x0 = (this.width - W) / 2;
		this.y0 = (this.height - H) / 2;
		// Both lists are refilled by the drawing code below. Without clearing, areas and closures
		// from older frames would pile up and still fire.
		this.klikken.clear();
		this.rechtsKlikken.clear();
		if (bord()) {
			tekenBord(g, mx, my);
		} else {
			tekenBoekje(g, mx, my);
		}
	}

	// ---------------------------------------------------------------------
	// Het boekje
	// ---------------------------------------------------------------------

	private void tekenBoekje(GuiGraphicsExtractor g, int mx, int my) {
		g.fill(x0 - 2, y0 - 2, x0 + W + 2, y0 + H + 2, 0xFF5A3424);
		g.fill(x0, y0, x0 + W, y0 + H, 0xFF7A4A30);

		int pl = x0 + 8, pr = x0 + W - 8, pt = y0 + 8, pb = y0 + H - 8;
		int mid = x0 + W / 2;

		g.fill(pl, pt, mid - 1, pb, PAPIER);
		g.fill(mid + 1, pt, pr, pb, PAPIER);
		g.fill(mid - 1, pt, mid + 1, pb, 0xFFD8C8A8);
		// Faint ruled lines every 12 px on both pages, starting 26 px below the page top.
		for (int y = pt + 26; y < pb - 4; y += 12) {
			g.fill(pl + 4, y, mid - 5, y + 1, 0x1A3060A0);
			g.fill(mid + 5, y, pr - 4, y + 1, 0x1A3060A0);
		}

		g.text(font, Component.translatable("sherlock.ui.boekje").withStyle(ChatFormatting.BOLD), pl + 8, pt + 8, DONKER, false);

		List<CompoundTag> zaken = zaken();
		// -1 means nothing chosen yet, as after opening or a mode change. The first case not
		// OPGELOST is picked: statuses OPGELOST, BEZIG, WACHT give index 1. If every case is
		// solved, or the list is empty, the index becomes 0; an empty list then skips the right
		// page through the range check below.
		if (gekozen < 0) {
			// De eerste zaak die niet opgelost is, anders de eerste.
			gekozen = 0;
			for (int i = 0; i < zaken.size(); i++) {
				if (!zaken.get(i).getStringOr("Status", "").equals("OPGELOST")) {
					gekozen = i;
					break;
				}
			}
		}

		// Links: het dossier.
		int y = pt + 24;
		boolean sleutel = staat.getBooleanOr("Sleuteltje", false);
		Component proloog = Component.translatable(sleutel ? "sherlock.ui.proloog.ja" : "sherlock.ui.proloog.nee");
		// With W = 460, mid is x0 + 230 and pl is x0 + 8, so the line may be 202 px wide.
		int pw = mid - pl - 20;
		// schaalTekst takes a centre point. Putting the centre at half the capped width makes the
		// text start at pl + 8. A 300 px text gets centre pl + 8 + 101 and is shrunk to 202 px.
		schaalTekst(g, proloog, pl + 8 + Math.min(pw, font.width(proloog)) / 2, y, pw, sleutel ? 0xFF8A6A2A : GRIJS);
		y += 14;

		for (int i = 0; i < zaken.size(); i++) {
			CompoundTag z = zaken.get(i);
			String status = z.getStringOr("Status", "WACHT");
			// Rows are 17 px apart. The highlight and hit band runs from 3 px above to 13 px below
			// the text baseline position.
			int ry = y + i * 17;
			boolean op = mx >= pl + 4 && mx < mid - 4 && my >= ry - 3 && my < ry + 13;
			if (i == gekozen) {
				g.fill(pl + 4, ry - 3, mid - 4, ry + 13, 0x40F7B6CB);
			} else if (op) {
				g.fill(pl + 4, ry - 3, mid - 4, ry + 13, 0x20F7B6CB);
			}

			// Een speldje in de kleur van de status.
			int kleur = status.equals("OPGELOST") ? GROEN : status.equals("BEZIG") ? ROOD : status.equals("KLAAR") ? GOUD : GRIJS;
			g.fill(pl + 8, ry + 1, pl + 15, ry + 8, kleur);

			// Cases still on WACHT show only their number, so the title stays hidden until the
			// status changes.
			Component naam = status.equals("WACHT")
				? Component.translatable("sherlock.ui.geheim", z.getIntOr("Nr", 0))
				: Component.translatable("sherlock.ui.hoofdstuk", z.getIntOr("Nr", 0),
					Component.translatable("sherlock.zaak." + z.getStringOr("Id", "") + ".titel"));
			g.text(font, naam, pl + 20, ry, status.equals("WACHT") ? GRIJS : INKT, false);
			if (z.getBooleanOr("EersteKeer", false)) {
				g.text(font, Component.literal("★"), mid - 16, ry, GOUD, false);
			}

			// Copy of i, because the lambda needs an effectively final value.
			int index = i;
			klikken.add(new Klik(pl + 4, ry - 3, mid - 4, ry + 13, () -> gekozen = index, false));
		}

		// Rechts: de geselecteerde zaak.
		if (gekozen >= 0 && gekozen < zaken.size()) {
			CompoundTag z = zaken.get(gekozen);
			String id = z.getStringOr("Id", "");
			String status = z.getStringOr("Status", "WACHT");
			int rx = mid + 10;
			int rw = pr - rx - 8;
			int ry = pt + 8;

			boolean geheim = status.equals("WACHT");
			Component kop = geheim
				? Component.translatable("sherlock.ui.geheim", z.getIntOr("Nr", 0))
				: Component.translatable("sherlock.zaak." + id + ".titel");
			g.text(font, kop.copy().withStyle(ChatFormatting.BOLD), rx, ry, DONKER, false);
			ry += 16;
			// The status is lowercased with Locale.ROOT so the translation key does not depend on
			// the player's locale.
			g.text(font, Component.translatable("sherlock.ui.status." + status.toLowerCase(Locale.ROOT)), rx, ry, statusKleur(status), false);
			ry += 14;

			// Van een geheime zaak staat alleen waar ze op wacht.
			Component uitleg = geheim
				? Component.translatable("sherlock.ui.wacht_op", Component.translatable("sherlock.zaak." + id + ".wacht"))
				: Component.translatable("sherlock.zaak." + id + ".kort");
			for (var regel : font.split(uitleg, rw)) {
				g.text(font, regel, rx, ry, INKT, false);
				ry += 10;
			}

			if (z.getBooleanOr("EersteKeer", false)) {
				ry += 6;
				sticker(g, rx, ry);
			}

			// KLAAR starts the case, BEZIG goes back to the board, and a finale leads to the court
			// in both. A solved case can be reviewed unless it is the finale. WACHT and unknown
			// statuses get no button.
			Component knop = switch (status) {
				case "KLAAR" -> Component.translatable(z.getBooleanOr("Finale", false) ? "sherlock.ui.naar_rechtbank" : "sherlock.ui.begin");
				case "BEZIG" -> Component.translatable(z.getBooleanOr("Finale", false) ? "sherlock.ui.naar_rechtbank" : "sherlock.ui.naar_bord");
				case "OPGELOST" -> z.getBooleanOr("Finale", false) ? null : Component.translatable("sherlock.ui.terugkijken");
				default -> null;
			};
			if (knop != null) {
				int bx0 = rx;
				int bx1 = pr - 14;
				int by0 = pb - 30;
				int by1 = pb - 12;
				// For a solved case the server is asked for its board ("bord"); any other status
				// sends "start".
				Runnable wat = status.equals("OPGELOST")
					? () -> stuur("bord", id, "")
					: () -> stuur("start", id, "");
				knop(g, knop, bx0, by0, bx1, by1, mx, my, true,
					status.equals("OPGELOST") ? 0xFF8A9AB8 : 0xFFE0607E, wat);
			}
		}

		// Registered after every other area on this page, so it wins a hit test where areas
		// overlap.
		knop(g, Component.translatable("sherlock.ui.sluiten"), pl + 8, pb - 24, pl + 78, pb - 8, mx, my, true, 0xFF9A7A6A, this::onClose);
	}

	/**
	 * Same colours as the list pins except KLAAR, which uses a darker gold here.
	 */
	private static int statusKleur(String status) {
		return switch (status) {
			case "OPGELOST" -> GROEN;
			case "BEZIG" -> ROOD;
			case "KLAAR" -> 0xFFB8881A;
			default -> GRIJS;
		};
	}

	private void sticker(GuiGraphicsExtractor g, int x, int y) {
		Component s = Component.translatable("sherlock.ui.sticker");
		int w = font.width(s) + 10;
		g.fill(x, y, x + w, y + 14, 0xFFFFE070);
		g.fill(x, y + 14, x + w, y + 15, 0xFFC8A030);
		g.text(font, s, x + 5, y + 3, 0xFF8A5A10, false);
	}

	/**
	 * Builds a new list on each call and silently skips entries in Zaken that are not compounds.
	 */
	private List<CompoundTag> zaken() {
		List<CompoundTag> l = new ArrayList<>();
		for (var t : staat.getListOrEmpty("Zaken")) {
			if (t instanceof CompoundTag c) l.add(c);
		}
		return l;
	}

	// ---------------------------------------------------------------------
	// Het kaartenbord
	// ---------------------------------------------------------------------

	private void tekenBord(GuiGraphicsExtractor g, int mx, int my) {
		CompoundTag b = staat.getCompoundOrEmpty("Bord");
		String zaak = b.getStringOr("Zaak", "");
		boolean klaar = b.getBooleanOr("Opgelost", false);
		boolean verzamel = b.getBooleanOr("Verzamel", false);

		// De lijst, het kurk en de spikkels.
		g.fill(x0 - 3, y0 - 3, x0 + W + 3, y0 + H + 3, 0xFF6A4428);
		g.fill(x0, y0, x0 + W, y0 + H, KURK);
		// Seeded from the case id's hash, so the 260 specks stay in the same place every frame and
		// differ per case. The update is the standard 64-bit linear congruential step.
		long zaad = zaak.hashCode();
		for (int i = 0; i < 260; i++) {
			zaad = zaad * 6364136223846793005L + 1442695040888963407L;
			// Both unsigned shifts give non-negative values, so each speck lands at offset 0..455
			// horizontally and 0..265 vertically, inside a 2 px margin.
			int sx = x0 + 2 + (int) (((zaad >>> 33) % (W - 4)) + (W - 4)) % (W - 4);
			int sy = y0 + 2 + (int) (((zaad >>> 13) % (H - 4)) + (H - 4)) % (H - 4);
			g.fill(sx, sy, sx + 1, sy + 1, KURK_DONKER);
		}

		// De naam van de zaak, op een klein blaadje papier.
		Component titel = Component.translatable("sherlock.ui.bord", Component.translatable("sherlock.zaak." + zaak + ".titel"));
		int tw = font.width(titel) + 16;
		g.fill(x0 + 10, y0 + 7, x0 + 10 + tw, y0 + 23, PAPIER);
		g.text(font, titel, x0 + 18, y0 + 11, DONKER, false);

		List<CompoundTag> kaarten = lijst(b, "Kaarten");
		// Number of cards shown against the Totaal value supplied by the server.
		Component teller = Component.translatable("sherlock.ui.kaartjes", kaarten.size(), b.getIntOr("Totaal", 0));
		g.text(font, teller, x0 + W - 12 - font.width(teller), y0 + 11, 0xFF3A2416, false);

		// Maps a card id to the suspect id (or "testament") its thread ends at. Insertion order
		// follows the tag's key order.
		Map<String, String> draadjes = new LinkedHashMap<>();
		CompoundTag d = b.getCompoundOrEmpty("Draadjes");
		for (String k : d.keySet()) draadjes.put(k, d.getStringOr(k, ""));
		// Id of the card marked red; an empty string means no card is marked.
		String rood = b.getStringOr("Rood", "");

		// De verdachten.
		List<CompoundTag> verdachten = lijst(b, "Verdachten");
		// Pin head positions that serve as thread endpoints, keyed by suspect id, plus "testament"
		// in collection mode.
		Map<String, int[]> spelden = new LinkedHashMap<>();
		int px = x0 + 200;
		int pw = 58, ph = 74;
		// The gap shrinks when there are more than three suspects. With three, each step is 84 px
		// and the last card ends at x0 + 426.
		int pgap = verdachten.size() <= 3 ? 26 : 10;
		int py = y0 + 46;

		if (verzamel) {
			// In de verzamelstand hangt het testament op het bord.
			int tx = x0 + 250, ty = y0 + 60;
			g.fill(tx, ty, tx + 150, ty + 110, PAPIER);
			g.fill(tx, ty, tx + 150, ty + 3, 0xFFE0C890);
			g.centeredText(font, Component.translatable("sherlock.ui.testament").withStyle(ChatFormatting.BOLD), tx + 75, ty + 12, DONKER);
			int ly = ty + 28;
			for (var regel : font.split(Component.translatable("sherlock.ui.testament.tekst"), 136)) {
				g.text(font, regel, tx + 7, ly, INKT, false);
				ly += 10;
			}
			spelden.put("testament", new int[]{tx + 75, ty + 2});
			speld(g, tx + 75, ty + 2);
		}

		for (int i = 0; i < verdachten.size(); i++) {
			CompoundTag v = verdachten.get(i);
			String id = v.getStringOr("Id", "");
			int x = px + i * (pw + pgap);
			// Odd-numbered suspects hang 8 px lower, giving a staggered row.
			int y = py + (i % 2) * 8;
			// The culprit is highlighted only once the board is solved.
			boolean dader = klaar && id.equals(b.getStringOr("Dader", ""));
			boolean op = mx >= x && mx < x + pw && my >= y && my < y + ph;

			g.fill(x + 2, y + 2, x + pw + 2, y + ph + 2, 0x50000000);
			// Lights up only while a card is selected and the board is unsolved, meaning a click
			// here would pin it.
			g.fill(x, y, x + pw, y + ph, op && kaart != null && !klaar ? 0xFFFFF4C0 : 0xFFFDFDF8);
			g.fill(x + 4, y + 4, x + 4 + pw - 8, y + 4 + pw - 8, dader ? 0xFF6A9A5A : 0xFF3A3A4A);

			// Het icoon, twee keer zo groot.
			g.pose().pushMatrix();
			g.pose().translate(x + pw / 2f - 16, y + pw / 2f - 16 - 2);
			g.pose().scale(2, 2);
			g.item(item(v.getStringOr("Icoon", "")), 0, 0);
			g.pose().popMatrix();

			Component naam = Component.translatable("sherlock.wie." + id);
			schaalTekst(g, naam, x + pw / 2, y + pw - 1, pw - 4, INKT);
			if (dader) g.centeredText(font, Component.translatable("sherlock.ui.dader").withStyle(ChatFormatting.BOLD), x + pw / 2, y + 6, 0xFFFFFFFF);

			spelden.put(id, new int[]{x + pw / 2, y + 2});
			speld(g, x + pw / 2, y + 2);

			// A solved board registers no suspect clicks and shows no accuse buttons.
			if (!klaar) {
				klikken.add(new Klik(x, y, x + pw, y + ph, () -> {
					if (kaart != null) {
						stuur("pin", kaart, id);
						kaart = null;
					}
				}, false));
				// De wijs-knop, met het aantal draadjes eronder; vanaf drie kan hij.
				long aantal = draadjes.values().stream().filter(id::equals).count();
				knop(g, Component.translatable("sherlock.ui.wijs"), x, y + ph + 6, x + pw, y + ph + 22, mx, my,
					aantal >= 3, ROOD, () -> stuur("wijs", id, ""));
				g.centeredText(font, Component.literal(aantal + "/3"), x + pw / 2, y + ph + 26, aantal >= 3 ? 0xFFFFFFFF : 0xFF5A3A26);
			}
		}

		// De kaartjes, links onder elkaar.
		Map<String, int[]> randen = new LinkedHashMap<>();
		// Cards form a column 168 px wide, one every 30 px.
		int kx = x0 + 14, ky = y0 + 34;
		int kw = 168, kh = 24;
		CompoundTag hover = null;
		for (int i = 0; i < kaarten.size(); i++) {
			CompoundTag k = kaarten.get(i);
			String id = k.getStringOr("Id", "");
			int y = ky + i * (kh + 6);
			boolean op = mx >= kx && mx < kx + kw && my >= y && my < y + kh;
			boolean isRood = id.equals(rood);

			g.fill(kx + 2, y + 2, kx + kw + 2, y + kh + 2, 0x50000000);
			// Red beats witness blue, which beats plain paper.
			int papier = isRood ? 0xFFFFC8C8 : k.getBooleanOr("Getuige", false) ? PAPIER_BLAUW : PAPIER;
			// A gold frame for the selected card replaces the red frame of a marked card.
			if (id.equals(kaart)) {
				g.fill(kx - 2, y - 2, kx + kw + 2, y + kh + 2, GOUD);
			} else if (isRood) {
				g.fill(kx - 1, y - 1, kx + kw + 1, y + kh + 1, ROOD);
			}
			g.fill(kx, y, kx + kw, y + kh, op ? lichter(papier) : papier);
			// Translucent strip of tape across the card's top edge.
			g.fill(kx + kw / 2 - 6, y - 2, kx + kw / 2 + 6, y + 3, 0xB0F4F0D0);

			g.item(item(k.getStringOr("Icoon", "")), kx + 4, y + 4);
			Component naam = Component.translatable("sherlock.zaak." + zaak + ".kaart." + id);
			// Past hij niet op één regel, dan over twee — het kaartje groeit niet mee.
			var regels = font.split(naam, kw - 28);
			// Text that needs two lines starts higher up. Only the first two lines are drawn, so
			// anything beyond them is cut off.
			int ty = regels.size() > 1 ? y + 3 : y + 8;
			for (int r = 0; r < Math.min(2, regels.size()); r++) {
				g.text(font, regels.get(r), kx + 24, ty + r * 9, isRood ? 0xFF9A1820 : INKT, false);
			}
			// Middle of the card's right edge, where its thread starts.
			randen.put(id, new int[]{kx + kw, y + kh / 2});
			if (op) hover = k;

			if (!klaar && !verzamel) {
				// Clicking the selected card again deselects it. No card can be selected in
				// collection mode or on a solved board.
				klikken.add(new Klik(kx, y, kx + kw, y + kh, () -> kaart = id.equals(kaart) ? null : id, false));
				// Rechterklik maakt het draadje van dit kaartje los.
				rechtsKlikken.add(new Klik(kx, y, kx + kw, y + kh, () -> stuur("los", id, ""), true));
			}
		}

		// De draadjes — achter de speldenkoppen.
		for (var e : draadjes.entrySet()) {
			int[] van = randen.get(e.getKey());
			int[] naar = spelden.get(e.getValue());
			if (van != null && naar != null) {
				// The thread from the red-marked card gets a darker red.
				boolean valserDraad = e.getKey().equals(rood);
				draad(g, van[0], van[1], naar[0], naar[1], valserDraad ? 0xFF7A1018 : ROOD);
			}
		}
		// In collection mode every drawn card is also tied to the testament, whose pin was stored
		// above, so the lookup cannot miss.
		if (verzamel && !klaar) {
			int[] naar = spelden.get("testament");
			for (int[] van : randen.values()) draad(g, van[0], van[1], naar[0], naar[1], ROOD);
		}

		// De koppen, helemaal bovenop.
		for (int[] s : spelden.values()) speld(g, s[0], s[1]);

		// De hulplijn, onder het bord.
		Component onder = klaar
			? (b.contains("Dader")
				? Component.translatable("sherlock.ui.opgelost", Component.translatable("sherlock.wie." + b.getStringOr("Dader", "")))
				: Component.translatable("sherlock.ui.opgelost_rond"))
			: verzamel
				? Component.translatable("sherlock.ui.uitleg_verzamel")
				: kaart != null
					? Component.translatable("sherlock.ui.uitleg_kies", Component.translatable("sherlock.zaak." + zaak + ".kaart." + kaart))
					: !rood.isEmpty()
						? Component.translatable("sherlock.ui.uitleg_rood")
						: Component.translatable("sherlock.ui.uitleg");
		int oy = y0 + H - 46;
		// Backing strip 22 px high, enough for two 9 px lines.
		g.fill(x0 + 10, oy - 3, x0 + W - 10, oy + 19, 0xC0FFF8E8);
		int ly = oy;
		for (var regel : font.split(onder, W - 30)) {
			g.text(font, regel, x0 + 15, ly, INKT, false);
			ly += 9;
		}

		// Going back is handled by the server; the mode change then arrives through update, which
		// clears the selection.
		knop(g, Component.translatable("sherlock.ui.terug_boekje"), x0 + 10, y0 + H - 22, x0 + 130, y0 + H - 6, mx, my, true, 0xFF9A7A6A,
			() -> stuur("boekje", "", ""));
		knop(g, Component.translatable("sherlock.ui.sluiten"), x0 + W - 80, y0 + H - 22, x0 + W - 10, y0 + H - 6, mx, my, true, 0xFF9A7A6A, this::onClose);

		// The tooltip is queued last, so it is drawn over the whole board.
		if (hover != null) {
			String id = hover.getStringOr("Id", "");
			List<Component> tip = List.of(
				Component.translatable("sherlock.zaak." + zaak + ".kaart." + id).withStyle(ChatFormatting.GOLD),
				Component.translatable("sherlock.ui.vadson_zegt", Component.translatable("sherlock.zaak." + zaak + ".kaart." + id + ".tekst"))
			);
			List<FormattedCharSequence> regels = new ArrayList<>();
			for (Component c : tip) regels.addAll(font.split(c, 220));
			g.setTooltipForNextFrame(font, regels, mx, my);
		}
	}

	/**
	 * A 5×5 dark head with a 3×3 lighter centre and a single highlight pixel.
	 */
	private void speld(GuiGraphicsExtractor g, int x, int y) {
		g.fill(x - 2, y - 2, x + 3, y + 3, 0xFF8A1018);
		g.fill(x - 1, y - 1, x + 2, y + 2, 0xFFE84A54);
		g.fill(x - 1, y - 1, x, y, 0xFFFFC0C0);
	}

	/** Een doorhangend draadje in plaats van een rechte lijn. */
	private static void draad(GuiGraphicsExtractor g, int xa, int ya, int xb, int yb, int kleur) {
		// One step per pixel of straight length, each a 1×2 fill. The sag follows a sine that is
		// zero at both ends and deepest in the middle, at most 14 px: a 140 px thread sags 10 px,
		// a 280 px thread 14 px. A zero-length thread still takes one step, drawing two points.
		double lengte = Math.hypot(xb - xa, yb - ya);
		int stappen = Math.max(1, (int) lengte);
		for (int i = 0; i <= stappen; i++) {
			double t = i / (double) stappen;
			double x = xa + (xb - xa) * t;
			double y = ya + (yb - ya) * t + Math.sin(t * Math.PI) * Math.min(14, lengte / 14);
			g.fill((int) x, (int) y, (int) x + 1, (int) y + 2, kleur);
		}
	}

	/**
	 * Text is only ever shrunk, never enlarged. For w = 120 and breed = 60, s = 0.5: the text is
	 * drawn 60 px wide starting at midden - 30 and moved 2 px down, so it stays roughly centred on
	 * the line.
	 */
	private void schaalTekst(GuiGraphicsExtractor g, Component tekst, int midden, int y, int breed, int kleur) {
		int w = font.width(tekst);
		float s = w > breed ? (float) breed / w : 1f;
		g.pose().pushMatrix();
		g.pose().translate(midden - (w * s) / 2f, y + (1f - s) * 4);
		g.pose().scale(s, s);
		g.text(font, tekst, 0, 0, kleur, false);
		g.pose().popMatrix();
	}

	/**
	 * A disabled button is drawn grey and gets no hit area, so its Runnable can never run. The
	 * shadow is the base colour made darker, shifted 1 px down; the label's y centres an 8 px
	 * glyph height.
	 */
	private void knop(GuiGraphicsExtractor g, Component tekst, int bx0, int by0, int bx1, int by1, int mx, int my, boolean kan, int kleur, Runnable wat) {
		boolean op = mx >= bx0 && mx < bx1 && my >= by0 && my < by1;
		int basis = kan ? kleur : 0xFFB8ACA4;
		g.fill(bx0, by0 + 1, bx1, by1 + 1, donkerder(basis));
		g.fill(bx0, by0, bx1, by1, op && kan ? lichter(basis) : basis);
		g.fill(bx0 + 2, by0 + 1, bx1 - 2, by0 + 2, 0x50FFFFFF);
		g.centeredText(font, tekst, (bx0 + bx1) / 2, (by0 + by1 - 8) / 2 + 1, kan ? 0xFFFFFFFF : 0xFFF4EEF1);
		if (kan) {
			klikken.add(new Klik(bx0, by0, bx1, by1, wat, false));
		}
	}

	// ---------------------------------------------------------------------
	// Invoer
	// ---------------------------------------------------------------------

	private final List<Klik> rechtsKlikken = new ArrayList<>();

	/**
	 * Bounds are half-open: x1 and y1 themselves lie outside the area.
	 */
	private record Klik(int x0, int y0, int x1, int y1, Runnable wat, boolean rechts) {
		boolean op(double x, double y) {
			return x >= x0 && x < x1 && y >= y0 && y < y1;
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean dubbel) {
		// Button 1 is the right button. Every other button uses the left-click list.
		boolean rechts = event.button() == 1;
		List<Klik> lijst = rechts ? rechtsKlikken : klikken;
		// Searched in reverse, so the area registered last, which is drawn on top, wins. Only one
		// area runs per click.
		for (int i = lijst.size() - 1; i >= 0; i--) {
			Klik k = lijst.get(i);
			if (k.op(event.x(), event.y())) {
				k.wat().run();
				Minecraft.getInstance().getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f));
				return true;
			}
		}
		// A left click on an empty spot of the board drops the selected card. The click is always
		// reported as handled.
		if (!rechts && bord()) kaart = null;
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// 256 is GLFW's Escape code. With a card selected, Escape only deselects it; otherwise the
		// default handling applies, which closes the screen.
		if (event.key() == 256 && bord() && kaart != null) {
			kaart = null;
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	// ---------------------------------------------------------------------
	// Hulpers
	// ---------------------------------------------------------------------

	private static int lichter(int argb) {
		int r = Math.min(255, ((argb >> 16) & 0xFF) + 22);
		int gr = Math.min(255, ((argb >> 8) & 0xFF) + 22);
		int b = Math.min(255, (argb & 0xFF) + 22);
		return (argb & 0xFF000000) | (r << 16) | (gr << 8) | b;
	}

	/**
	 * Scales each channel by 3/4 with integer truncation and keeps alpha: 0xFFE0607E becomes
	 * 0xFFA8485E.
	 */
	private static int donkerder(int argb) {
		int r = ((argb >> 16) & 0xFF) * 3 / 4;
		int gr = ((argb >> 8) & 0xFF) * 3 / 4;
		int b = (argb & 0xFF) * 3 / 4;
		return (argb & 0xFF000000) | (r << 16) | (gr << 8) | b;
	}

	/**
	 * Returns only the compound entries of the named list, in a new list; a missing list gives an
	 * empty one.
	 */
	private static List<CompoundTag> lijst(CompoundTag t, String naam) {
		List<CompoundTag> l = new ArrayList<>();
		for (var x : t.getListOrEmpty(naam)) {
			if (x instanceof CompoundTag c) l.add(c);
		}
		return l;
	}

	/**
	 * An id that cannot be parsed gives paper, and an id the item registry resolves to air also
	 * becomes paper, so an icon is always drawn.
	 */
	private static ItemStack item(String id) {
		Identifier i = Identifier.tryParse(id);
		var it = i == null ? Items.PAPER : BuiltInRegistries.ITEM.getValue(i);
		return new ItemStack(it == Items.AIR ? Items.PAPER : it);
	}

}
