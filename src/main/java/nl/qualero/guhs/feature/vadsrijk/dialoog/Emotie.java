package nl.qualero.guhs.feature.vadsrijk.dialoog;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * De vijf emoties voor dialoogregels, met synoniemen (Nederlands en Engels) bij het inlezen.
 */
public enum Emotie {
	NEUTRAAL, BLIJ, VERDRIETIG, VERRAST, BOOS;

	/** Leest een emotie-naam of synoniem; op {@code null}, leeg of onbekend: {@code null}. */
	public static @Nullable Emotie van(@Nullable String s) {
		if (s == null || s.isBlank()) return null;
		// Lowercases with Locale.ROOT before trimming. An unknown name gives null, not NEUTRAAL.
		return switch (s.toLowerCase(java.util.Locale.ROOT).trim()) {
			case "blij", "happy", "vrolijk" -> BLIJ;
			case "verdrietig", "sad", "droevig", "bedroefd" -> VERDRIETIG;
			case "verrast", "surprised", "verbaasd", "schrik" -> VERRAST;
			case "boos", "angry", "kwaad" -> BOOS;
			case "neutraal", "neutral", "gewoon" -> NEUTRAAL;
			default -> null;
		};
	}

	/** De naam in kleine letters. */
	public String id() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	/** Raadt de emotie uit trefwoorden in de tekst; op {@code null} of leeg: {@link #NEUTRAAL}. */
	public static Emotie raad(@Nullable String tekst) {
		// The checks run in order and the first match wins. "Hoe durf je?!" gives BOOS, not
		// VERRAST.
		if (tekst == null || tekst.isBlank()) return NEUTRAAL;
		final String t = tekst.toLowerCase(java.util.Locale.ROOT).trim();
		if (bevat(t, "grr", "grrr", "hmpf", "boos", "kwaad", "angry", "woest", "hoe durf", "how dare")) return BOOS;
		// Prefixes are matched on the trimmed, lowercased text.
		if (t.contains("?!") || t.contains("!?")
				|| begint(t, "ooh", "oh!", "oh,", "huh", "wat?", "wauw", "wow", "whoa", "nee maar", "hé", "he!")) return VERRAST;
		// "sad " needs a following space, so "sad" at the very end does not match. A text ending
		// in "..." or "…" gives VERDRIETIG unless an earlier check matched.
		if (bevat(t, "helaas", "snik", "huil", "verdrietig", "jammer", "sniff", "sob", "sadly", "sad ", "alas")
				|| t.endsWith("...") || t.endsWith("\u2026")) return VERDRIETIG;
		if (bevat(t, "hoera", "joepie", "jippie", "jeej", "yay", "hooray", "dankjewel", "dank je", "bedankt", "thank",
				"haha", "hihi", "vahoeg!", "\u2665")) return BLIJ;
		return NEUTRAAL;
	}

	private static boolean bevat(String t, String... woorden) {
		for (String w : woorden) if (t.contains(w)) return true;
		return false;
	}

	private static boolean begint(String t, String... woorden) {
		for (String w : woorden) if (t.startsWith(w)) return true;
		return false;
	}
}
