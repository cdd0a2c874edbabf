package nl.qualero.guhs.feature.erfenis.kaart.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nl.qualero.guhs.feature.erfenis.kaart.KaartDorp;

/**
 * Minecraft-achtige dorp-pixelart op de kaart, naar grootte met de hoeve. Schaalt met zoom:
 * op lage zoom een bolletje; zoom je in, dan groeit het in hele-pixel-stappen tot een gebouw
 * met ramen en deuren.
 */
final class DorpIcoon {
	/**
	 * Static helpers only; not instantiable.
	 */
	private DorpIcoon() {}

	/* Palet. r = dak, R = dakschaduw, s = muur, S = balk, b = raam, g = geel,
	   d = deur, w = lichte muur, o = omlijning. */
	private static final String[] KLEIN =
			{".ooo.", "orrro", "oRRRo", "owdwo", "ooooo"};

	private static final String[] HUT =
			{"..ooo..", ".orrro.", "orrrrro", "oRRRRRo", ".owbwo.", ".owdwo.", ".ooooo."};

	private static final String[] TOREN =
			{"..o..", ".oro.", "orrro", "oRRRo", ".sSs.", ".sbs.", ".sSs.", ".sds.", ".ooo."};

	private static final String[] KASTEEL =
			{".o.......o.", "oro.....oro", "oRo.ooo.oRo",
			 "sSsorrrosSs", "sbsoRRRosbs",
					"sSswwwwwsSs", "sSswbdbwsSs", "sSswwdwwsSs", "SSSSSSSSSSS"};

	private record Deel(String[] patroon, int ox, int oy) {}

	/**
	 * Offsets ox/oy are in units. Parts are drawn in list order, so a later part paints over an
	 * earlier one where they overlap. Each level's combined extent must match MAAT: HUT (7 wide)
	 * plus KLEIN at 6 gives 11, and TOREN plus HUT at (4,2) gives 11 by 9.
	 */
	private static final Deel[][] PER_LEVEL = {
			{new Deel(KLEIN, 0, 0)},
			{new Deel(HUT, 0, 0)},
			{new Deel(HUT, 0, 0), new Deel(KLEIN, 6, 3)},
			{new Deel(TOREN, 0, 0), new Deel(HUT, 4, 2)},
			{new Deel(KASTEEL, 0, 0)},
	};

	/* Vaste maat (breedte, hoogte in eenheden) per niveau, voor centreren en kaders. */
	private static final int[][] MAAT = {{5, 5}, {7, 7}, {11, 8}, {11, 9}, {11, 9}};

	/**
	 * Clamps hoeve to 1..10 and pairs them into levels 0..4, the valid indices of PER_LEVEL and
	 * MAAT. Example: hoeve 7 gives (8)/2-1 = 3.
	 */
	private static int lvl(KaartDorp d) {
		int h = Math.max(1, Math.min(10, d.hoeve()));
		return (h + 1) / 2 - 1;
	}

	/** Gebruikte (hele) pixel per eenheid: 0 = bolletje, anders 1 of 2. */
	private static int eenheid(float zoom) {
		if (zoom < 10f) return 0;
		if (zoom < 20f) return 1;
		return 2;
	}

	/** Halve hoogte van de getekende vorm. */
	static int halveHoogte(KaartDorp d, float zoom) {
		int u = eenheid(zoom);
		// Must match what teken draws, or the caller's placement is off. Example: level 3 (height
		// 9) at u = 2 gives 11*2/2+2 = 13.
		return u == 0 ? 3 : (MAAT[lvl(d)][1] + 2) * u / 2 + u;
	}

	static void teken(GuiGraphicsExtractor g, KaartDorp d, int sx, int sy, float zoom,
					  int soort, boolean eigen, boolean gekozen, boolean hover, long tijd) {
		int u = eenheid(zoom);
		// Shared blink phase; it flips every 400 of tijd.
		boolean knipper = (tijd / 400) % 2 == 0;

		if (u == 0) {
			/* Bolletje met rand; ring bij eigen, gekozen of hover. */
			int s = 1 + (lvl(d) + 2) / 2;
			// The ring is filled first so the outline and body below cover its middle and only a
			// border stays visible. The +1 on the far edges keeps each square centred on (sx, sy).
			if (eigen || gekozen || hover) {
				int r = s + 2 + (eigen && knipper ? 1 : 0);
				g.fill(sx - r, sy - r, sx + r + 1, sy + r + 1, gekozen ? 0xFFFFFFFF : soort);
			}
			g.fill(sx - s - 1, sy - s - 1, sx + s + 2, sy + s + 2, 0xFF5A4660);
			g.fill(sx - s, sy - s, sx + s + 1, sy + s + 1, soort);
			if (s >= 2) g.fill(sx - s + 1, sy - s + 1, sx + s, sy + s, d.kleur());
			return;
		}

		int l = lvl(d);
		int w = MAAT[l][0], h = MAAT[l][1];
		int x0 = sx - w * u / 2;
		int y0 = sy - h * u / 2;
		int kleur = d.kleur();
		// Darker roof tone shared by the pattern's 'R' cells and the flag's lower strip.
		int donker = KaartLand.mix(kleur, 0xFF302040, 0.28f);

		/* Grondschaduw onder het gebouw. */
		g.fill(x0 - u, y0 + h * u, x0 + (w + 1) * u, y0 + (h + 1) * u + u, 0x50302040);

		/* Grondstrook in de kleur van de soort. */
		g.fill(x0 - u, y0 + h * u - u, x0 + (w + 1) * u, y0 + h * u + u, soort);

		/* Knipperend kader om je eigen dorp. */
		if (eigen) {
			int r = (knipper ? 3 : 2) * u;
			omlijn(g, x0 - r, y0 - r, x0 + w * u + r, y0 + h * u + r + u, 0xC0FFE27A);
		}

		// The building is drawn after the shadow, strip and own-dorp frame, so it covers them.
		for (Deel deel : PER_LEVEL[l])
			patroon(g, deel.patroon(), x0 + deel.ox() * u, y0 + deel.oy() * u, u, kleur, donker);

		/* Vlag vanaf hoeve 3. */
		if (d.hoeve() >= 3) {
			int fx = x0 + (w - 2) * u, fy = y0 - 4 * u;
			g.fill(fx, fy, fx + u, y0 + u, 0xFF5A4660);
			g.fill(fx + u, fy, fx + 4 * u, fy + 2 * u, kleur);
			g.fill(fx + u, fy + 2 * u, fx + 4 * u, fy + 2 * u + Math.max(1, u / 2), donker);
		}

		/* Knipperend plusje bij een nieuw dorp. */
		if (d.nieuw() && knipper) {
			int nx = x0 - u, ny = y0 - u;
			g.fill(nx - u, ny, nx + 2 * u, ny + u, 0xFFFFF27A);
			g.fill(nx, ny - u, nx + u, ny + 2 * u, 0xFFFFF27A);
		}

		/* Kader bij keuze of hover. */
		if (gekozen || hover) {
			int r = 2 * u + 1;
			// The top reaches 3u further up so the frame also takes in the flag.
			omlijn(g, x0 - r, y0 - r - 3 * u, x0 + w * u + r, y0 + h * u + r + u,
					gekozen ? (knipper ? 0xFFFFFFFF : 0xFFFFE27A) : 0xB0FFFFFF);
		}
	}

	/**
	 * Four one-pixel strips; the interior is left untouched.
	 */
	private static void omlijn(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int c) {
		g.fill(x0, y0, x1, y0 + 1, c);
		g.fill(x0, y1 - 1, x1, y1, c);
		g.fill(x0, y0, x0 + 1, y1, c);
		g.fill(x1 - 1, y0, x1, y1, c);
	}

	/** Teken een patroon als pixel-blokken van grootte u. */
	private static void patroon(GuiGraphicsExtractor g, String[] p, int x0, int y0, int u,
								int dak, int dakDonker) {
		for (int y = 0; y < p.length; y++) {
			String rij = p[y];
			for (int x = 0; x < rij.length(); x++) {
				int c = switch (rij.charAt(x)) {
					case 'o' -> 0xFF5A4660;      // omlijning
					case 'r' -> dak;             // dak
					case 'R' -> dakDonker;       // dakschaduw
					case 's' -> 0xFFEFEAF6;      // muur
					case 'S' -> 0xFFC4BAD6;      // balk
					case 'b' -> 0xFF8CC8F0;      // raam
					case 'g' -> 0xFFFFD54A;      // geel
					case 'd' -> 0xFF8A5A3C;      // deur
					case 'w' -> 0xFFFFF4E0;      // lichte muur
					// 0 means "skip". '.' and any unknown letter leave the pixel transparent, so
					// no palette colour may be 0.
					default -> 0;
				};
				if (c != 0) g.fill(x0 + x * u, y0 + y * u, x0 + (x + 1) * u, y0 + (y + 1) * u, c);
			}
		}
	}
}
