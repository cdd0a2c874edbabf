/*
 * Runs a three-lane endless runner one input step at a time and draws it. Each doeStap turns an
 * input code into a lane change, jump or duck, then moves the runner toward its lane and counts
 * down the timers. It then advances the distance by snelheid() and checks for collisions and
 * pickups in the three rows around the runner. Rows are built lazily by maakRij from the row
 * number and kans alone. The genomen map records per row what was already collected, so both play
 * and drawing skip it. speelAf replays a recorded input stream through a fresh instance to
 * recompute the result, and the drawing methods render the same state onto a Doek.
 */
package nl.qualero.guhs.feature.guhwinter.spellen.race;

import java.util.HashMap;
import java.util.Map;

import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Doek;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Opname;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.PixelFont;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Sim;

/**
 * Pepernoten Race: een endless runner over drie banen. Ontwijk obstakels en verzamel pepernoten
 * (5 punten elk); hoe verder je komt, hoe sneller je gaat.
 */
public final class RaceSim extends Sim {
	public static final int BREED = 120;
	public static final int HOOG = 200;

	/**
	 * Input codes read by doeStap. Any other value, including 0, is a step with no action.
	 */
	public static final int LINKS = 1, RECHTS = 2, SPRING = 3, BUK = 4;

	public static final int[] BAAN_X = { 30, 60, 90 }; // linker-, midden- en rechterbaan
	public static final int SPELER_Y = 170; // de voeten van de loper op het scherm
	static final int RIJ = 72; // px tussen obstakelrijen
	static final int EERSTE_RIJ = 300; // eerste obstakelrij op 300 px
	/**
	 * Durations are counted in steps. GENADE is the grace period that starts when the horse timer
	 * runs out.
	 */
	static final int SPRONG_DUUR = 20, BUK_DUUR = 20, MAGNEET_DUUR = 180, OZO_DUUR = 120, GENADE = 24;
	public static final int PX_PER_METER = 16;
	public static final int PEPERNOOT_PUNTEN = 5;

	public static final int GEEN = 0, SCHOORSTEEN = 1, SCHOTEL = 2, SNEEUWPOP = 3;

	public static final int PICK_GEEN = 0, PICK_MAGNEET = 1, PICK_OZOVADS = 2;

	/**
	 * Indexed by obstacle type. An obstacle blocks world y from w to w + DIEPTE[t]; entry 0 is
	 * never read because GEEN cells are skipped.
	 */
	static final int[] DIEPTE = { 0, 14, 10, 10 }; // worldspace dieptes van de drie obstakelsoorten
	static final int DIEPTE_LIJN = 3;

	/**
	 * Jump height in px for each frame index 0..SPRONG_DUUR, filled once in the static block.
	 */
	private static final int[] HOOGTE = new int[SPRONG_DUUR + 1];

	private float afstand; // afgelegde afstand in px
	private float x = BAAN_X[1]; // x van de loper in px
	private int baan = 1; // baanindex
	private int sprong, buk, magneet, ozovads, genade;
	private int pepernoten;
	/**
	 * Bits 0..3 mark the four peppernuts of a row and bit 4 marks its pickup; rows that are absent
	 * count as nothing taken.
	 */
	private final Map<Integer, Integer> genomen = new HashMap<>(); // per rij: bits van opgeraapte pepernoten (0..3) en pick-up (4)
	private final Map<Integer, Rij> rijen = new HashMap<>(); // cache van gemaakte rijen
	private static final int[][] DAKEN = { { -4958913, -7586770 }, { -10787720, -12367268 }, { -6657462, -9155275 },
			{ -6075806, -8637111 } };
	private static final int SNEEUW = -722689, SNEEUW_SCHADUW = -3548944, GOOT = -14933448;
	private static final int HUIS = 168;
	private static final int[] WAS = { -2082740, -11895840, -11442, -10697622, -24892, -1 };

	static {
		// For example, i=10 gives sin(π/2)=1, so 18 px, while i=0 and i=20 give 0. StrictMath
		// keeps the values identical on every JVM, which replays rely on.
		for (int i = 0; i <= SPRONG_DUUR; i++) HOOGTE[i] = (int) Math.round(
				18 * StrictMath.sin(Math.PI * i / SPRONG_DUUR)); // sprongboog van 18 px hoog
	}

	public RaceSim(long seed) {
		super(seed);
	}

	/** Invoer past in 3 bits per stap. */
	@Override
	public int bits() {
		// Three bits hold the codes 0..4 used by doeStap.
		return 3;
	}

	@Override
	public int bot(int doel) {
		return 0;
	}

	public int pepernoten() { return pepernoten; }

	/**
	 * Truncates to whole meters, so afstand 100 gives 6.
	 */
	public int meters() { return (int) (afstand / PX_PER_METER); }

	public int magneet() { return magneet; }

	public int ozovads() { return ozovads; }

	/** Px per stap: groeit met de afstand tot 5.2, plus 2 op het paard. */
	float snelheid() {
		// For example, afstand 0 gives 2.4 px per step. The 5.2 cap is reached at 20000 px, so
		// with the horse the top speed is 7.2.
		return Math.min(5.2f, 2.4f + afstand * 0.00014f) + (ozovads > 0 ? 2f : 0f);
	}

	int hoogte() {
		// sprong counts down from SPRONG_DUUR, so the table is read forward. The step that starts
		// a jump already decrements it, so the first frame shown uses index 1.
		return sprong > 0 ? HOOGTE[SPRONG_DUUR - sprong] : 0;
	}

	/** Een obstakelrij: soort per baan (0..2), of een waslijn over alle drie banen. */
	record Rij(int n, int[] soort, boolean waslijn, int nootBaan, int pickup, int pickBaan) {
		int w() {
			// World y of the start of row n, so row 2 lies at 300 + 2·72 = 444.
			return EERSTE_RIJ + n * RIJ;
		}
	}

	private boolean lijnRauw(int n) {
		// Each row draws from its own kans keys n*16 + 0..8, and offset 0 decides a clothesline.
		// Rows below 5 never get one.
		return n >= 5 && kans(n * 16L) < 0.12f;
	}

	Rij rij(int n) {
		Rij r = rijen.get(n);
		if (r == null) {
			r = maakRij(n);
			// Clearing the whole cache loses nothing, because a row rebuilt from the same n comes
			// out the same.
			if (rijen.size() > 64) rijen.clear();
			rijen.put(n, r);
		}
		return r;
	}

	private Rij maakRij(int n) {
		int[] t = new int[3];
		// A row becomes a clothesline only if the previous row did not also qualify, so two
		// clotheslines never follow each other.
		boolean lijn = lijnRauw(n) && !lijnRauw(n - 1);
		if (!lijn) {
			// De kans op twee obstakels groeit met het rijnummer.
			float twee = Math.min(0.55f, 0.15f + n * 0.010f);
			// The chance of a second obstacle is 0.25 at n=10 and stops at 0.55 from n=40 onward.
			int aantal = kans(n * 16L + 1) < twee ? 2 : 1;
			int eerste = Math.min(2, (int) (kans(n * 16L + 2) * 3));
			// The second lane is eerste+1 or eerste+2 modulo 3, so it never equals eerste. For
			// example, eerste=2 with an offset of 2 gives lane 1.
			int tweede = (eerste + 1 + Math.min(1, (int) (kans(n * 16L + 3) * 2))) % 3;
			for (int i = 0; i < aantal; i++) {
				float r = kans(n * 16L + 4 + i);
				// Obstacle type split: below 0.36 a chimney, below 0.68 a dish, otherwise a
				// snowman.
				t[i == 0 ? eerste : tweede] = r < 0.36f ? SCHOORSTEEN : (r < 0.68f ? SCHOTEL : SNEEUWPOP);
			}
		}
		// Vrije banen zoeken voor pepernoten en pick-ups.
		int start = Math.min(2, (int) (kans(n * 16L + 8) * 3));
		int vrij = -1, vrij2 = -1;
		// Walks the lanes from a random start and records the first two free lanes. At most two
		// lanes hold obstacles, so vrij is always set; with two obstacles vrij2 stays -1.
		for (int i = 0; i < 3; i++) {
			int b = (start + i) % 3;
			if (t[b] == GEEN) {
				if (vrij < 0) vrij = b;
				else if (vrij2 < 0) vrij2 = b;
			}
		}
		// Nuts appear in 45% of rows, always in the first free lane found.
		int nootBaan = kans(n * 16L + 6) < 0.45f ? vrij : -1;
		int pu = PICK_GEEN;
		int pubaan = -1;
		float p = kans(n * 16L + 7);
		// A magnet can appear from row 4 when p < 0.05. The horse can appear from row 9 only when
		// p lies in [0.05, 0.08), because the magnet is tested first.
		if (n > 3 && p < 0.05f) pu = PICK_MAGNEET;
		else if (n > 8 && p < 0.08f) pu = PICK_OZOVADS;
		if (pu != PICK_GEEN) {
			// The second free lane keeps the pickup apart from the nuts. With only one free lane
			// both would share it, so the nuts are dropped.
			pubaan = vrij2 >= 0 ? vrij2 : vrij;
			if (pubaan == nootBaan) nootBaan = -1; // de pick-up gaat voor op de pepernoten
		}
		return new Rij(n, t, lijn, nootBaan, pu, pubaan);
	}

	/** Wereld-y van pepernoot k in een rij. */
	static int nootW(Rij r, int k) {
		// The four nuts lie at w+18, w+30, w+42 and w+54.
		return r.w() + 18 + k * 12;
	}

	static int pickW(Rij r) {
		// The pickup sits halfway through the row, at w+36.
		return r.w() + RIJ / 2;
	}

	private boolean genomen(int n, int k) {
		return ((genomen.getOrDefault(n, 0) >> k) & 1) != 0;
	}

	private void neem(int n, int k) {
		genomen.merge(n, 1 << k, (a, b) -> a | b);
	}

	@Override
	protected void doeStap(int invoer) {
		// geluid collects sound bits per step: 1 for a lane change, 8 for a jump, 2 for collecting
		// something and 4 for a crash. Ducking cuts a running jump to at most 4 remaining steps,
		// and jumping cancels a duck.
		switch (invoer) {
			case LINKS -> { if (baan > 0) { baan--; geluid |= 1; } }
			case RECHTS -> { if (baan < BAAN_X.length - 1) { baan++; geluid |= 1; } }
			case SPRING -> { if (sprong == 0) { sprong = SPRONG_DUUR; buk = 0; geluid |= 8; } }
			case BUK -> { if (sprong > 4) sprong = 4; buk = BUK_DUUR; }
			default -> { }
		}
		// loper schuift met hoogstens 6 px per stap naar zijn baan
		float doelX = BAAN_X[baan];
		// The runner moves at most 6 px per step, so the 30 px between lanes takes five steps.
		x += Math.max(-6f, Math.min(6f, doelX - x));
		// tellers aflopen
		if (sprong > 0) sprong--;
		else if (buk > 0) buk--;
		if (magneet > 0) magneet--;
		// Grace starts exactly on the step the horse timer reaches zero.
		if (ozovads > 0) { ozovads--; if (ozovads == 0) genade = GENADE; }
		else if (genade > 0) genade--;

		afstand += snelheid();

		// botsen en oprapen in de rijen rond de loper
		int n = (int) Math.floor((afstand - EERSTE_RIJ) / RIJ);
		for (int i = n - 1; i <= n + 1; i++) if (i >= 0) botsOfRaap(rij(i));
		// Every 300 steps, collected-item bits are dropped for rows more than two behind the
		// runner, which are no longer checked or drawn.
		if (stappen % 300 == 0) genomen.keySet().removeIf(k -> k < n - 2);
	}

	private boolean inBaan(int b, float marge) {
		// Obstacles use a margin of 13 px and collectibles 16 px. Lanes lie 30 px apart, so a
		// runner between lanes can miss both.
		return Math.abs(x - BAAN_X[b]) < marge;
	}

	private void botsOfRaap(Rij r) {
		// The runner occupies world y from afstand-3 to afstand+3.
		float voor = afstand + 3, achter = afstand - 3;
		boolean veilig = ozovads > 0 || genade > 0;
		if (r.waslijn()) {
			// A clothesline spans w..w+3 and ignores jumps. It is passed only by ducking on the
			// ground, on the horse or during grace.
			if (r.w() <= voor && r.w() + 3 >= achter
					&& !((buk > 0 && sprong == 0) || veilig)) { botst(); return; }
		} else {
			for (int b = 0; b < 3; b++) {
				int t = r.soort()[b];
				// Skips empty cells, rows not yet reached, obstacles already passed and lanes the
				// runner is not near.
				if (t == GEEN || r.w() > voor || r.w() + DIEPTE[t] < achter || !inBaan(b, 13)) continue;
				// alleen over een schotel of sneeuwpop kan gesprongen worden
				boolean over = t != SCHOORSTEEN && hoogte() >= 6;
				if (!over && !veilig) { botst(); return; }
			}
		}
		if (r.nootBaan() >= 0) {
			for (int k = 0; k < 4; k++) {
				int w = nootW(r, k);
				if (genomen(r.n(), k)) continue;
				boolean dichtbij = Math.abs(w - afstand) < 6;
				// A nut is taken within 6 px when the runner is in its lane, or in any lane while
				// the magnet is active. With the magnet, the reach also widens to 12 px.
				if ((dichtbij && (inBaan(r.nootBaan(), 16) || magneet > 0))
						|| (magneet > 0 && Math.abs(w - afstand) < 12)) {
					neem(r.n(), k);
					pepernoten++;
					score = punten();
					geluid |= 2;
				}
			}
		}
		if (r.pickup() != PICK_GEEN && !genomen(r.n(), 4)
				&& Math.abs(pickW(r) - afstand) < 7 && inBaan(r.pickBaan(), 16)) {
			neem(r.n(), 4);
			if (r.pickup() == PICK_MAGNEET) magneet = MAGNEET_DUUR;
			else { ozovads = OZO_DUUR; genade = 0; sprong = 0; buk = 0; }
			geluid |= 2;
		}
		// Recomputed on every call so the score follows the distance even when nothing is
		// collected.
		score = punten();
	}

	private int punten() {
		// For example, 50 meters and 3 nuts give 50 + 15 = 65.
		return meters() + pepernoten * PEPERNOOT_PUNTEN;
	}

	private void botst() {
		// af ends the game, and the speelAf loop stops on it.
		af = true;
		geluid |= 4;
		score = punten();
	}

	// ---- Opname afspelen ----

	/** Uitkomst van een afgespeelde opname. */
	public record Uitkomst(int score, int stappen, int pepernoten, int meters) {
		/**
		 * Assumes 30 steps per second and truncates, so 95 steps count as 3 seconds.
		 */
		public int seconden() { return stappen / 30; }
	}

	/** Speelt een opname opnieuw af vanaf de seed, tot hoogstens 18000 stappen. */
	public static Uitkomst speelAf(long seed, byte[] opname, int stappen) {
		RaceSim sim = new RaceSim(seed);
		// Clamps the requested steps to at least 0 and to at most the steps in the recording or
		// 18000, which is 600 seconds at 30 per second.
		int n = Math.min(Math.max(0, stappen), Math.min(18000, Opname.stappen(opname, sim.bits())));
		for (int i = 0; i < n && !sim.af(); i++) {
			sim.stap(Opname.lees(opname, sim.bits(), i));
		}
		return new Uitkomst(sim.score(), sim.stappen(), sim.pepernoten, sim.meters());
	}

	/** Past het aantal stappen bij de gemeten tijd (30 per seconde, 10% marge plus 60)? */
	public static boolean geloofwaardig(int stappen, long ms) {
		if (stappen < 0 || ms < 0) return false;
		// For example, 10000 ms allows 300·1.1 + 60 = 390 steps.
		return stappen <= ms * 30 / 1000.0 * 1.1 + 60;
	}

	// ---- Tekening ----

	private int screenY(float w) {
		// World y ahead of the runner maps above SPELER_Y, so w = afstand + 100 lands at screen y
		// 70.
		return Math.round(SPELER_Y - (w - afstand));
	}

	@Override
	public void teken(Doek d) {
		tekenDaken(d);
		// Covers the rows from 40 px behind the runner to 40 px past the top of the screen. They
		// are drawn from far to near so nearer rows cover farther ones.
		int n0 = (int) Math.floor((afstand - EERSTE_RIJ - 40) / RIJ);
		int n1 = (int) Math.floor((afstand + SPELER_Y + 40 - EERSTE_RIJ) / RIJ);
		for (int n = n1; n >= Math.max(0, n0); n--) {
			Rij r = rij(n);
			if (r.nootBaan() >= 0) {
				for (int k = 0; k < 4; k++) {
					if (genomen(r.n(), k)) continue;
					int nx = BAAN_X[r.nootBaan()], ny = screenY(nootW(r, k));
					if (magneet > 0 && Math.abs(nootW(r, k) - afstand) < 40) {
						// The pull factor t runs from 0 at 40 px to 1 at the runner and shifts the
						// nut up to 60% of the way toward x. This affects only the drawing.
						float t = 1 - Math.abs(nootW(r, k) - afstand) / 40f;
						nx = Math.round(nx + (x - nx) * t * 0.6f); // aantrekken naar de loper
					}
					Pix.teken(d, Pix.PEPERNOOT, nx - 2, ny - 4);
				}
			}
			if (r.pickup() != PICK_GEEN && !genomen(r.n(), 4)) {
				// dobber alternates between 0 and 1 every 6 steps to make the pickup bob.
				int px = BAAN_X[r.pickBaan()], py = screenY(pickW(r)), dobber = (stappen / 6) % 2;
				if (r.pickup() == PICK_MAGNEET) Pix.teken(d, Pix.LETTER, px - 4, py - 11 - dobber);
				else Pix.teken(d, Pix.HOEFIJZER, px - 4, py - 10 - dobber);
				// Two sparkle pixels appear during one of every three 4-step periods.
				if (stappen / 4 % 3 == 0) { d.rect(px + 4, py - 13, 1, 1, -1); d.rect(px - 5, py - 6, 1, 1, -1); }
			}
			if (r.waslijn()) tekenWaslijn(d, screenY(r.w()));
			else for (int b = 0; b < 3; b++)
				if (r.soort()[b] != GEEN) tekenObstakel(d, r.soort()[b], BAAN_X[b], screenY(r.w()));
		}
		tekenSpeler(d);
		tekenSneeuw(d);

		// HUD
		PixelFont.teken(d, Integer.toString(score), 5, 6, 2, -14019536);
		PixelFont.teken(d, Integer.toString(score), 4, 5, 2, -1);
		String noten = Integer.toString(pepernoten);
		// Right-aligns the nut count and icon against x≈117 whatever its width.
		int nb = PixelFont.breedte(noten, 1);
		Pix.teken(d, Pix.PEPERNOOT, 110 - nb, 5);
		PixelFont.teken(d, noten, 117 - nb, 6, 1, -14019536);
		PixelFont.teken(d, noten, 116 - nb, 5, 1, -8054);
		int by = 18;
		if (magneet > 0) {
			Pix.teken(d, Pix.LETTER, 4, by);
			d.rect(14, by + 4, 30, 3, -12966890);
			// Bar length shrinks with the remaining time, so 90 of 180 steps gives 15 px.
			d.rect(14, by + 4, Math.round(30f * magneet / MAGNEET_DUUR), 3, -1527734);
			by += 12;
		}
		if (ozovads > 0) {
			Pix.teken(d, Pix.HOEFIJZER, 4, by);
			d.rect(14, by + 4, 30, 3, -12966890);
			d.rect(14, by + 4, Math.round(30f * ozovads / OZO_DUUR), 3, -1);
		}
	}

	private void tekenDaken(Doek d) {
		// daken
		int eersteHuis = (int) Math.floor((afstand - 40) / HUIS);
		for (int h = eersteHuis; h <= eersteHuis + 3; h++) {
			int onder = screenY(h * HUIS);
			int boven = screenY((h + 1) * HUIS);
			// floorMod keeps the index valid when h is negative, and the low seed bits vary the
			// colour order per game.
			int[] dak = DAKEN[Math.floorMod(h * 7 + (int) (seed & 3), DAKEN.length)];
			// Clips the roof to the screen and skips houses that are entirely off-screen.
			int y0 = Math.max(0, boven), y1 = Math.min(HOOG, onder);
			if (y1 <= y0) continue;
			d.rect(0, y0, BREED, y1 - y0, dak[0]);
			for (int yy = onder - 6; yy > boven; yy -= 6) { // dakpannen
				if (yy < 0 || yy >= HOOG) continue;
				d.rect(0, yy, BREED, 1, dak[1]);
				// Alternate tile rows shift by 4 px to give staggered roof tiles.
				int schuif = ((onder - yy) / 6) % 2 == 0 ? 0 : 4;
				for (int xx = schuif; xx < BREED; xx += 8) if (yy + 1 < HOOG)
					d.rect(xx, yy + 1, 1, Math.min(5, HOOG - yy - 1), dak[1]);
			}
			if (onder - 4 >= 0 && onder - 4 < HOOG)
				d.rect(0, Math.max(0, onder - 4), BREED, Math.min(4, HOOG - onder + 4), GOOT); // dakgoot
		}
		// besneeuwde banen
		for (int b = 0; b < 3; b++) {
			int bx = BAAN_X[b] - 12;
			d.rect(bx - 1, 0, 1, HOOG, SNEEUW_SCHADUW);
			d.rect(bx, 0, 24, HOOG, SNEEUW);
			d.rect(bx + 24, 0, 1, HOOG, SNEEUW_SCHADUW);
			// Lane speckles repeat every 23 px and scroll with the distance.
			int schuif = Math.floorMod(Math.round(afstand), 23);
			for (int yy = -23 + schuif; yy < HOOG; yy += 23) {
				d.rect(bx + 5 + b * 5 % 9, yy, 2, 1, SNEEUW_SCHADUW);
				d.rect(bx + 15 - b * 3 % 5, yy + 11, 2, 1, SNEEUW_SCHADUW);
			}
		}
		// sneeuwrand bij elke dakgoot in elke baan
		int eerste = (int) Math.floor((afstand - 40) / HUIS);
		for (int h = eerste; h <= eerste + 3; h++) {
			int onder = screenY(h * HUIS);
			if (onder - 4 < 0 || onder >= HOOG) continue;
			for (int b = 0; b < 3; b++) d.rect(BAAN_X[b] - 12, onder - 3, 24, 2, SNEEUW_SCHADUW);
		}
	}

	private void tekenObstakel(Doek d, int t, int cx, int onder) {
		switch (t) {
			case SCHOORSTEEN -> {
				int x0 = cx - 10, y0 = onder - 18;
				d.rect(x0, y0 + 4, 20, 14, -4894149);
				for (int yy = y0 + 8; yy < onder; yy += 4) { // voegen
					d.rect(x0, yy, 20, 1, -7718358);
					// Brick joints alternate between offsets 3 and 7 per course.
					int s = (((yy - y0) / 4) % 2 == 0) ? 3 : 7;
					for (int xx = x0 + s; xx < x0 + 20; xx += 8)
						d.rect(xx, yy + 1, 1, Math.min(3, onder - yy - 1), -7718358);
				}
				d.rect(x0 - 1, y0 + 2, 22, 4, -722689);
				d.rect(x0 + 3, y0 + 3, 14, 3, -14018022);
				d.rect(x0 - 1, y0 + 1, 22, 1, -722689);
				// The smoke cycles through four frames of five steps each.
				int puf = (stappen / 5) % 4; // rookpluim
				d.rect(cx - 3 + puf % 2, y0 - 4 - puf, 5, 4, -2697506);
				d.rect(cx + 1 - puf % 2, y0 - 10 - puf, 4, 3, -1644818);
			}
			case SCHOTEL -> {
				int y0 = onder - 13;
				d.rect(cx - 2, onder - 4, 4, 4, -10919828);
				d.rect(cx - 8, y0 + 2, 16, 7, -2564378);
				d.rect(cx - 6, y0, 12, 11, -2564378);
				d.rect(cx - 8, y0 + 2, 1, 7, -7563869);
				d.rect(cx + 7, y0 + 2, 1, 7, -7563869);
				d.rect(cx - 6, y0, 12, 1, -7563869);
				d.rect(cx - 4, y0 + 3, 8, 5, -1183242);
				d.rect(cx, y0 - 3, 1, 8, -12564910);
				d.rect(cx - 1, y0 - 4, 3, 2, -2082740);
				d.rect(cx - 6, y0 - 1, 12, 1, -722689);
			}
			case SNEEUWPOP -> {
				int y0 = onder - 22;
				d.rect(cx - 7, onder - 11, 14, 10, -722689);
				d.rect(cx - 6, onder - 12, 12, 12, -722689);
				d.rect(cx - 7, onder - 4, 14, 2, -3548944);
				d.rect(cx - 5, y0 + 4, 10, 8, -722689);
				d.rect(cx - 4, y0 + 3, 8, 10, -722689);
				d.rect(cx - 5, y0 + 12, 10, 2, -2082740);
				d.rect(cx + 2, y0 + 13, 2, 4, -2082740);
				d.rect(cx - 2, y0 + 6, 1, 1, -14671830);
				d.rect(cx + 2, y0 + 6, 1, 1, -14671830);
				d.rect(cx, y0 + 8, 1, 3, -1013206);
				d.rect(cx - 4, y0 + 1, 8, 2, -14671830);
				d.rect(cx - 3, y0 - 3, 6, 4, -14671830);
				d.rect(cx - 1, onder - 9, 1, 1, -14671830);
				d.rect(cx - 1, onder - 6, 1, 1, -14671830);
			}
			default -> { }
		}
	}

	private void tekenWaslijn(Doek d, int onder) {
		int ly = onder - 12;
		d.rect(2, ly - 6, 3, 14, -8760782);
		d.rect(115, ly - 6, 3, 14, -8760782);
		d.rect(4, ly, 112, 1, -12961212);
		// The low three seed bits set the starting colour. i then advances per item, and i % 3
		// chooses among three garment shapes.
		int i = (int) (seed & 7);
		for (int xx = 10; xx < 108; xx += 13) {
			int c = WAS[i++ % WAS.length];
			int k = i % 3;
			if (k == 0) { d.rect(xx, ly + 1, 4, 6, c); d.rect(xx, ly + 6, 6, 2, c); d.rect(xx, ly + 1, 4, 1, -1); }
			else if (k == 1) { d.rect(xx - 1, ly + 1, 10, 3, c); d.rect(xx + 1, ly + 1, 6, 8, c); }
			else { d.rect(xx, ly + 1, 8, 3, c); d.rect(xx, ly + 3, 3, 6, c); d.rect(xx + 5, ly + 3, 3, 6, c);
					d.rect(xx, ly + 5, 8, 1, -1); }
			d.rect(xx + 1, ly - 1, 1, 2, -5207462); // knijper
		}
	}

	private void tekenSpeler(Doek d) {
		int px = Math.round(x), h = hoogte();
		d.rect(px - 6, SPELER_Y - 2, 12, 3, -6639920); // schaduw
		if (ozovads > 0) { // op het paard
			int galop = (stappen / 3) % 2;
			Pix.teken(d, Pix.OZOVADS, px - 8, SPELER_Y - 16 - galop);
			Pix.teken(d, Pix.GUH_A, px - 6, SPELER_Y - 26 - galop);
			return;
		}
		// During grace the runner is hidden for two of every four steps, which makes it blink.
		if (genade > 0 && (stappen / 2) % 2 == 0) return; // knipperen tijdens genade
		if (af) Pix.teken(d, Pix.GUH_PLOF, px - 6, SPELER_Y - 12);
		else if (buk > 0 && sprong == 0) Pix.teken(d, Pix.GUH_BUK, px - 6, SPELER_Y - 10);
		else {
			// A jump holds frame A, while running alternates frames every 4 steps.
			boolean stapA = sprong > 0 || (stappen / 4) % 2 == 0;
			Pix.teken(d, stapA ? Pix.GUH_A : Pix.GUH_B, px - 6, SPELER_Y - 15 - h);
		}
	}

	private void tekenSneeuw(Doek d) {
		for (int i = 0; i < 18; i++) {
			// Each flake's base position comes from a fixed kans key, and stappen drifts it down
			// and sways it sideways.
			float kx = kans(1_000_000L + i), ky = kans(2_000_000L + i);
			int sx = Math.floorMod((int) (kx * BREED + Math.sin(stappen * 0.05 + i) * 3), BREED);
			int sy = Math.floorMod((int) (ky * HOOG + stappen * (0.6f + i % 3 * 0.3f)), HOOG);
			d.rect(sx, sy, i % 4 == 0 ? 2 : 1, i % 4 == 0 ? 2 : 1, -1);
		}
	}

	/** Titelscherm over het lopende spel heen, met knipperende startregel. */
	public void tekenTitel(Doek d, String naam, String start, String regel2, boolean knipper) {
		// Draws the running game first, then the panel on top of it.
		teken(d);
		d.rect(8, 40, 104, 62, -265677776);
		d.rect(8, 40, 104, 1, -11654);
		d.rect(8, 101, 104, 1, -11654);
		PixelFont.midden(d, naam, 60, 48, 1, -11654);
		Pix.teken(d, Pix.PEPERNOOT, 42, 62);
		Pix.teken(d, Pix.GUH_A, 54, 58);
		Pix.teken(d, Pix.PEPERNOOT, 73, 62);
		PixelFont.midden(d, regel2, 60, 78, 1, -6418);
		if (knipper) PixelFont.midden(d, start, 60, 90, 1, -1);
	}

	/** Eindpaneel met kop, score en een optionele extra regel. */
	public static void tekenAf(Doek d, String kop, int score, String extra, boolean goud) {
		d.rect(10, 56, 100, 66, -265677776);
		d.rect(10, 56, 100, 1, goud ? -11654 : -25912);
		d.rect(10, 121, 100, 1, goud ? -11654 : -25912);
		PixelFont.midden(d, kop, 60, 63, 2, goud ? -11654 : -25912);
		PixelFont.midden(d, Integer.toString(score), 60, 82, 3, -1);
		// The extra line is left out when the string is empty.
		if (!extra.isEmpty()) PixelFont.midden(d, extra, 60, 106, 1, -8054);
	}

}
