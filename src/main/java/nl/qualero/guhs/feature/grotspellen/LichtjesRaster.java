package nl.qualero.guhs.feature.grotspellen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.spelen.Niveau;

/**
 * De Lichtjespuzzel: een raster van {@value #N}x{@value #N} lichtjes, elk aan
 * of uit. Druk je op een lichtje, dan wisselt het samen met zijn directe buren;
 * wat aan was gaat uit, wat uit was gaat aan. Krijg ze allemaal weer aan.
 * <p>
 * Alleen de logica; het spel in de echte wereld staat in {@link Lichtjespuzzel}.
 */
public final class LichtjesRaster {

	/** De zijde van het raster. */
	public static final int N = 7;

	/**
	 * 49 cells. patroon and oplossing keep one bit per cell in a long, so N*N must stay at most
	 * 64.
	 */
	private static final int CELLEN = N * N;

	/** Per lichtje: aan? true = aan. */
	private final boolean[] aan = new boolean[CELLEN];

	/** Een nieuw raster (alles aan). */
	public LichtjesRaster() {
		Arrays.fill(aan, true);
	}

	/** Een zelfstandige kopie van de staat. */
	public LichtjesRaster kopie() {
		LichtjesRaster k = new LichtjesRaster();
		System.arraycopy(aan, 0, k.aan, 0, CELLEN);
		return k;
	}

	public boolean aan(final int x, final int z) {
		// Cell (x,z) sits at index x*N+z. Nothing checks the coordinates, so z = N reads the first
		// cell of the next x.
		return aan[x * N + z];
	}

	public void zet(final int x, final int z, final boolean waarde) {
		aan[x * N + z] = waarde;
	}

	/**
	 * Druk op een lichtje: wisselt het plus zijn direct omliggende buren.
	 * 
	 * @return of het een echt lichtje was (anders is er niets veranderd)
	 */
	public boolean druk(final int x, final int z) {
		if (x < 0 || z < 0 || x >= N || z >= N) return false;
		wissel(x, z);
		wissel(x - 1, z);
		wissel(x + 1, z);
		wissel(x, z - 1);
		wissel(x, z + 1);
		return true;
	}

	private void wissel(final int x, final int z) {
		// Neighbours outside the grid are skipped, so a corner press flips 3 lights and an edge
		// press flips 4.
		if (x < 0 || z < 0 || x >= N || z >= N) return;
		aan[x * N + z] = !aan[x * N + z];
	}

	/** Zijn alle lichtjes aan? Dan is de puzzel opgelost. */
	public boolean allesAan() {
		for (final boolean b : aan) if (!b) return false;
		return true;
	}

	public int aantalAan() {
		int n = 0;
		for (final boolean b : aan) n += b ? 1 : 0;
		return n;
	}

	/** Hoeveel drukken de gegenereerde {@link #puzzel} per niveau doet. */
	public static int drukken(final Niveau n) {
		return switch (n) {
			case MAKKELIJK -> 4;
			case MEDIUM -> 7;
			case LASTIG -> 10;
		};
	}

	/** De speeltijd per niveau in ticks. */
	public static int speelTicks(final Niveau n) {
		return switch (n) {
			case MAKKELIJK -> 2400;
			case MEDIUM -> 2000;
			case LASTIG -> 1600;
		};
	}

	/**
	 * Genereert een oplosbare puzzel: {@code drukken} verschillende willekeurige
	 * lichtjes ingedrukt op het alles-aan-raster. Komt daar toch weer alles aan
	 * uit, dan wordt het opnieuw geprobeerd (hoogstens 100 keer).
	 */
	public static LichtjesRaster puzzel(final RandomSource rng, final int drukken) {
		for (int poging = 0; poging < 100; poging++) {
			final LichtjesRaster r = new LichtjesRaster();
			final List<Integer> vrij = new ArrayList<>();
			for (int i = 0; i < CELLEN; i++) vrij.add(i);
			// Each round removes one cell from vrij, so capping at CELLEN keeps the list from
			// running empty.
			for (int k = 0; k < Math.min(drukken, CELLEN); k++) {
				// With an int argument, List.remove takes an index, so this removes and returns
				// the cell number stored there.
				final int i = vrij.remove(rng.nextInt(vrij.size()));
				r.druk(i / N, i % N);
			}
			// Every press undoes itself, so pressing the same cells again restores all lights and
			// the result is always solvable. With drukken 0 every attempt stays all on, and the
			// fallback below is used.
			if (!r.allesAan()) return r;
		}
		// Terugval: één druk in het midden.
		final LichtjesRaster r = new LichtjesRaster();
		// For N = 7 this is the centre, which leaves 5 lights off.
		r.druk(3, 3);
		return r;
	}

	/** Het bitmasker van de lichtjes die een druk op lichtje {@code i} wisselt. */
	private static long patroon(final int i) {
		final int x = i / N;
		final int z = i % N;
		long p = 1L << i;
		if (x > 0) p |= 1L << (i - N);
		if (x < N - 1) p |= 1L << (i + N);
		if (z > 0) p |= 1L << (i - 1);
		if (z < N - 1) p |= 1L << (i + 1);
		return p;
	}

	/**
	 * Een oplossing met zo weinig mogelijk drukken om alles aan te krijgen.
	 * <p>
	 * Het is een stelsel modulo 2: per druk het patroon van gewisselde lichtjes,
	 * met als rechterkant welke lichtjes nog uit zijn. Na Gauss-eliminatie worden
	 * alle 2<sup>vrijheden</sup> keuzes voor de vrije kolommen afgelopen (alleen
	 * bij hoogstens 16 vrije kolommen, anders alleen de eerste) en de kleinste
	 * oplossing bewaard.
	 * 
	 * @return een lege array: alles was al aan; {@code null}: er is geen
	 *         oplossing; anders de oplopende indices van de {@link #druk}-en.
	 */
	public int[] oplossing() {
		// Het stelsel: M·x = doel, met M de buurpatronen.
		final long[] rij = new long[CELLEN];
		final boolean[] rechts = new boolean[CELLEN];
		// Equation i needs the presses that flip light i. Press a flips b exactly when b flips a,
		// so the pattern of press i serves as that row.
		for (int i = 0; i < CELLEN; i++) { rij[i] = patroon(i); rechts[i] = !aan[i]; }

		// Gauss-eliminatie over de 49 variabelen.
		final int[] spil = new int[CELLEN];
		Arrays.fill(spil, -1);
		int r = 0;
		final List<Integer> vrijeKolommen = new ArrayList<>();
		for (int kol = 0; kol < CELLEN; kol++) {
			int gevonden = -1;
			for (int i = r; i < CELLEN; i++) if ((rij[i] >> kol & 1L) != 0) { gevonden = i; break; }
			if (gevonden < 0) { vrijeKolommen.add(kol); continue; }
			long t = rij[r]; rij[r] = rij[gevonden]; rij[gevonden] = t;
			boolean tb = rechts[r]; rechts[r] = rechts[gevonden]; rechts[gevonden] = tb;
			// Clears the pivot column in every other row, those above included, so each pivot row
			// keeps only its pivot and free columns.
			for (int i = 0; i < CELLEN; i++) if (i != r && (rij[i] >> kol & 1L) != 0) {
				rij[i] ^= rij[r]; rechts[i] ^= rechts[r];
			}
			spil[r] = kol;
			r++;
		}
		// Een nulrij met een ware rechterkant: geen oplossing.
		for (int i = r; i < CELLEN; i++) if (rechts[i]) return null;

		// De combinatie met de minste drukken.
		long beste = -1;
		final int vrij = vrijeKolommen.size();
		// With more than 16 free columns only c = 0 is tried (all free presses off), so the answer
		// may not be the smallest. That caps the loop at 2^16 = 65536 rounds.
		final long combinaties = vrij > 16 ? 1L : 1L << vrij;
		for (long c = 0; c < combinaties; c++) {
			long x = 0;
			for (int f = 0; f < vrij; f++) if ((c >> f & 1L) != 0) x |= 1L << vrijeKolommen.get(f);
			for (int i = r - 1; i >= 0; i--) {
				final int kol = spil[i];
				boolean waarde = rechts[i];
				// The parity of the presses already chosen in this row decides the pivot press.
				final long rest = rij[i] & ~(1L << kol) & x;
				waarde ^= (Long.bitCount(rest) & 1) == 1;
				if (waarde) x |= 1L << kol;
			}
			if (beste < 0 || Long.bitCount(x) < Long.bitCount(beste)) beste = x;
		}

		// When all lights are on, every right side is false and c = 0 gives x = 0, so the array is
		// empty.
		final int[] uit = new int[Long.bitCount(beste)];
		int k = 0;
		for (int i = 0; i < CELLEN; i++) if ((beste >> i & 1L) != 0) uit[k++] = i;
		return uit;
	}

	/** Het minimum aantal drukken om alles aan te krijgen, of -1 als dat niet kan. */
	public int minimaal() {
		final int[] o = oplossing();
		return o == null ? -1 : o.length;
	}

	/**
	 * Uitslagpunten: 100 voor opgelost, een punt per resterende seconde en tot
	 * 50 extra, 10 minder per druk boven het minimum. Niet opgelost: 0.
	 */
	public static int punten(final boolean opgelost, final int ticksOver,
			final int stappen, final int minimaal) {
		if (!opgelost) return 0;
		final int extra = Math.max(0, stappen - minimaal);
		// Example: 600 ticks left, 9 presses, minimum 7 gives 100 + 30 + (50 - 20) = 160. Five or
		// more extra presses give no bonus.
		return 100 + Math.max(0, ticksOver) / 20 + Math.max(0, 50 - extra * 10);
	}

	/**
	 * De munten per niveau: opgelost een basis plus een tijdsbonus naar
	 * verhouding van de resterende tijd en een stappenbonus die per druk boven
	 * het minimum met 2 afneemt; niet opgelost een munt per tien lampen aan.
	 */
	public static int munten(final Niveau n, final boolean opgelost,
			final int ticksOver, final int speelTicks,
			final int stappen, final int minimaal, final int lampenAan, final boolean record) {
		final int basis, bonus;
		switch (n) {
			case MAKKELIJK: basis = 10; bonus = 5; break;
			case MEDIUM: basis = 20; bonus = 10; break;
			default: basis = 34; bonus = 13; break;
		}
		final int m;
		if (opgelost) {
			// Example on MEDIUM: 1000 of 2000 ticks left gives 5, and 3 extra presses give 10 - 6
			// = 4, so 20 + 5 + 4 = 29. Math.max(1, ...) prevents a division by zero.
			final int tijd = (int) Math.round(
					(double) (bonus * Math.max(0, ticksOver)) / Math.max(1, speelTicks));
			final int stap = Math.max(0, bonus - 2 * Math.max(0, stappen - minimaal));
			m = basis + tijd + stap;
		} else {
			// Integer division: 37 lights on gives 3.
			m = lampenAan / 10;
		}
		return GrotSpel.munten(n, m, record);
	}
}
