package nl.qualero.guhs.feature.vadsrijk.zichtbaar;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;

/**
 * Item-id → look: sleutel, model, cape-textuur, kleur en teken-afstand.
 * Onbekend → generieke variant. Pure functies op registry-item-ids.
 */
public final class Looks {

	/**
	 * Holds only static helpers and constants, so it is never instantiated.
	 */
	private Looks() {
	}

	/** Sieraden-volgorde: gedeeld met Zichtbaar. */
	public static final List<Slot> VOLGORDE = List.of(Slot.SIERADEN);

	/** Capes met een eigen textuur. */
	public static final Set<String> KAPEN = Set.of("knuffelcapeje", "sporencape",
			"galmcape", "buitcape", "wortelcape", "schemercape", "lampioncape",
			"vliegercape", "wolkwachtcape", "piepcape");
	public static final Set<String> HANDSCHOENEN = Set.of("pluiswantjes",
			"kloddergrijpers", "ijswantjes", "kristalhandschoenen", "bloesemhandjes",
			"schorshandschoenen", "schelpenwanten", "koraalwantjes",
			"wolkwachthandschoenen");
	public static final Set<String> ARMBANDEN = Set.of("pluisarmband", "rozenarmbandje",
			"kristalarmband", "honingarmband", "harsarmband", "zeeglasarmband",
			"stormarmband");

	/**
	 * Teken-afstand per slot-type (kwadraat voor de gate). De cape tekent altijd.
	 */
	public static final double DICHT = 16;   // ringen, oorbel
	public static final double MIDDEN = 32;  // armband, ketting
	public static final double VER = 48;     // handschoenen

	public static final int BUDGET = 12;

	/** Onderdelen met elk een eigen teken-afstand. */
	public enum Deel {
		CAPE,
		HANDSCHOENEN,
		ARMBAND,
		KETTING,
		RING,
		OORBEL
	}

	/** Woord in de sleutel → kleur (hex). */
	private static final String[][] KLEUREN = {
			{"eierwarmer", "FFE070"}, {"roze", "FF5FA8"}, {"knuffel", "FF7FC0"},
			{"pluis", "F4F0FF"}, {"kristal", "6AD8FF"}, {"spiegel", "D8E8F8"},
			{"galm", "9A6AE8"}, {"honing", "FFB020"}, {"hars", "E88A2A"},
			{"sporen", "7ACA4A"}, {"parel", "FFF0F4"}, {"schelp", "FFC8A8"},
			{"lagune", "3AD8C8"}, {"lampion", "FF8A3A"}, {"regendruppel", "5AB8FF"},
			{"walvis", "4A7ADC"}, {"wolk", "C8E8FF"}, {"storm", "FFE04A"},
			{"zeeglas", "6ADCC0"}, {"bloesem", "FF9AD0"}, {"schors", "8A6A40"},
			{"wortel", "6ABA4A"}, {"schemer", "7A64C8"},
	};
	public static final int STANDAARD_KLEUR = 0xE8507A; // zonder woord

	/** Id van een slot in een look-lijst, of leeg. */
	public static String van(List<String> looks, Slot s) {
		// Returns "" for a null list, for a slot not in VOLGORDE (index -1) or for a list too
		// short for the index.
		int i = index(s);
		return looks != null && i >= 0 && i < looks.size() ? looks.get(i) : "";
	}

	/** Stat-cape tonen alleen zonder kosmetische cape en zonder vleugels. */
	public static boolean statCapeTonen(boolean statCape, boolean kosmetischeKaap, boolean vleugels) {
		return statCape && !kosmetischeKaap && !vleugels;
	}

	/** Item-id → sleutel (lowercase, namespace en prefix eraf). */
	public static String sleutel(String itemId) {
		// A null id becomes "", which matches no set and no colour word.
		String s = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
		// Only the text up to the first colon is dropped: "guhs:vr_t_sporencape" becomes
		// "vr_t_sporencape".
		int c = s.indexOf(':');
		if (c >= 0) {
			s = s.substring(c + 1);
		}
		// vr_(t_|z<n>_(mob_|baas_)?)?
		return s.replaceFirst("^vr_(t_|z\\d+_(mob_|baas_)?)?", "");
	}

	/** Cape → zijn texture; onbekend → standaard. */
	public static String kaapTextuur(String itemId) {
		String k = sleutel(itemId);
		return "textures/vadsrijk/zichtbaar/cape_" + (KAPEN.contains(k) ? k : "standaard")
				+ ".png";
	}

	/** Niet-cape → het model van het slot; onbekend → standaard. */
	public static String model(Slot s, String itemId) {
		String k = sleutel(itemId);
		// The cape gets no model here; it is drawn through kaapTextuur, so CAPE falls to the
		// default "".
		return switch (s) {
			case HANDSCHOENEN -> "vr_u_zichtbaar_handschoen_"
					+ (HANDSCHOENEN.contains(k) ? k : "standaard");
			case ARMBAND -> "vr_u_zichtbaar_armband_"
					+ (ARMBANDEN.contains(k) ? k : "standaard");
			case KETTING -> "vr_u_zichtbaar_ketting_standaard";
			case OORBEL -> "vr_u_zichtbaar_oorbel_standaard";
			case RING, RING2 -> "vr_u_zichtbaar_ring_standaard";
			default -> "";
		};
	}

	/** Woord → kleur (eerste match wint; geen woord → standaardkleur). */
	public static int kleur(String itemId) {
		String k = sleutel(itemId);
		// KLEUREN order decides ties: "lagunelampion" contains both "lagune" and "lampion" and
		// gets 3AD8C8 because lagune is listed first.
		for (String[] e : KLEUREN) {
			if (k.contains(e[0])) {
				return Integer.parseInt(e[1], 16);
			}
		}
		return STANDAARD_KLEUR;
	}

	/** Teken-afstand van een onderdeel. */
	public static boolean teken(Deel d, double afstandKwadraat) {
		// The argument is a squared distance, so the limit is squared too: a ring draws at
		// 15*15=225 but not at 17*17=289, since 16*16=256.
		double max = switch (d) {
			case CAPE -> Double.MAX_VALUE; // altijd
			case HANDSCHOENEN -> VER;
			case ARMBAND, KETTING -> MIDDEN;
			case RING, OORBEL -> DICHT;
		};
		// The cape returns true before any comparison, whatever distance is passed.
		return max == Double.MAX_VALUE || afstandKwadraat <= max * max;
	}

	/** Slot → index in de look-lijst, of -1 als het slot niet in VOLGORDE staat. */
	public static int index(Slot s) {
		return VOLGORDE.indexOf(s);
	}
}
