/*
 * Turns a damage amount into the look of a floating number and spawns or updates a text display
 * for it. van derives scale, colour, label and boldness; tekst renders a Stijl as a component;
 * toon combines both for one hit on an entity. Damage-over-time numbers on non-player targets are
 * stored per entity id in the static DOT map, so later hits of the same element within the merge
 * window add to the shown total instead of spawning new displays.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;

/**
 * Welke stijl past bij een getal: groter getal = groter pop-up-effect; opeenvolgende dot-getallen worden
 * samengevoegd tot één getal.
 */
public final class Getalstijl {

	/** Warm goud voor "je hebt geraakt". Geen rood: dat is voor jouw eigen pijn. */
	public static final int GOUD = 0xFFC93C;
	/** Standaardkleur zonder element */
	public static final int WIT = 0xFFFFFF;
	/** Kleur van het taai-label */
	public static final int TAAI_KLEUR = 0x9A9A9A;
	/**
	 * Aantal server ticks waarbinnen opeenvolgende dot-getallen worden samengevoegd
	 */
	public static final int DOT_SAMEN = 30;
	/**
	 * Colour for every number shown on a player target, taking priority over crit and element
	 * colours.
	 */
	public static final int SPELER_ROOD = 0xFF5555;
	public static final int ZWAK_KLEUR = 0xFFE45C;

	/**
	 * getal is the shown text, schaal the display size, label is "zwak", "taai" or empty, and vet
	 * marks bold text.
	 */
	public record Stijl(String getal, int kleur, float schaal, String label, boolean vet) {}

	private Getalstijl() {}

	public static Stijl van(double n, boolean krit, Element el, double factor,
			boolean dot, boolean opSpeler) {
		// Scale is 0.75 + 0.3 * log2(1 + n / 6), clamped to 0.75..2.4, with negative n treated as
		// 0: n = 6 gives 1.05 and n = 42 gives log2 8 = 3, so 1.65.
		float schaal = (float) Math.max(0.75,
				Math.min(2.4, 0.75 + 0.3 * (Math.log(1 + Math.max(0, n) / 6.0) / Math.log(2))));
		// A crit can exceed the 2.4 cap up to 2.6; the dot cap of 1.0 and player cap of 1.2 apply
		// after it and win over it.
		if (krit) schaal = Math.min(2.6f, schaal * 1.2f);
		if (dot) schaal = Math.min(schaal, 1.0f);
		if (opSpeler) schaal = Math.min(schaal, 1.2f);
		// Dot numbers never get a label. Otherwise a factor of 1.2 or more gives "zwak" and one in
		// (0, 0.75] gives "taai", so 1.5 gives zwak, 0.7 gives taai and 1.0 gives none.
		String label = dot ? "" : (factor >= 1.2 ? "zwak" : (factor > 0 && factor <= 0.75 ? "taai" : ""));
		int kleur = opSpeler ? SPELER_ROOD
				: krit ? GOUD
						: (el == null || el == Element.GEEN ? WIT : el.rgb);
		// Rounded up, so 4.1 shows as 5, and a crit gets a star prefix.
		String getal = (krit ? "\u2605" : "") + (int) Math.ceil(n);
		return new Stijl(getal, kleur, schaal, label, krit || "zwak".equals(label));
	}

	public static MutableComponent tekst(Stijl s) {
		MutableComponent t = Component.literal(s.getal())
				.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(s.kleur())).withBold(s.vet()));
		// Labels use a translation key with a fallback text. The weak label is bold yellow, the
		// tough label grey italic.
		if ("zwak".equals(s.label())) {
			t.append(Component.literal(" ").append(
					Component.translatableWithFallback("vadsrijk.kern.beleving.zwak", "Zwak!"))
					.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(ZWAK_KLEUR)).withBold(true)));
		} else if ("taai".equals(s.label())) {
			t.append(Component.literal(" ").append(
					Component.translatableWithFallback("vadsrijk.kern.beleving.taai", "Taai"))
					.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(TAAI_KLEUR)).withBold(false)
							.withItalic(true)));
		}
		return t;
	}

	public static void toon(ServerLevel sl, Entity doel, double n, boolean krit,
			Element el, double factor) {
		boolean dot = Beleving.huidigeIsDot();
		boolean opSpeler = doel instanceof ServerPlayer;
		long nu = sl.getGameTime();
		// bestaand dot-getal bijwerken zolang het nog vers is
		if (dot && !opSpeler) {
			Som s = DOT.get(doel.getId());
			// Merges only while the old display still exists, at most DOT_SAMEN ticks passed since
			// its last update and the element matches. Each merge resets laatst, so the window
			// slides: hits at ticks 100, 125 and 150 all merge.
			if (s != null && !s.d().isRemoved() && nu - s.laatst() <= DOT_SAMEN && s.el() == el) {
				double totaal = s.totaal() + n;
				// The total is restyled with factor 1.0 and dot set, so it never shows a label or
				// crit star and its scale stays at most 1.0.
				Getallen.zetTekst(s.d(),
						tekst(van(totaal, false, el, 1.0, true, false))
								.append(Component.literal(" \u2668").withStyle(
										Style.EMPTY.withColor(TextColor.fromRgb(el == null ? WIT : el.rgb)))));
				s.d().tickCount = Math.min(s.d().tickCount, 6); // houdt het getal langer zichtbaar
				DOT.put(doel.getId(), new Som(s.d(), totaal, el, nu));
				return;
			}
		}
		Stijl st = van(n, krit, el, factor, dot, opSpeler);
		// Jitters the number up to 0.4 blocks each way horizontally. It sits 0.2 above the
		// bounding box, plus a quarter of the extra scale, so scale 2.0 rises another 0.25.
		double x = doel.getX() + (sl.getRandom().nextDouble() - 0.5) * 0.8;
		double z = doel.getZ() + (sl.getRandom().nextDouble() - 0.5) * 0.8;
		double y = doel.getY() + doel.getBbHeight() + 0.2 + (st.schaal() - 1.0f) * 0.25;
		Display.TextDisplay d = Getallen.tekst(sl, x, y, z, tekst(st), st.schaal());
		// Only a display that was actually created is stored for later merging.
		if (dot && !opSpeler && d != null) DOT.put(doel.getId(), new Som(d, n, el, nu));
		// Pruning drops only entries whose display is gone, so the map can stay above 256 while
		// displays are still live.
		if (DOT.size() > 256) DOT.values().removeIf(s -> s.d().isRemoved());
	}

	/**
	 * Display, running total, element and game tick of the last update for one entity's dot
	 * number.
	 */
	private record Som(Display.TextDisplay d, double totaal, Element el, long laatst) {}

	private static final Map<Integer, Som> DOT = new HashMap<>();
}
