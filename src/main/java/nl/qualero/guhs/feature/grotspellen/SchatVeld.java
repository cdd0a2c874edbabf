package nl.qualero.guhs.feature.grotspellen;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.spelen.Niveau;

/**
 * Het logische schatveld: een raster van cellen waarin schatten, één gouden
 * kaas en piepkazen liggen. Alleen een vierkant in het midden, waarvan de
 * grootte van het niveau afhangt, is actief; alleen daar kan gegraven worden.
 * <p>
 * Een hint zegt hoe dicht je bij de dichtstbijzijnde nog verborgen schat of
 * gouden kaas staat.
 */
public final class SchatVeld {

	/** De zijde van het veld in cellen. */
	public static final int GROOTTE = 15;

	/** Punten per schat. */
	public static final int SCHAT_PUNTEN = 10;
	/** Punten voor de gouden kaas. */
	public static final int GOUD_PUNTEN = 25;
	/** Straf voor een piepkaas. */
	public static final int PIEP_STRAF = 200;
	/** Speelduur in ticks. */
	public static final int SPEELTICKS = 1800;

	public enum Inhoud { LEEG, SCHAT, GOUD, PIEP }

	public enum Hint { KOUD, WARM, HEET }

	private final Niveau niveau;
	/** De eerste cel van het actieve deel. */
	private final int van;
	/** De zijde van het actieve deel. */
	private final int maat;
	/** De inhoud per cel. */
	private final Inhoud[][] inhoud = new Inhoud[GROOTTE][GROOTTE];
	/** Welke cellen al gegraven zijn. */
	private final boolean[][] open = new boolean[GROOTTE][GROOTTE];

	private int gevonden;
	private int piepen;
	private boolean goud;

	/** Legt de inhoud willekeurig in het actieve deel. */
	public SchatVeld(final Niveau niveau, final RandomSource rng) {
		this.niveau = niveau;
		this.maat = actief(niveau);
		// Centres the active square: size 7 gives van 4 (cells 4..10), 11 gives 2 and 15 gives 0.
		this.van = (GROOTTE - maat) / 2;

		for (Inhoud[] rij : inhoud) Arrays.fill(rij, Inhoud.LEEG);
		// leg only fills empty cells, so later kinds never replace earlier ones.
		leg(rng, Inhoud.SCHAT, schatten(niveau));
		leg(rng, Inhoud.GOUD, 1);
		leg(rng, Inhoud.PIEP, piepkazen(niveau));
	}

	/** Maakt een veld van expliciete posities. */
	public SchatVeld(final Niveau niveau, final int[][] schatten,
			@Nullable final int[] goudenKaas, final int[][] piep) {
		this.niveau = niveau;
		this.maat = actief(niveau);
		this.van = (GROOTTE - maat) / 2;
		for (Inhoud[] rij : inhoud) Arrays.fill(rij, Inhoud.LEEG);
		// There is no range or active-square check, and later lists overwrite earlier ones. over()
		// counts treasure in every cell, so a treasure outside the active square keeps alles()
		// false because graaf refuses that cell.
		for (final int[] c : schatten) inhoud[c[0]][c[1]] = Inhoud.SCHAT;
		if (goudenKaas != null) inhoud[goudenKaas[0]][goudenKaas[1]] = Inhoud.GOUD;
		for (final int[] c : piep) inhoud[c[0]][c[1]] = Inhoud.PIEP;
	}

	private void leg(final RandomSource rng, final Inhoud wat, final int aantal) {
		int gelegd = 0, pogingen = 0;
		// Stops after 10000 tries. With too little free room, fewer items are placed without
		// notice.
		while (gelegd < aantal && pogingen++ < 10000) {
			final int x = van + rng.nextInt(maat), z = van + rng.nextInt(maat);
			if (inhoud[x][z] == Inhoud.LEEG) { inhoud[x][z] = wat; gelegd++; }
		}
	}

	public static int actief(final Niveau n) {
		return switch (n) {
			case MAKKELIJK -> 7;
			case MEDIUM -> 11;
			case LASTIG -> GROOTTE;
		};
	}

	/** Het aantal schatten per niveau. */
	public static int schatten(final Niveau n) {
		return switch (n) { case MAKKELIJK -> 6; case MEDIUM -> 8; case LASTIG -> 10; };
	}

	public static int piepkazen(final Niveau n) {
		return switch (n) { case MAKKELIJK -> 1; case MEDIUM -> 2; case LASTIG -> 3; };
	}

	/** De hint-tijd per niveau (ticks). */
	public static int hintTicks(final Niveau n) {
		return switch (n) { case MAKKELIJK -> 20; case MEDIUM -> 40; case LASTIG -> 60; };
	}

	/** De afstand waarbinnen de hint warm is. */
	public static double warmStraal(final Niveau n) {
		return switch (n) { case MAKKELIJK -> 3.5; case MEDIUM -> 2.9; case LASTIG -> 2.2; };
	}

	public Niveau niveau() { return niveau; }

	public boolean actief(final int x, final int z) {
		return x >= van && x < van + maat && z >= van && z < van + maat;
	}

	public boolean open(final int x, final int z) {
		return x >= 0 && z >= 0 && x < GROOTTE && z < GROOTTE && open[x][z];
	}

	/** De inhoud van een cel. */
	public Inhoud inhoud(final int x, final int z) {
		// Unlike open, this does no bounds check.
		return inhoud[x][z];
	}

	/**
	 * Graaft cel {@code (x,z)} open.
	 * 
	 * @return wat er lag, of {@code null} bij een cel buiten het actieve deel of
	 *         een al open cel
	 */
	@Nullable
	public Inhoud graaf(final int x, final int z) {
		if (x < 0 || z < 0 || x >= GROOTTE || z >= GROOTTE || !actief(x, z) || open[x][z])
			return null;
		open[x][z] = true;
		final Inhoud wat = inhoud[x][z];
		switch (wat) {
			case SCHAT -> gevonden++;
			case GOUD -> goud = true;
			case PIEP -> piepen++;
			default -> { }
		}
		return wat;
	}

	public int gevonden() { return gevonden; }
	public int piepen() { return piepen; }
	public boolean goud() { return goud; }

	/** Hoeveel schatten er nog verborgen liggen. */
	public int over() {
		int n = 0;
		for (int x = 0; x < GROOTTE; x++) for (int z = 0; z < GROOTTE; z++)
			if (inhoud[x][z] == Inhoud.SCHAT && !open[x][z]) n++;
		return n;
	}

	public int totaal() {
		return gevonden + over();
	}

	/** Zijn alle schatten gevonden? De gouden kaas telt niet mee. */
	public boolean alles() {
		return over() == 0;
	}

	/**
	 * De hint vanaf een positie: heet als een verborgen schat of gouden kaas
	 * hoogstens één cel weg is, warm binnen {@link #warmStraal}, anders koud.
	 */
	public Hint hint(final double x, final double z) {
		double best = Double.MAX_VALUE;
		// Positions are in cell units; the floor gives the cell the position lies in.
		final int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
		int cheb = Integer.MAX_VALUE;
		for (int i = 0; i < GROOTTE; i++) for (int j = 0; j < GROOTTE; j++) {
			// Opened cells, empty cells and PIEP cells are not targets.
			if (open[i][j] || (inhoud[i][j] != Inhoud.SCHAT && inhoud[i][j] != Inhoud.GOUD)) continue;
			best = Math.min(best, Math.hypot(i + 0.5 - x, j + 0.5 - z));
			cheb = Math.min(cheb, Math.max(Math.abs(i - cx), Math.abs(j - cz)));
		}
		// A Chebyshev distance of 1 covers the 3x3 around the standing cell, diagonals included,
		// and wins over warm. With no hidden target left, both distances stay at their maximum and
		// the hint is cold.
		if (cheb <= 1) return Hint.HEET;
		return best <= warmStraal(niveau) ? Hint.WARM : Hint.KOUD;
	}

	/** De punten: per schat, voor de gouden kaas, en een tijdsbonus als alle schatten gevonden zijn. */
	public int punten(final int ticksOver) {
		int p = gevonden * SCHAT_PUNTEN + (goud ? GOUD_PUNTEN : 0);
		// Example: 800 ticks left adds 20, but only once every treasure is found.
		if (alles()) p += Math.max(0, ticksOver) / 40;
		return p;
	}

	/** Rekent de punten om naar munten, met een percentage per niveau. */
	public static int munten(final Niveau n, final int punten, final boolean record) {
		final int pct = switch (n) { case MAKKELIJK -> 25; case MEDIUM -> 38; case LASTIG -> 55; };
		// Integer division: 130 points on LASTIG gives 130 * 55 / 100 = 71.
		return GrotSpel.munten(n, punten * pct / 100, record);
	}
}
