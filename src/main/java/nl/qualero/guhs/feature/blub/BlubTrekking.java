package nl.qualero.guhs.feature.blub;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * De gedeelde trekking en erfelijkheid van de Blub-eigenschappen: metertje, soort, tint en grootte.
 *
 * <p>Het metertje valt vaker laag dan hoog uit: onder het midden is de spreiding kleiner dan erboven.
 */
public final class BlubTrekking {

	private BlubTrekking() {
	}

	// ---------------------------------------------------------- De metertjes (0..100)

	/** Het midden van de metertjes-verdeling. */
	public static final int METER_MIDDEN = 35;
	/** Spreiding onder en boven het midden. */
	public static final double METER_SIGMA_LAAG = 13.4;
	/**
	 * The lower spread is smaller. One sigma below the middle is about 22, one sigma above is
	 * about 59.
	 */
	public static final double METER_SIGMA_HOOG = 23.8;

	/** Laagste en hoogste grootte van de Blub (de normaal: 100%). */
	public static final float GROOTTE_MIN = 0.75F;
	public static final float GROOTTE_MAX = 1.25F;

	/** Dezelfde grootte als procenten. */
	public static final int GROOTTE_MIN_PROCENT = 75;
	public static final int GROOTTE_MAX_PROCENT = 125;
	/** Spreiding van de grootte rond 100%, in procenten. */
	public static final double GROOTTE_SIGMA = 8.5;

	/** De soorten, met hun kans in procenten. */
	public enum Soort {
		BLAUW(50),
		WEIDE(22),
		SCHILD(15),
		RAVIJN(9),
		ZWAM(4);

		public final int kans;

		Soort(int kans) {
			this.kans = kans;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public static Soort van(int i) {
			var alles = values();
			return alles[Math.floorMod(i, alles.length)];
		}

		/** Onbekende id's worden {@link #BLAUW}. */
		public static Soort van(String id) {
			for (var soort : values()) {
				if (soort.id().equals(id)) return soort;
			}
			return BLAUW;
		}
	}

	/** De metertjes worden stappen 0..6. */
	public static int stap(int meter) {
		// The bands are uneven: 1..19 gives 1, 20..49 gives 2, 50..59 gives 3, 60..79 gives 4 and
		// 80..99 gives 5. Only 100 or more gives 6.
		if (meter <= 0) return 0;
		if (meter >= 100) return 6;
		if (meter < 20) return 1;
		if (meter < 50) return 2;
		if (meter < 60) return 3;
		if (meter < 80) return 4;
		return 5;
	}

	/** Het metertje als lijntje van tien blokjes. */
	public static String metertje(int meter) {
		// The meter must stay between 0 and 104, or repeat gets a negative count and throws. For
		// example, 35 rounds 3.5 up to 4 filled blocks and 6 dots.
		var gevuld = Math.round(meter / 10F);
		return "■".repeat(gevuld) + "·".repeat(10 - gevuld);
	}

	/** Eén worp: een halve normaalverdeling onder of boven het midden. */
	public static int meter(RandomSource random) {
		var diepte = Math.abs(random.nextGaussian());
		// A coin flip picks the side, so half the throws land at 35 or below. Clamping trims the
		// far tails, which pass 0 at about 2.6 sigma down.
		var meter = random.nextBoolean() ? METER_MIDDEN - diepte * METER_SIGMA_LAAG : METER_MIDDEN + diepte * METER_SIGMA_HOOG;
		return Mth.clamp((int) Math.round(meter), 0, 100);
	}

	/** De soort, gewogen naar {@link Soort#kans}. */
	public static Soort soort(RandomSource random) {
		// The kansen are cumulative ranges: 0..49 BLAUW, 50..71 WEIDE, 72..86 SCHILD, 87..95
		// RAVIJN, 96..99 ZWAM. If they add up to less than 100, the rest falls back to BLAUW.
		var worp = random.nextInt(100);
		for (var soort : Soort.values()) {
			if (worp < soort.kans) return soort;
			worp -= soort.kans;
		}
		return Soort.BLAUW;
	}

	/** De tint: 0 in 60%, 1 in 20% en 2 in 20% van de gevallen. */
	public static int tint(RandomSource random) {
		var worp = random.nextInt(10);
		if (worp < 6) return 0;
		if (worp < 8) return 1;
		return 2;
	}

	/** De grootte als {@link #GROOTTE_MIN_PROCENT}..{@link #GROOTTE_MAX_PROCENT}: alleen hele percentages. */
	public static int procent(float grootte) {
		// For example, 1.234F becomes 123, and 2.0F is clamped to 125.
		return Mth.clamp(Math.round(grootte * 100), GROOTTE_MIN_PROCENT, GROOTTE_MAX_PROCENT);
	}

	public static float uitProcent(int procent) {
		return Mth.clamp(procent, GROOTTE_MIN_PROCENT, GROOTTE_MAX_PROCENT) / 100F;
	}

	/** Rondt een grootte af op een geldig percentage. */
	public static float rond(float grootte) {
		return uitProcent(procent(grootte));
	}

	/** De grootte, normaal verdeeld rond 100%. */
	public static float grootte(RandomSource random) {
		// The value is rounded before clamping. The edges lie about 2.9 sigma from 100, so
		// clamping rarely kicks in.
		return uitProcent((int) Math.round(100 + random.nextGaussian() * GROOTTE_SIGMA));
	}

	/** Alle eigenschappen van een Blub. */
	public record Waarden(int meter, Soort soort, int tint, float grootte) {
	}

	/** Alle eigenschappen willekeurig getrokken. */
	public static Waarden trek(RandomSource random) {
		return new Waarden(meter(random), soort(random), tint(random), grootte(random));
	}

	/**
	 * Trekking met een gegeven soort: de helft van de keren wordt het {@link Soort#BLAUW}, anders {@code deel}. Zonder
	 * deel een gewone {@link #trek(RandomSource)}.
	 */
	public static Waarden trek(RandomSource random, @Nullable Soort deel) {
		if (deel == null) return trek(random);
		// This is independent of deel. If deel is BLAUW, the result is always BLAUW.
		var ben = random.nextInt(100) < 50;
		var soort = ben ? Soort.BLAUW : deel;
		return new Waarden(meter(random), soort, tint(random), grootte(random));
	}

	/**
	 * Twee stuks erfelijk materiaal mengen: metertje en grootte komen uit het bereik tussen de ouders, soort en tint
	 * van een van beide.
	 */
	public static Waarden erf(Waarden eerste, Waarden tweede, RandomSource random) {
		var minMeter = Math.min(eerste.meter(), tweede.meter());
		var maxMeter = Math.max(eerste.meter(), tweede.meter());
		// The +1 makes the range inclusive, so both parents' values can come out. Equal parents
		// give exactly their value.
		var meter = minMeter + random.nextInt(maxMeter - minMeter + 1);

		// Sizes are compared as whole percentages, so the child's size is always a valid
		// percentage.
		var gMin = Math.min(procent(eerste.grootte()), procent(tweede.grootte()));
		var gMax = Math.max(procent(eerste.grootte()), procent(tweede.grootte()));
		var grootte = uitProcent(gMin + random.nextInt(gMax - gMin + 1));

		var soort = random.nextBoolean() ? eerste.soort() : tweede.soort();
		var tint = random.nextBoolean() ? eerste.tint() : tweede.tint();
		return new Waarden(meter, soort, tint, grootte);
	}
}
