/*
 * Produces random owner names, village names and ARGB colours from word and colour tables. The
 * methods keep no state beyond these constant arrays. Their output depends only on the draws from
 * the Random the caller passes in, so a Random with a fixed seed gives the same names again.
 * spelerKleur is the one method without a Random: it picks a colour from the UUID's hash instead.
 */
package nl.qualero.guhs.feature.erfenis.kaart;

import java.util.Random;
import java.util.UUID;

/**
 * Naamfabriek voor de dorpjes-modus: willekeurige dorpsnamen, eigenaars en
 * kleuren.
 */
public final class NpcNamen {
	private NpcNamen() {
	}

	private static final String[] TITEL = {
		"Oma", "Opa", "Tante", "Ome", "Juf", "Meester", "Boer", "Boerin",
		"Dikke", "Kleine", "Ouwe", "Sir", "Mevrouw", "Prinses", "Kapitein",
		"Bakker", "Dokter", "Burgemeester", "Neef", "Nicht"
	};

	private static final String[] NAAM = {
		"Pluis", "Snoet", "Wiebel", "Knabbel", "Snurk", "Vads", "Njeg", "Vahoeg",
		"Kaasje", "Oortje", "Pootje", "Bolletje", "Knuffel", "Snuffel", "Piep",
		"Mikkie", "Dotje", "Flapje", "Guhrt", "Guhrda", "Brammetje", "Snoes",
		"Muisje", "Hapje", "Wolkje", "Plof", "Kruimel", "Bibber", "Tuut", "Mopje"
	};

	// Dorpsnaam: <voorstuk><achterstuk> — "Tukkie" + "dorp" = Tukkiedorp.
	private static final String[] VOOR = {
		"Knabbel", "Vads", "Kaas", "Snoet", "Pluis", "Wiebel", "Knuffel",
		"Snurk", "Njeg", "Guh", "Kruimel", "Oortjes", "Pootjes", "Snuffel",
		"Bolle", "Hapjes", "Piep", "Wolkjes", "Tukkie", "Vahoeg", "Kriebel",
		"Slaapjes", "Koekjes", "Dekentjes", "Blub"
	};

	private static final String[] ACHTER = {
		"dorp", "hoeve", "korstje", "stee", "veld", "nest", "burcht", "hoek",
		"dal", "wijk", "heuvel", "holletje", "rade", "broek", "dijk", "kamp",
		"molen", "poort", "huizen", "gat", "stad", "oord", "hof"
	};

	// Voor de vorm "Het Knusse Nestje".
	private static final String[] BIJV = {
		"Wiebelige", "Knusse", "Vadsige", "Slaperige", "Kaasachtige",
		"Pluizige", "Ronde", "Gezellige", "Snurkende", "Kleine", "Dikke",
		"Zachte", "Giechelende", "Knabbelende", "Roze"
	};

	private static final String[] DING = {
		"Nestje", "Hoekje", "Holletje", "Heuveltje", "Dorpje", "Kaasje",
		"Kussentje", "Molentje", "Dekentje", "Pannenkoekje"
	};

	private static final String[] WATER = {
		"de Kaas", "de Vla", "de Snoet", "de Plas", "het Knabbelmeer",
		"de Pluisbeek", "Zee", "de Slaapsloot", "de Melkweg", "de Guhs"
	};

	/**
	 * Makes two draws, a title and a name joined by a space, for example "Boer Kaasje".
	 */
	public static String eigenaar(Random r) {
		return TITEL[r.nextInt(TITEL.length)] + " " + NAAM[r.nextInt(NAAM.length)];
	}

	public static String dorp(Random r, String eigenaar) {
		// The short name is drawn before the form is chosen, so these two draws always happen,
		// even for forms that then discard it.
		String kort = VOOR[r.nextInt(VOOR.length)] + ACHTER[r.nextInt(ACHTER.length)];
		// Of the ten outcomes, 0 and 1 give 20%, cases 2 to 5 give 10% each, and 6 to 9 fall to
		// the bare short name, 40% in total.
		return switch (r.nextInt(10)) {
			// For example "Tukkiedorp van Oma Pluis", using the owner text the caller passed in.
			case 0, 1 -> kort + " van " + eigenaar;
			case 2 -> "Het " + BIJV[r.nextInt(BIJV.length)] + " " + DING[r.nextInt(DING.length)];
			case 3 -> kort + " aan " + WATER[r.nextInt(WATER.length)];
			case 4 -> (r.nextBoolean() ? "Groot-" : "Klein-") + kort;
			// Builds its name from NAAM and ACHTER rather than VOOR, for example "Sint-Piepmolen".
			case 5 -> "Sint-" + NAAM[r.nextInt(NAAM.length)] + ACHTER[r.nextInt(ACHTER.length)];
			default -> kort;
		};
	}

	public static int kleur(Random r) {
		return PALET[r.nextInt(PALET.length)];
	}

	/**
	 * floorMod keeps the index within 0 to 11 even when hashCode is negative. The same UUID always
	 * gets the same colour, but different UUIDs can share one.
	 */
	public static int spelerKleur(UUID id) {
		return PALET[Math.floorMod(id.hashCode(), PALET.length)];
	}

	/**
	 * Package-private, so other classes in this package can read it directly; every entry carries
	 * a full 0xFF alpha byte.
	 */
	static final int[] PALET = {
		0xFFF58BB0, 0xFFF7A35C, 0xFFEAD35A, 0xFF8FD16A, 0xFF5EC9B3, 0xFF6FB6F0, 0xFF9C8CF0,
		0xFFD58CF0, 0xFFF07A7A, 0xFFB5895E, 0xFF7FD6E8, 0xFFFFB3C7
	};
}
