package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * Wie is het? in pure logica. Iedere guh heeft eigenschappen, en na elkaars vraag streept de partij kaarten weg tot er
 * een over is, dat is de ander zijn geheime guh.
 */
public final class WieIsHet {

	/**
	 * NAMEN holds 22 names and each board draws them without replacement. KAARTEN above 22 would
	 * make the name draw run out.
	 */
	public static final int KAARTEN = 20;

	/** Het bord. Elke kaart heeft een paar eigenschappen, en geen twee kaarten precies dezelfde, want dan zou
	 *  wegstrepen nooit kunnen winnen. */
	public record Kaart(String naam, int kleur, int hoed, boolean bril, boolean strik, int aard) {}

	/** De eigenschappen waar je naar kunt vragen. */
	public static final String[] KLEUREN = {"roze", "blauw", "geel", "groen", "paars", "wit", "bruin", "mint"};
	/**
	 * This array is indexed by kleur, parallel to KLEUREN, so both must keep the same length and
	 * order.
	 */
	public static final int[] KLEUR_RGB = {
			0xF4A6C8, 0x8CB8F0, 0xF6DC7A, 0x9FD98A, 0xC4A2EC, 0xF4F0EA, 0xB08462, 0x9EE6D2};
	public static final String[] HOEDEN = {"geen", "slaapmuts", "kroontje", "koksmuts", "strohoed"};
	public static final String[] AARDEN = {"vadsig", "lief", "stoer", "slaperig"};

	/** Namen voor de kaarten; er zijn er meer dan kaarten, elk bord trekt er willekeurig uit. */
	public static final String[] NAMEN = {
			"Pien", "Bolle", "Snuf", "Kaasje", "Doerak", "Mopje", "Fleur", "Knabbel", "Pluis", "Sjors", "Bobbie",
			"Wiebel", "Dotje", "Guusje", "Snoetje", "Tijger", "Vlokje", "Bram", "Lientje", "Kruimel", "Moppie", "Flip"
	};

	/** Een vraag is een eigenschap plus een waarde. */
	public record Vraag(String soort, int arg) {

		/** Klopt deze kaart met die vraag. */
		public boolean geldt(Kaart k) {
			return switch (soort) {
				case "kleur" -> k.kleur() == arg;
				// Ignores arg and is true for any hat, since hoed 0 means no hat.
				case "hoed" -> k.hoed() != 0;
				case "hoedsoort" -> k.hoed() == arg;
				case "bril" -> k.bril();
				case "strik" -> k.strik();
				case "aard" -> k.aard() == arg;
				default -> false;
			};
		}

		/** Vertaalsleutel van de vraag zelf. */
		public String sleutel() {
			return "gui.guhs.gezel.vraag." + soort;
		}

		/** Vertaalsleutel van de waarde, of leeg. */
		public String argSleutel() {
			return switch (soort) {
				case "kleur" -> "gui.guhs.gezel.kleur." + KLEUREN[arg];
				case "hoedsoort" -> "gui.guhs.gezel.hoed." + HOEDEN[arg];
				case "aard" -> "gui.guhs.gezel.aard." + AARDEN[arg];
				default -> "";
			};
		}
	}

	/** Alle vragen die ertoe doen: kleuren, of er een hoed op zit, welke hoed, bril, strik, aard. */
	public static final List<Vraag> VRAGEN = maakVragen();

	private static List<Vraag> maakVragen() {
		List<Vraag> l = new ArrayList<>();
		// botVraag returns indices into this list: 0-7 colours, 8 any hat, 9-12 hat kinds, 13
		// glasses, 14 bow, 15-18 nature. Reordering changes what an index means.
		for (int i = 0; i < KLEUREN.length; i++) l.add(new Vraag("kleur", i));
		l.add(new Vraag("hoed", 0));
		// Starts at 1, because "geen" is already covered by the "hoed" question.
		for (int i = 1; i < HOEDEN.length; i++) l.add(new Vraag("hoedsoort", i));
		l.add(new Vraag("bril", 0));
		l.add(new Vraag("strik", 0));
		for (int i = 0; i < AARDEN.length; i++) l.add(new Vraag("aard", i));
		return List.copyOf(l);
	}

	/** Maakt uit een seed een bord van verschillende kaarten. */
	public static List<Kaart> bord(long seed) {
		// The same seed always gives the same board.
		RandomSource rnd = RandomSource.create(seed);
		List<Kaart> l = new ArrayList<>();
		Set<String> gezien = new HashSet<>();
		List<String> namen = new ArrayList<>(List.of(NAMEN));
		int poging = 0;
		// There are 8*5*2*2*4 = 640 trait combinations, so twenty distinct cards come long before
		// the 10_000-attempt cap.
		while (l.size() < KAARTEN && poging++ < 10_000) {
			Kaart k = new Kaart("",
					rnd.nextInt(KLEUREN.length),
					rnd.nextInt(3) == 0 ? 0 : 1 + rnd.nextInt(HOEDEN.length - 1),
					rnd.nextInt(3) == 0,
					rnd.nextInt(3) == 0,
					rnd.nextInt(AARDEN.length));
			// The key leaves out the name, so no two cards share all traits.
			String sleutel = k.kleur() + "/" + k.hoed() + "/" + k.bril() + "/" + k.strik() + "/" + k.aard();
			if (gezien.add(sleutel)) {
				String naam = namen.remove(rnd.nextInt(namen.size()));
				l.add(new Kaart(naam, k.kleur(), k.hoed(), k.bril(), k.strik(), k.aard()));
			}
		}
		return List.copyOf(l);
	}

	/** Alle plekken open. */
	public static BitSet alles() {
		BitSet b = new BitSet(KAARTEN);
		b.set(0, KAARTEN);
		return b;
	}

	/** Houdt de open plekken over die kloppen met de antwoordregel. */
	public static BitSet wegstrepen(List<Kaart> bord, BitSet open, Vraag vraag, boolean antwoord) {
		BitSet b = new BitSet(KAARTEN);
		for (int i = open.nextSetBit(0); i >= 0; i = open.nextSetBit(i + 1)) {
			// The result is a subset of open. Indices past the end of a short board are dropped.
			if (i < bord.size() && vraag.geldt(bord.get(i)) == antwoord) b.set(i);
		}
		return b;
	}

	/** De vraag die het bord het beste splitst: zo halveren min of meer, voor wat er nog open staat. */
	public static int botVraag(List<Kaart> bord, BitSet open, RandomSource rnd) {
		int beste = -1, besteMax = Integer.MAX_VALUE;
		int n = open.cardinality();
		for (int v = 0; v < VRAGEN.size(); v++) {
			int ja = wegstrepen(bord, open, VRAGEN.get(v), true).cardinality();
			if (ja == 0 || ja == n) continue; // zegt niets
			// The smallest worst-case group wins. With 20 open cards, 10 yes answers give 10 and 8
			// yes answers give 12. Ties go to the later question half the time.
			int max = Math.max(ja, n - ja);
			if (max < besteMax || (max == besteMax && rnd.nextBoolean())) {
				besteMax = max;
				beste = v;
			}
		}
		return beste;
	}

	private WieIsHet() {}
}
