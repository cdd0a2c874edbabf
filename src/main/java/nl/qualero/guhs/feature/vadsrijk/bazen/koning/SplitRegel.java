package nl.qualero.guhs.feature.vadsrijk.bazen.koning;

/**
 * De splitsregel van De Koning: de drie element-klodders moeten binnen
 * [VENSTER] na de eerste verslagen klodder allemaal weg zijn.
 *
 * <p>Pure state (geen NeoForge).
 */
public final class SplitRegel {
	/** Maximale tijd tussen de eerste en de laatste verslagen klodder. */
	public static final int VENSTER = 240;
	/** Maximale tijd vanaf de start zolang er nog geen klodder weg is. */
	public static final int MAX = 1200;

	public enum Uitslag { BEZIG, GELUKT, MISLUKT }

	private final long start;
	/** -1 = nog geen klodder weg. */
	private long eerste = -1;
	/**
	 * One flag per klodder index, 0 to 2.
	 */
	private final boolean[] weg = new boolean[3];

	public SplitRegel(long start) {
		this.start = start;
	}

	/** Klodder [i] gaat onder op tijdstip [nu]; telt alleen binnen het venster. */
	public void verslagen(int i, long nu) {
		// Out-of-range indices and repeat defeats are ignored.
		if (i < 0 || i >= weg.length || weg[i]) return;
		if (eerste < 0) eerste = nu;
		// With eerste = 100, a defeat at 340 still counts and one at 341 does not; that klodder
		// stays a survivor.
		if (nu - eerste <= VENSTER) weg[i] = true;
	}

	public int overlevers() {
		int n = 0;
		for (boolean b : weg) n += b ? 0 : 1;
		return n;
	}

	/** Resterende tijd tot het venster sluit; -1 = nog niet open. */
	public int resterend(long nu) {
		if (eerste < 0) return -1;
		// Clamped to 0 once the window has closed.
		return (int) Math.max(0, VENSTER - (nu - eerste));
	}

	/**
	 * Gelukt als alle klodders weg zijn. Mislukt als het venster na de eerste
	 * klodder verlopen is, of als er [MAX] na de start nog geen klodder weg is.
	 */
	public Uitslag uitslag(long nu) {
		// Checked first, so three counted defeats win even when asked after the window.
		if (overlevers() == 0) return Uitslag.GELUKT;
		// && binds tighter than ||, so these are two separate failure cases.
		if (eerste >= 0 && nu - eerste > VENSTER || eerste < 0 && nu - start > MAX) {
			return Uitslag.MISLUKT;
		}
		return Uitslag.BEZIG;
	}

	/**
	 * i must be 0 to 2; there is no bounds check here.
	 */
	public boolean weg(int i) { return weg[i]; }
}
