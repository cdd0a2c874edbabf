/*
 * Draws a floating quest panel over the world without pausing the game, and rebuilds the whole
 * layout on every frame from the metadata in QuestLopenClient.laatste. During each frame
 * extractRenderState clears vlakken and records a click area for every enabled button and every
 * visible list row. mouseClicked tests those areas, newest first, and runs the matching action,
 * which mostly sends an action name and an integer through QuestLopenClient.doe. The panel
 * position is static, so it survives reopening; dragging the header changes it and the next frame
 * clamps it to the screen. Until the metadata flag "begrepen" is set, the panel shows only a
 * warning with a confirm button.
 */
package nl.qualero.guhs.feature.vadsrijk.questlopen.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.qualero.guhs.feature.vadsrijk.questlopen.QlNet;

/**
 * Het zwevende questlopen-paneel. Het leest de staat uit {@link QuestLopenClient#laatste};
 * elke knop gaat als actie via {@link QuestLopenClient#doe}.
 */
public final class QuestLopenScherm extends Screen {

	/**
	 * Every translation key starts with this prefix, so "titel" becomes
	 * "vadsrijk.questlopen.titel".
	 */
	private static final String PREFIX = "vadsrijk.questlopen.";
	private static final int ROZE = 0xFFFF5FAF;
	private static final int ROZE_DONKER = 0xFFC0287C;
	private static final int PANEEL = 0xF0FFF4FA;
	private static final int TEKST = 0xFF5A3A56;
	private static final int ZACHT = 0xFF9A8094;
	private static final int GOUD = 0xFFB07A10;
	/** De gerenderde hoogte van één quest-regel in de lijst. */
	private static final int RIJ = 10;

	/**
	 * A clickable rectangle recorded while drawing, with half-open bounds: x up to but excluding x
	 * + w, and likewise for y; doe runs on a left click inside it.
	 */
	private record Vlak(int x, int y, int w, int h, Runnable doe) {}

	/* De positie overleeft het openen/sluiten van het scherm, zodat het paneel terugkomt waar je het had.
	 * -1 betekent: nog niet geplaatst, dan rechtsboven. */
	private static int px = -1;
	private static int py = -1;

	/**
	 * Rebuilt every frame in drawing order. The list is drawn last, so its rows sit at the end and
	 * win in mouseClicked's backward search.
	 */
	private final List<Vlak> vlakken = new ArrayList<>();
	/**
	 * pw and ph are set in each frame and read by mouseClicked for the header hit test, so they
	 * stay zero until the first frame is drawn.
	 */
	private int pw;
	private int ph;
	private boolean sleept;
	/**
	 * Offset of the cursor inside the panel when the drag starts, so the panel moves with the
	 * cursor instead of jumping its corner onto it.
	 */
	private double grijpX;
	private double grijpY;

	/** Scroll van de lijst. */
	private int scroll;
	/** De quest waar "spring" op doelt: je kunt een quest kiezen, ook als die op het pad nog verder voor je ligt. */
	private int keuze = -1;
	/** Reset werkt pas na een tweede klik binnen vier seconden. */
	private boolean resetZeker;
	/**
	 * Wall-clock deadline in milliseconds; it is only checked while drawing.
	 */
	private long resetTot;
	/** Bij het openen het zicht op de huidige quest zetten, daarna niet meer vechten met de scroll. */
	private boolean eersteKeer = true;

	public QuestLopenScherm() {
		super(Component.translatable(PREFIX + "titel"));
	}

	/** De lijst opnieuw naar de huidige quest laten scrollen, voor het vers geopende scherm. */
	void nieuw() {
		// Only sets the flag; the next lijst call does the actual scrolling.
		eersteKeer = true;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
		// Geen achtergrond: de wereld blijft zichtbaar.
	}

	/**
	 * With no state received yet this returns an empty tag, so every read falls back to its
	 * default and "begrepen" is false, which shows the warning.
	 */
	private static CompoundTag meta() {
		final QlNet.Stand s = QuestLopenClient.laatste;

		return s == null ? new CompoundTag() : s.meta();
	}

	/**
	 * Bounds-checked lookup: an index outside the text list, or no state at all, gives an empty
	 * component rather than an exception.
	 */
	private static Component tekst(final int i) {
		final QlNet.Stand s = QuestLopenClient.laatste;

		return s != null && i >= 0 && i < s.teksten().size() ? s.teksten().get(i) : Component.empty();
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float pt) {
		super.extractRenderState(g, mx, my, pt);
		// Cleared before layout so areas from the previous frame, which may have moved or been
		// disabled, cannot be clicked.
		vlakken.clear();

		// At most 340 by 250 with a 4 px margin per side; on a 300-wide screen pw is 292.
		pw = Math.min(340, width - 8);
		ph = Math.min(250, height - 8);
		// A panel not yet placed starts in the top right corner, 6 px from the edges.
		if (px < 0 || py < 0) {
			px = width - pw - 6;
			py = 6;
		}
		// Clamp keeps the panel fully on screen, e.g. width 400, pw 340 and px 100 give px 60;
		// this also bounds positions set by dragging.
		px = Math.max(0, Math.min(width - pw, px));
		py = Math.max(0, Math.min(height - ph, py));
		final int x = px;
		final int y = py;

		g.fill(x - 1, y - 1, x + pw + 1, y + ph + 1, ROZE_DONKER);
		g.fill(x, y, x + pw, y + ph, PANEEL);
		// The 14 px header strip matches the drag area tested in mouseClicked.
		g.fill(x, y, x + pw, y + 14, ROZE);

		final CompoundTag m = meta();
		g.text(font, Component.translatable(PREFIX + "titel"), x + 5, y + 3, 0xFFFFFFFF, true);

		final String kar = m.getStringOr("karakter", "");
		if (!kar.isEmpty()) {
			final Component c = Component.translatable(PREFIX + "karakter", kar);
			// Right-aligned, leaving 18 px free for the close button.
			g.text(font, c, x + pw - 18 - font.width(c), y + 3, 0xFFFFE8F4, false);
		}

		// Sluiten.
		knop(g, mx, my, x + pw - 13, y + 2, 11, 10, Component.literal("×"), true, this::onClose);

		// Returning early means only the close and begrepen buttons register click areas.
		if (!m.getBooleanOr("begrepen", false)) {
			waarschuwing(g, mx, my, m, x, y);
			return;
		}

		// Each step compound is read for t (text base index), z (zone), s (kind), lv, vl, kl, b
		// (boss), k (done) and x.
		final ListTag st = m.getListOrEmpty("stappen");
		final int huidig = m.getIntOr("huidig", -1);
		final String fase = m.getStringOr("fase", "RUST");
		int cy = y + 18;

		// ---- De huidige quest ----
		if (huidig >= 0 && huidig < st.size()) {
			final CompoundTag c = st.getCompoundOrEmpty(huidig);
			// t is the first of four consecutive text indices used here: title, task, place and,
			// possibly empty, person.
			final int t = c.getIntOr("t", 0);

			g.text(font, Component.translatable(PREFIX + "zone", c.getIntOr("z", 1)).append(" · ").append(tekst(t)).withStyle(ChatFormatting.BOLD),
					x + 6, cy, TEKST, false);
			cy += 11;

			final Component soort = Component.translatable(PREFIX + "soort." + c.getIntOr("s", 0));
			// regels returns the y below the lines it drew, capped here at two lines.
			cy = regels(g, Component.empty().append(soort).append(": ").append(tekst(t + 1)), x + 6, cy, pw - 12, TEKST, 2);

			final Component waar = tekst(t + 2);
			final Component wie = tekst(t + 3);
			Component w = Component.translatable(PREFIX + "waar").append(" ").append(waar);
			if (!wie.getString().isEmpty()) {
				w = w.copy().append("  ").append(Component.translatable(PREFIX + "wie")).append(" ").append(wie);
			}

			cy = regels(g, w, x + 6, cy, pw - 12, ZACHT, 2);

			final boolean kl = c.getBooleanOr("kl", false);
			// kl only chooses the translation key; all four numbers are passed either way.
			final Component lv = Component.translatable(PREFIX + (kl ? "lv.klasse" : "lv"),
					c.getIntOr("lv", 1), c.getIntOr("vl", 1),
					m.getIntOr("level", 1), m.getIntOr("klasseLevel", 1));

			g.text(font, lv, x + 6, cy, GOUD, false);
			cy += 11;

			if (c.getBooleanOr("b", false)) {
				g.text(font, Component.translatable(PREFIX + "baas").withStyle(ChatFormatting.BOLD), x + 6, cy, 0xFFC23A3A, false);
				cy += 10;
			}
		} else {
			g.text(font, Component.translatable(PREFIX + "melding.klaar"), x + 6, cy, GOUD, false);
			cy += 11;
		}

		if (m.contains("melding")) {
			// melding holds a text index; a missing or invalid index renders as empty text.
			cy = regels(g, tekst(m.getIntOr("melding", -1)), x + 6, cy, pw - 12, 0xFF7A4AB0, 2);
		}

		if (!fase.equals("RUST")) {
			// The phase name is lowercased into a key, e.g. "SPOEL" gives
			// "vadsrijk.questlopen.fase.spoel".
			g.text(font, Component.translatable(PREFIX + "fase." + fase.toLowerCase(Locale.ROOT)), x + 6, cy, 0xFF2F8A5A, false);
			cy += 10;
		}

		// ---- Knoppen: onderaan vast, rij voor rij omhoog ----
		int by = y + ph - 17;
		// Three buttons with 4 px gaps: for pw 340, bw3 is 108 and the buttons start at x+4, x+116
		// and x+228, ending at x+336.
		final int bw3 = (pw - 16) / 3;
		final boolean verwacht = m.getBooleanOr("verwacht", false);
		final boolean adv = m.getBooleanOr("adv", false);
		final boolean rij = m.getBooleanOr("rijdier", false);

		// Each toggle sends the opposite of its current state: 0 when on, 1 when off.
		knop(g, mx, my, x + 4, by, bw3, 14, Component.translatable(PREFIX + "knop.level." + (verwacht ? "verwacht" : "min")), true,
				() -> QuestLopenClient.doe("level", verwacht ? 0 : 1));
		knop(g, mx, my, x + 8 + bw3, by, bw3, 14, Component.translatable(PREFIX + "knop.adv." + (adv ? "aan" : "uit")), true,
				() -> QuestLopenClient.doe("adv", adv ? 0 : 1));
		knop(g, mx, my, x + 12 + 2 * bw3, by, bw3, 14, Component.translatable(PREFIX + "knop.rijdier." + (rij ? "aan" : "uit")), true,
				() -> QuestLopenClient.doe("rijdier", rij ? 0 : 1));
		tipNa(g, mx, my, x + 4, by, bw3, 14, PREFIX + "tip.level");
		tipNa(g, mx, my, x + 8 + bw3, by, bw3, 14, PREFIX + "tip.adv");
		tipNa(g, mx, my, x + 12 + 2 * bw3, by, bw3, 14, PREFIX + "tip.rijdier");

		by -= 17;
		final int bw2 = (pw - 12) / 2;
		// During SPOEL both buttons are disabled; overslaan also needs a current quest.
		final boolean nietSpoel = !fase.equals("SPOEL");

		knop(g, mx, my, x + 4, by, bw2, 14, Component.translatable(PREFIX + "knop.overslaan"), nietSpoel && huidig >= 0,
				() -> QuestLopenClient.doe("overslaan", 0));
		knop(g, mx, my, x + 8 + bw2, by, bw2, 14, Component.translatable(PREFIX + "knop.veilig"), nietSpoel,
				() -> QuestLopenClient.doe("veilig", 0));
		tipNa(g, mx, my, x + 4, by, bw2, 14, PREFIX + "tip.overslaan");
		tipNa(g, mx, my, x + 8 + bw2, by, bw2, 14, PREFIX + "tip.veilig");

		by -= 17;
		// The actions in the upper rows are only enabled in phase RUST or VECHT.
		final boolean rust = fase.equals("RUST") || fase.equals("VECHT");

		// Checked before the reset button is drawn, so its label reverts to the normal one once
		// four seconds have passed without a second click.
		if (resetZeker && System.currentTimeMillis() > resetTot) {
			resetZeker = false;
		}

		knop(g, mx, my, x + 4, by, bw3, 14, Component.translatable(PREFIX + "knop.herhaal"), rust && m.getBooleanOr("scenes", false),
				() -> QuestLopenClient.doe("herhaal", 0));
		knop(g, mx, my, x + 8 + bw3, by, bw3, 14, Component.translatable(PREFIX + "knop.teleport"), rust,
				() -> QuestLopenClient.doe("teleport", 0));
		// The first click only arms the reset and sets a deadline 4000 ms ahead; a second click
		// before it expires sends "reset".
		knop(g, mx, my, x + 12 + 2 * bw3, by, bw3, 14, Component.translatable(PREFIX + (resetZeker ? "knop.reset.zeker" : "knop.reset")), rust, () -> {
			if (resetZeker) {
				resetZeker = false;
				QuestLopenClient.doe("reset", 0);
			} else {
				resetZeker = true;
				resetTot = System.currentTimeMillis() + 4000;
			}
		});

		by -= 17;
		// Same bounds and boss check as the current-quest section above.
		final boolean baas = huidig >= 0 && huidig < st.size() && st.getCompoundOrEmpty(huidig).getBooleanOr("b", false);
		knop(g, mx, my, x + 4, by, bw3 - 20, 14, Component.translatable(PREFIX + "knop.terug"), rust,
				() -> QuestLopenClient.doe("terug", 0));

		// For bw3 108, terug spans x+4 to x+92, so vx is x+96 and vw 148 ends the middle slot at
		// x+244, keeping 4 px gaps.
		final int vx = x + bw3 - 12;
		final int vw = bw3 + 40;

		// The middle slot holds stop during SPOEL, two half-width buttons for a boss, and
		// otherwise volgende.
		if (fase.equals("SPOEL")) {
			knop(g, mx, my, vx, by, vw, 14, Component.translatable(PREFIX + "knop.stop"), true, () -> QuestLopenClient.doe("stop", 0));
		} else if (baas) {
			// Bij een baas: zelf vechten of laten verslaan.
			final int h = (vw - 4) / 2;
			knop(g, mx, my, vx, by, h, 14, Component.translatable(PREFIX + "knop.zelf"), rust, () -> QuestLopenClient.doe("zelf", 0));
			knop(g, mx, my, vx + h + 4, by, h, 14, Component.translatable(PREFIX + "knop.versla"), rust, () -> QuestLopenClient.doe("versla", 0));
		} else {
			knop(g, mx, my, vx, by, vw, 14, Component.translatable(PREFIX + "knop.volgende").withStyle(ChatFormatting.BOLD),
					rust && huidig >= 0, () -> QuestLopenClient.doe("volgende", 0));
		}

		// Naar een door jou gekozen quest springen — ook vooruit, voor quests die pas later komen.
		final int sx = vx + vw + 4;
		final int sw = x + pw - 4 - sx;
		// kz is captured so the click sends the choice that was shown; the choice is then cleared.
		final int kz = keuze;

		// The label shows the chosen quest 1-based, matching the list numbers.
		knop(g, mx, my, sx, by, sw, 14, kz >= 0 ? Component.translatable(PREFIX + "knop.spring.naar", kz + 1) : Component.translatable(PREFIX + "knop.spring"),
				rust && kz >= 0, () -> {
					QuestLopenClient.doe("spring", kz);
					keuze = -1;
				});
		tipNa(g, mx, my, sx, by, sw, 14, PREFIX + "tip.spring");

		// ---- De lijst met alle stappen ----
		final int ly0 = cy + 3;
		final int ly1 = by - 4;
		lijst(g, mx, my, st, huidig, x + 4, ly0, pw - 8, ly1 - ly0);
	}

	/** De waarschuwing die eerst met "begrepen" bevestigd moet worden. */
	private void waarschuwing(final GuiGraphicsExtractor g, final int mx, final int my, final CompoundTag m, final int x, final int y) {
		int cy = y + 22;

		g.text(font, Component.translatable(PREFIX + "let_op").withStyle(ChatFormatting.BOLD), x + 8, cy, 0xFFC23A3A, false);
		cy += 14;

		cy = regels(g, Component.translatable(PREFIX + "waarschuwing", m.getStringOr("karakter", "?")), x + 8, cy, pw - 16, TEKST, 12);

		knop(g, mx, my, x + pw / 2 - 50, Math.min(cy + 10, y + ph - 22), 100, 16, Component.translatable(PREFIX + "knop.begrepen"), true,
				() -> QuestLopenClient.doe("begrepen", 0));
	}

	/** De scrollbare lijst met alle quests; een klik kiest er een. */
	private void lijst(final GuiGraphicsExtractor g, final int mx, final int my, final ListTag st, final int huidig,
			final int x, final int y, final int w, final int h) {
		g.fill(x, y, x + w, y + h, 0xFFFFFFFF);
		g.fill(x, y, x + w, y + 1, 0xFFE8C8DC);

		// Number of rows that fit, at least 1, e.g. a height of 125 gives 12.
		final int zicht = Math.max(1, h / RIJ);

		// On opening, the current quest is put about a third of the way down: huidig 20 and zicht
		// 12 give scroll 16.
		if (eersteKeer && huidig >= 0) {
			scroll = Math.max(0, huidig - zicht / 3);
			eersteKeer = false;
		}

		// Clamp also absorbs overshoot from mouseScrolled: with 30 steps and 12 visible the scroll
		// stays within 0 to 18.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, st.size() - zicht)));

		int laatsteZone = -1;

		for (int i = scroll; i < st.size() && i - scroll < zicht; i++) {
			final CompoundTag c = st.getCompoundOrEmpty(i);
			final int ry = y + 1 + (i - scroll) * RIJ;
			final boolean klaar = c.getBooleanOr("k", false);
			final boolean cur = i == huidig;
			final boolean gekozen = i == keuze;
			// Highlight priority is current, then chosen, then hovered.
			final boolean over = mx >= x && mx < x + w && my >= ry && my < ry + RIJ;

			if (cur) {
				g.fill(x + 1, ry, x + w - 1, ry + RIJ, 0xFFFFC8E4);
			} else if (gekozen) {
				g.fill(x + 1, ry, x + w - 1, ry + RIJ, 0xFFC8E0FF);
			} else if (over) {
				g.fill(x + 1, ry, x + w - 1, ry + RIJ, 0xFFF4F0F8);
			}

			// Een dunne lijn bij een nieuwe zone.
			final int z = c.getIntOr("z", 1);

			// The row is compared with the step above even when that step is scrolled out of view,
			// so a zone border shows on the top visible row too.
			if (z != laatsteZone && i > 0 && st.getCompoundOrEmpty(i - 1).getIntOr("z", 1) != z) {
				g.fill(x + 1, ry, x + w - 1, ry + 1, ROZE);
			}

			laatsteZone = z;

			final int t = c.getIntOr("t", 0);
			// Symbol priority is done, then current, then boss, then a dot.
			final String teken = klaar ? "✔" : cur ? "▶" : c.getBooleanOr("b", false) ? "☠" : "·";
			final int kleur = klaar ? 0xFFB0A0AC : cur ? ROZE_DONKER : TEKST;
			final String nr = (i + 1) + "";

			// Kleine tekst, op 0.75 schaal.
			g.pose().pushMatrix();
			// After scaling, drawing coordinates are in 0.75-sized units, so text at 44 lands 33
			// px right of x+3.
			g.pose().translate(x + 3, ry + 2);
			g.pose().scale(0.75F, 0.75F);

			g.text(font, teken + " " + nr + " Z" + z, 0, 0, kleur, false);

			Component regel = Component.empty().append(tekst(t)).append(" — ")
					.append(Component.translatable(PREFIX + "soort." + c.getIntOr("s", 0))).append(": ").append(tekst(t + 1));

			if (c.getBooleanOr("x", false)) {
				regel = Component.literal("+ ").append(regel);
			}

			// Width budget in scaled units: w 332 gives 292 / 0.75 = 389, minus 40 is 349, and the
			// text is cut at 319.
			final int bruikbaar = (int) ((w - 40) / 0.75F) - 40;
			g.text(font, font.plainSubstrByWidth(regel.getString(), bruikbaar - 30), 44, 0, kleur, false);

			final String lv = "lv " + c.getIntOr("lv", 1);
			// Right-aligns the level at w-6 pixels, converted into scaled units.
			g.text(font, lv, (int) ((w - 6) / 0.75F) - font.width(lv), 0, klaar ? 0xFFC8B8C4 : GOUD, false);
			g.pose().popMatrix();

			final int fi = i;

			// Een klik maakt deze quest de keuze voor "spring"; nog een keer klikken haalt die weg.
			vlakken.add(new Vlak(x, ry, w, RIJ, () -> keuze = keuze == fi ? -1 : fi));
		}

		// Een smalle scrollbalk aan de rand als niet alles past.
		if (st.size() > zicht) {
			// Thumb height is proportional but at least 8; for h 120, 12 visible of 30 and scroll
			// 9, bh is 48 and the thumb starts 36 px down.
			final int bh = Math.max(8, h * zicht / st.size());
			final int bt = y + (h - bh) * scroll / Math.max(1, st.size() - zicht);
			g.fill(x + w - 3, bt, x + w - 1, bt + bh, 0xFFE0A0C8);
		}
	}

	/**
	 * Wraps the component to width w and draws at most max lines, 10 px apart; further lines are
	 * dropped. Returns the y below the last drawn line.
	 */
	private int regels(final GuiGraphicsExtractor g, final Component c, final int x, int y, final int w, final int kleur, final int max) {
		final List<FormattedCharSequence> l = font.split(c, w);

		for (int i = 0; i < l.size() && i < max; i++) {
			g.text(font, l.get(i), x, y, kleur, false);
			y += 10;
		}

		return y;
	}

	private void knop(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w, final int h, final Component c, final boolean actief, final Runnable doe) {
		// Disabled buttons never show a hover colour.
		final boolean over = actief && mx >= x && mx < x + w && my >= y && my < y + h;
		g.fill(x, y, x + w, y + h, actief ? over ? ROZE_DONKER : 0xFFE0489A : 0xFFC8A8BC);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, actief ? over ? 0xFFFF8CC8 : 0xFFFF6FB5 : 0xFFE4D0DC);

		// Wat niet past wordt afgekapt, zodat de tekst nooit buiten de knop loopt.
		final String s = font.plainSubstrByWidth(c.getString(), w - 4);
		// A truncated label keeps only the top-level style of the original component.
		final Component t = s.length() < c.getString().length() ? Component.literal(s).withStyle(c.getStyle()) : c;
		g.centeredText(font, t, x + w / 2, y + (h - 8) / 2, actief ? 0xFFFFFFFF : ZACHT);

		// Disabled buttons are drawn but register no area, so clicks on them go to the next
		// matching area or the header.
		if (actief) {
			vlakken.add(new Vlak(x, y, w, h, doe));
		}
	}

	private void tipNa(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w, final int h, final String key) {
		// The tooltip shows on hover whether or not the button is enabled, wrapped at 220 px.
		if (mx >= x && mx < x + w && my >= y && my < y + h) {
			g.setTooltipForNextFrame(font, font.split(Component.translatable(key), 220), mx, my);
		}
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent e, final boolean dubbel) {
		final double mx = e.x();
		final double my = e.y();

		// Only the left button triggers areas or starts a drag.
		if (e.button() == 0) {
			// Het laatst getekende vlak eerst: een quest in de lijst, niet het paneel eronder.
			for (int i = vlakken.size() - 1; i >= 0; i--) {
				final Vlak v = vlakken.get(i);

				// The first hit runs and consumes the click; nothing below it runs.
				if (mx >= v.x() && mx < v.x() + v.w() && my >= v.y() && my < v.y() + v.h()) {
					v.doe().run();

					return true;
				}
			}

			// Alleen de kop sleept, zodat de lijst en de knoppen gewoon te bedienen blijven.
			if (mx >= px && mx < px + pw && my >= py && my < py + 14) {
				sleept = true;
				grijpX = mx - px;
				grijpY = my - py;

				return true;
			}
		}

		return super.mouseClicked(e, dubbel);
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent e, final double dx, final double dy) {
		if (sleept) {
			// Left unclamped here; the next frame clamps it to the screen.
			px = (int) (e.x() - grijpX);
			py = (int) (e.y() - grijpY);

			return true;
		}

		return super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent e) {
		// Cleared on any button's release, ending a drag.
		sleept = false;

		return super.mouseReleased(e);
	}

	@Override
	public boolean mouseScrolled(final double mx, final double my, final double sx, final double sy) {
		// Only the wheel direction counts, 3 rows per step; the range is clamped when the list is
		// next drawn.
		scroll -= (int) Math.signum(sy) * 3;

		return true;
	}

	@Override
	public boolean keyPressed(final KeyEvent event) {
		// Enter gaat naar de volgende quest, maar niet bij een baas.
		if (event.key() != 257 && event.key() != 335) {
			return super.keyPressed(event);
		}

		// Stricter than the volgende button: phase RUST only, a valid current step and no boss.
		final CompoundTag m = meta();
		final String fase = m.getStringOr("fase", "RUST");
		final ListTag st = m.getListOrEmpty("stappen");
		final int h = m.getIntOr("huidig", -1);

		if (m.getBooleanOr("begrepen", false) && fase.equals("RUST") && h >= 0 && h < st.size() && !st.getCompoundOrEmpty(h).getBooleanOr("b", false)) {
			QuestLopenClient.doe("volgende", 0);
		}

		// These keys are consumed even when nothing is sent, so they never reach the default
		// screen handling.
		return true;
	}
}
