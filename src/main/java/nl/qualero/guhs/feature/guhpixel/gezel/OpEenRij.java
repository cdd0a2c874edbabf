package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Vier op een Rij in pure logica: het bord, de zetten, het winnen, en drie bots. Geen minecraft hierin, dus volledig
 * te testen.
 */
public final class OpEenRij {

	public static final int BREED = 7;
	public static final int HOOG = 6;
	public static final byte LEEG = 0;
	public static final byte GUH = 1;
	public static final byte BLUB = 2;

	/** Botniveaus. */
	public static final int MAKKELIJK = 0, NORMAAL = 1, LASTIG = 2;

	/** Hoogste rij (0 = onderste). Een kolom is vol als deze rij gevuld is. */
	private static final int DIEPTE = 5;
	/** Het bord per rij, van onder naar boven: vak kolom + rij * BREED. */
	private final byte[] vak = new byte[BREED * HOOG];

	public byte get(int kolom, int rij) {
		return vak[kolom + rij * BREED];
	}

	public byte[] vakken() {
		return vak.clone();
	}

	public void zet(byte[] vakken) {
		System.arraycopy(vakken, 0, vak, 0, Math.min(vakken.length, vak.length));
	}

	public boolean kan(int kolom) {
		// A column counts as full only when its top row is filled. This holds as long as stones
		// arrive through laat.
		return kolom >= 0 && kolom < BREED && get(kolom, DIEPTE) == LEEG;
	}

	/** Laat iets vallen. Geeft de rij terug waar het terechtkomt, of -1 als dat niet kan. */
	public int laat(int kolom, byte wie) {
		if (!kan(kolom)) return -1;
		for (int rij = 0; rij <= DIEPTE; rij++) {
			if (get(kolom, rij) == LEEG) {
				vak[kolom + rij * BREED] = wie;
				return rij;
			}
		}
		return -1;
	}

	/**
	 * Undoes laat. Stones only land on the lowest empty row, so the topmost stone is the last one
	 * dropped. An empty column is left as it is.
	 */
	private void haalWeg(int kolom) {
		for (int rij = DIEPTE; rij >= 0; rij--) {
			if (get(kolom, rij) != LEEG) {
				vak[kolom + rij * BREED] = LEEG;
				return;
			}
		}
	}

	public boolean vol() {
		for (int k = 0; k < BREED; k++) if (kan(k)) return false;
		return true;
	}

	/** Het winnende blok, GUH of BLUB, of LEEG als er nog geen vier zijn. */
	public byte winnaar() {
		// Right, up and the two rightward diagonals are enough, because every line of four is
		// found from its own first cell.
		int[][] richtingen = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
		for (int k = 0; k < BREED; k++) {
			for (int r = 0; r <= DIEPTE; r++) {
				byte w = get(k, r);
				if (w == LEEG) continue;
				for (int[] d : richtingen) {
					int n = 1;
					while (n < 4) {
						int kk = k + d[0] * n, rr = r + d[1] * n;
						if (kk < 0 || kk >= BREED || rr < 0 || rr > DIEPTE || get(kk, rr) != w) break;
						n++;
					}
					if (n == 4) return w;
				}
			}
		}
		return LEEG;
	}

	/**
	 * Anything but GUH, LEEG included, maps to GUH.
	 */
	public static byte ander(byte wie) {
		return wie == GUH ? BLUB : GUH;
	}

	private List<Integer> vrijeKolommen() {
		List<Integer> l = new ArrayList<>();
		for (int k = 0; k < BREED; k++) if (kan(k)) l.add(k);
		return l;
	}

	/** De kolom waar "bot" in een keer zou winnen, of -1. */
	private int winKolom(byte bot) {
		for (int k : vrijeKolommen()) {
			laat(k, bot);
			boolean wint = winnaar() == bot;
			haalWeg(k);
			if (wint) return k;
		}
		return -1;
	}

	/**
	 * Kiest de bot zijn kolom. Winnen gaat altijd voor; daarna kiest makkelijk willekeurig, en blokkeren normaal en
	 * lastig eerst een winst van de tegenstander.
	 */
	public int botZet(byte bot, int niveau, RandomSource rnd) {
		List<Integer> vrij = vrijeKolommen();
		if (vrij.isEmpty()) return -1;

		// Winnen gaat altijd voor; het makkelijke niveau kiest verder willekeurig.
		int win = winKolom(bot);
		if (win >= 0) return win;
		if (niveau == MAKKELIJK) return vrij.get(rnd.nextInt(vrij.size()));

		int blok = winKolom(ander(bot));
		if (blok >= 0) return blok;

		if (niveau == NORMAAL) {
			// Niet gratis de winst van de tegenstander geven als er een veiligere kolom is.
			List<Integer> goed = new ArrayList<>();
			for (int k : vrij) {
				laat(k, bot);
				// Drops moves after which the opponent could win at once, such as filling the cell
				// just below their winning cell.
				boolean gevaar = winKolom(ander(bot)) >= 0;
				haalWeg(k);
				if (!gevaar) goed.add(k);
			}
			// If every move hands over a win, any free column will do.
			List<Integer> kies = goed.isEmpty() ? vrij : goed;
			int beste = kies.get(0);
			for (int k : kies) {
				// Picks the column nearest the middle column 3. A tie goes to the later column
				// half the time.
				if (Math.abs(k - 3) < Math.abs(beste - 3)
						|| (Math.abs(k - 3) == Math.abs(beste - 3) && rnd.nextBoolean())) beste = k;
			}
			return beste;
		}

		// Lastig: diep nadenken.
		int beste = vrij.get(0);
		int besteWaarde = Integer.MIN_VALUE;
		for (int k : volgorde(vrij)) {
			laat(k, bot);
			// Four more plies follow the bot's own move. The ±1_000_000 window lies outside every
			// score, which stays within ±(100_000 + 4).
			int w = -negamax(ander(bot), 4, -1_000_000, 1_000_000);
			haalWeg(k);
			if (w > besteWaarde) {
				besteWaarde = w;
				beste = k;
			}
		}
		return beste;
	}

	private static List<Integer> volgorde(List<Integer> vrij) {
		List<Integer> l = new ArrayList<>(vrij);
		// List.sort is stable, so the order is 3, 2, 4, 1, 5, 0, 6. The strict > in botZet then
		// keeps the most central of equal moves.
		l.sort((a, b) -> Integer.compare(Math.abs(a - 3), Math.abs(b - 3)));
		return l;
	}

	private int negamax(byte aanZet, int diepte, int alfa, int beta) {
		byte w = winnaar();
		// Adding the remaining depth makes a quicker win score higher and a later loss less bad.
		if (w != LEEG) return w == aanZet ? 100_000 + diepte : -100_000 - diepte;
		if (vol()) return 0;
		if (diepte == 0) return waarde(aanZet) - waarde(ander(aanZet));
		// Starts at -Integer.MAX_VALUE, not MIN_VALUE, because the caller negates the result and
		// -Integer.MIN_VALUE overflows back to MIN_VALUE.
		int beste = -Integer.MAX_VALUE;
		for (int k : volgorde(vrijeKolommen())) {
			laat(k, aanZet);
			int v = -negamax(ander(aanZet), diepte - 1, -beta, -alfa);
			haalWeg(k);
			beste = Math.max(beste, v);
			alfa = Math.max(alfa, v);
			if (alfa >= beta) break;
		}
		return beste;
	}

	/** Heel grof: midden hebben en dreigingen zijn goed. */
	private int waarde(byte wie) {
		int s = 0;
		for (int r = 0; r <= DIEPTE; r++) if (get(3, r) == wie) s += 3;
		int[][] richtingen = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
		for (int k = 0; k < BREED; k++) {
			for (int r = 0; r <= DIEPTE; r++) {
				for (int[] d : richtingen) {
					int eigen = 0, leeg = 0;
					boolean past = true;
					for (int n = 0; n < 4; n++) {
						int kk = k + d[0] * n, rr = r + d[1] * n;
						if (kk < 0 || kk >= BREED || rr < 0 || rr > DIEPTE) {
							past = false;
							break;
						}
						byte b = get(kk, rr);
						if (b == wie) eigen++;
						else if (b == LEEG) leeg++;
					}
					// Only windows with no opponent stone count: three own stones give 20, two
					// give 5.
					if (past && eigen + leeg == 4) s += eigen == 3 ? 20 : eigen == 2 ? 5 : 0;
				}
			}
		}
		return s;
	}
}
