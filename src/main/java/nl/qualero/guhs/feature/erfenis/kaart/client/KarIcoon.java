package nl.qualero.guhs.feature.erfenis.kaart.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Het kar-icoontje op de kaart, Minecraft-pixelart als {@link DorpIcoon}.
 */
final class KarIcoon {

	/* . leeg, o en + wiel (twee standen), w hout, W donker hout, e licht, z accent, y ster. */
	private static final String[] KAR = {
			"..e.z..",
			".zezze.",
			"WwwwwwW",
			".WwwwW.",
			".o...o."};
	/**
	 * Same as KAR except the wheel glyph; swapping the two makes the wheels turn.
	 */
	private static final String[] KAR2 = {
			"..e.z..",
			".zezze.",
			"WwwwwwW",
			".WwwwW.",
			".+...+."};
	/* Ster boven de kar en in de badge. */
	private static final String[] STER = {
			"..y..",
			".yyy.",
			"yyyyy",
			".yyy.",
			".y.y."};

	private KarIcoon() {}

	/**
	 * Teken de kar gecentreerd op (sx, sy) met eenheid u.
	 *
	 * @param ster   ster-kar: lichter hout en een knipperende ster erboven.
	 * @param links  rijrichting naar links: de kar spiegelt.
	 * @param rijdt  onderweg: wielen wisselen en de kar hobbelt.
	 */
	static void teken(GuiGraphicsExtractor g, int sx, int sy, int u,
					  boolean ster, boolean links, boolean rijdt, long tijd) {
		// Wheels swap every 160 and the bounce every 240, so the two do not stay in step.
		String[] p = rijdt && (tijd / 160) % 2 == 0 ? KAR2 : KAR;
		int w = 7, h = 5;
		int x0 = sx - w * u / 2;
		// The lift is at least 1 pixel, so a cart at u = 1 still bounces.
		int y0 = sy - h * u / 2 - (rijdt && (tijd / 240) % 2 == 0 ? Math.max(1, u / 2) : 0);
		g.fill(x0, y0 + h * u, x0 + w * u, y0 + h * u + Math.max(1, u / 2), 0x50302040);
		int hout = ster ? 0xFFF2C14E : 0xFFC08A5A;
		int houtDonker = ster ? 0xFFB8862A : 0xFF8A5A3C;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Mirroring reads the row backwards; the pattern stays as it is.
				char c = p[y].charAt(links ? w - 1 - x : x);
				int k = switch (c) {
					case 'o', '+' -> 0xFF5A4660;
					case 'w' -> hout;
					case 'W' -> houtDonker;
					case 'z' -> ster ? 0xFFFFE27A : 0xFFE8C9A0;
					case 'e' -> 0xFFFFF4E0;
					default -> 0;
				};
				if (k != 0) g.fill(x0 + x * u, y0 + y * u, x0 + (x + 1) * u, y0 + (y + 1) * u, k);
			}
		}
		/* Ster boven de kar, knipperend. */
		if (ster && (tijd / 300) % 3 != 0) {
			int su = Math.max(1, u / 2);
			// Half-size star, centred on sx, with its 5 rows ending one su above the cart.
			patroon(g, STER, sx - 5 * su / 2, y0 - 6 * su, su, 0xFFFFD54A);
		}
	}

	/**
	 * Ster op een donker vlakje, wisselend van kleur.
	 */
	static void sterBadge(GuiGraphicsExtractor g, int sx, int sy, int u, long tijd) {
		// The dark square reaches one pixel beyond the star on every side.
		int r = 5 * u / 2 + 1;
		g.fill(sx - r, sy - r, sx + r + 1, sy + r + 1, 0xC0302040);
		patroon(g, STER, sx - 5 * u / 2, sy - 5 * u / 2, u, tijd / 400 % 2 == 0 ? 0xFFFFD54A : 0xFFFFE89A);
	}

	/**
	 * Getal in een badge met afgeronde hoeken.
	 */
	static void getalBadge(GuiGraphicsExtractor g, Font font, int sx, int sy, int n) {
		String t = Integer.toString(n);
		int w = Math.max(9, font.width(t) + 4);
		// The two overlapping dark rectangles leave the four corner pixels empty, which gives the
		// rounded look.
		g.fill(sx - w / 2, sy - 4, sx + w / 2 + 1, sy + 6, 0xFF7A2848);
		g.fill(sx - w / 2 + 1, sy - 5, sx + w / 2, sy + 7, 0xFF7A2848);
		g.fill(sx - w / 2 + 1, sy - 4, sx + w / 2, sy + 6, 0xFFF26E9A);
		g.text(font, t, sx - font.width(t) / 2 + 1, sy - 3, 0xFFFFFFFF, false);
	}

	/**
	 * Een gestippelde lijn tussen twee punten, zonder stippen bij de uiteinden.
	 */
	static void weg(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int kleur) {
		float dx = x1 - x0, dy = y1 - y0;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// One step per 4 pixels. Only odd steps from 3 to stappen-2 get a dot, so dots are 8
		// apart. Example: length 40 gives dots at 12, 20 and 28. A line under 20 long draws no
		// dots.
		int stappen = (int) (len / 4f);
		for (int i = 2; i < stappen - 1; i++) {
			if (i % 2 == 0) continue;
			int x = Math.round(x0 + dx * i / stappen), y = Math.round(y0 + dy * i / stappen);
			g.fill(x - 1, y - 1, x + 1, y + 1, kleur);
		}
	}

	private static void patroon(GuiGraphicsExtractor g, String[] p, int x0, int y0, int u, int kleur) {
		for (int y = 0; y < p.length; y++)
			for (int x = 0; x < p[y].length(); x++)
				if (p[y].charAt(x) != '.') g.fill(x0 + x * u, y0 + y * u, x0 + (x + 1) * u, y0 + (y + 1) * u, kleur);
	}
}
