package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.Collection;

import nl.qualero.guhs.feature.vadsrijk.kern.LevelKloof;

/**
 * Schaalregels van de Z8-raid naar het aantal spelers.
 */
public final class Z8Schaal {

	private Z8Schaal() {}

	/**
	 * Every method clamps its input through n(), so zero or negative counts act as solo and
	 * anything above 10 acts as 10.
	 */
	public static final int MIN = 1, MAX = 10;

	/** De factor bij één speler. */
	public static final double SOLO_FACTOR = 0.80;
	/** De "voldoende-DPS"-pool. */
	public static final double DPS = 1000.0;
	/** Bovengrens voor de berekende looptijd. */
	public static final int TIJD_MAX = 2700;

	/** Begrenst het aantal spelers tot MIN..MAX. */
	public static int n(int n) { return Math.max(MIN, Math.min(MAX, n)); }

	/**
	 * Solo takes SOLO_FACTOR instead of the formula, which would give 1.0. Two players give 1.45
	 * and ten give 5.05.
	 */
	public static double factor(int n) {
		n = n(n);
		return n == MIN ? SOLO_FACTOR : 0.55 + 0.45 * n;
	}

	/** Schadefactor: 0,9 plus 0,02 per speler. */
	public static double schadeFactor(int n) {
		return 0.9 + 0.02 * n(n);
	}

	/** Mechs: 1-2→1 · 3-4→2 · 5-6→3 · 7-8→4 · 9-10→5. */
	public static int mech(int n) {
		return Math.max(1, (n(n) + 1) / 2);
	}

	/** Aantal adds: 1 plus één per drie spelers. */
	public static int adds(int n) {
		// 1-2 players give 1, 3-5 give 2, 9-10 give 4.
		return 1 + n(n) / 3;
	}

	/** Solo 1,25×, anders 1,0. */
	public static double enrageFactor(int n) {
		return n(n) == MIN ? 1.25 : 1.0;
	}

	/** Aantal wielen: solo 4, 2-3 spelers 6, anders 8. */
	public static int wielen(int n) {
		n = n(n);
		return n == MIN ? 4 : (n <= 3 ? 6 : 8);
	}

	/**
	 * 1-2 players give 1, 3-6 give 2, 7-10 give 4.
	 */
	public static int geel(int n) {
		n = n(n);
		return n <= 2 ? 1 : (n <= 6 ? 2 : 4);
	}

	/** Vads-pool per wiel: 14000 maal een spelersfactor. */
	public static double wielVads(int n) {
		n = n(n);
		// Solo uses 0.85, giving 11,900. Otherwise it is players per geel times 0.75, at least
		// 1.0: three players give 1.125 (15,750), four give 1.5 (21,000) and ten give 1.875
		// (26,250).
		double d = n == 1 ? 0.85 : Math.max(1.0, n / (double) geel(n) * 0.75);
		return 14000.0 * d;
	}

	/** Basistijd: solo 330, groep 240. */
	public static int tijd(int n) {
		n = n(n);
		return n == MIN ? 330 : 240;
	}

	/**
	 * Basistijd gedeeld door de gemiddelde levelfactor van de spelers, hoogstens {@link #TIJD_MAX}.
	 */
	public static int tijd(int n, Collection<Integer> levels) {
		if (levels.isEmpty()) return tijd(n);
		double som = 0;
		for (int l : levels) {
			// Each level below 77 multiplies that player's factor by another 0.96; level 75
			// applies 0.96 twice.
			int ontbrekend = Math.max(0, 77 - l);
			som += LevelKloof.factor(l, 80)
					* Math.pow(0.96, ontbrekend);
		}
		double gem = som / levels.size();
		// A lower average stretches the time: a group average of 0.5 gives 480. The 0.05 floor
		// keeps the divisor above zero, and the result is capped at 2700.
		return (int) Math.round(Math.min(TIJD_MAX, tijd(n) / Math.max(0.05, gem)));
	}

	/** Aantal banden. */
	public static int banden(int n) {
		n = n(n);
		return n == MIN ? 2 : (n <= 3 ? 3 : (n <= 5 ? 4 : (n <= 7 ? 5 : 6)));
	}

	/** Het aantal kanonnen. */
	public static int kanonnen(int n) {
		n = n(n);
		return n == MIN ? 3 : (n <= 3 ? 4 : (n <= 6 ? 5 : 6));
	}

	/** De draai-tijd: solo 100 ticks, groep 120 ticks. */
	public static int draaiTicks(int n) {
		return n(n) == MIN ? 100 : 120;
	}

	/** Het aantal ridders. */
	public static int ridders(int n) {
		return n(n) <= 4 ? 4 : 6;
	}

	/**
	 * Solo gives 1, 2-4 players give 2, 5-10 give 3.
	 */
	public static int nep(int n) {
		n = n(n);
		return n == MIN ? 1 : (n <= 4 ? 2 : 3);
	}

	/** Het aantal medailles. */
	public static int medailles(int n) {
		return n(n) <= 2 ? 4 : 6;
	}
}
