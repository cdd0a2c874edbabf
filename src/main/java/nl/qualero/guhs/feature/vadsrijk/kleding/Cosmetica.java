/*
 * A fixed catalogue of wearable items, filled while the class initialises: each constant is built
 * by vleugel or ding, which pass it to registreer, so the field order below is the registration
 * order kept by the linked map. Readers get items back through van(id), through alle() as a
 * snapshot, through van(Soort) filtered from that snapshot, and through kracht for the item worn
 * on the back. Bronnen.check walks alle() and reads each item's bron text to decide whether it
 * unlocks.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * De dingen die je kunt dragen: vleugels, kaapjes, accessoires,
 * naamkleuren, verf, plofjes, sporen en aura's.
 */
public final class Cosmetica {

	private Cosmetica() {}

	/** De soorten dingen. */
	public enum Soort {
		VLEUGEL("vleugel"),
		KAAP("kaap"),
		ACCESSOIRE("accessoire"),
		NAAMKLEUR("naamkleur"),
		VERF("verf"),
		PLOF("plof"),
		SPOOR("spoor"),
		AURA("aura");

		public final String id;

		Soort(String id) { this.id = id; }

		/** De sleutel in de kast die deze keuze bewaart. */
		public String keuze() {
			// Wings and capes share the key "rug", so the kast holds only one of the two at a
			// time. Accessories use "hoofd", and every other sort uses its own id, e.g. VERF gives
			// "verf".
			return (this == VLEUGEL || this == KAAP) ? "rug" : this == ACCESSOIRE ? "hoofd" : id;
		}

		@Nullable
		public static Soort van(String id) {
			// A linear scan over the eight values. An unknown id returns null, and so does a null
			// id, since equals(null) is false.
			for (Soort s : values()) if (s.id.equals(id)) return s;
			return null;
		}
	}

	/** De kracht die een vleugel geeft. */
	public enum Kracht {
		ZWEVEN,
		DUBBELE_SPRONG,
		SNELLER_ZWEVEN,
		LANGER_ZWEVEN,
		LUCHTDASH,
		ZACHTE_LANDING
	}

	/**
	 * Een ding dat je kunt dragen. {@code id} begint met de soort
	 * ("vleugel:kristal"). {@code kracht} en {@code kleur} alleen
	 * voor de soort die ze gebruiken.
	 */
	public record Ding(
			String id,
			Soort soort,
			String bron,
			@Nullable Kracht kracht,
			int kleur,
			int zone) {

		/** Het deel van het id na de soort. */
		public String naam() { return id.substring(id.indexOf(':') + 1); }

		/**
		 * Built from soort.id rather than the id prefix, e.g. "kaap:roze" gives
		 * "vadsrijk.kleding.ding.kaap.roze". If the id has no colon, naam() returns the whole id
		 * because indexOf gives -1 and the substring starts at 0.
		 */
		public String naamKey() { return "vadsrijk.kleding.ding." + soort.id + "." + naam(); }

		/**
		 * For "kaap:roze" this gives "vadsrijk.kleding.ding.kaap.roze.bron".
		 */
		public String bronKey() { return naamKey() + ".bron"; }

		/**
		 * Bronnen.gehaald matches no case for "later", so such an item never opens through check.
		 */
		public boolean later() { return bron.startsWith("later:"); }

		/**
		 * Covers both prefixes, so PLUIS ("geheim:zweefvlucht") and KAAP_SNEEUWVLOK
		 * ("puzzel:pz_cape_sneeuwvlok") both count.
		 */
		public boolean geheim() { return bron.startsWith("geheim:") || bron.startsWith("puzzel:"); }
	}

	/** Alle geregistreerde dingen, op volgorde van registratie. */
	private static final Map<String, Ding> ALLE = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * These initialisers run in textual order after ALLE is created, which registreer needs; ALLE
	 * must stay declared above them. A bron like "boek:zone2:100" asks Bronnen for the zone2 book
	 * to reach at least 100 percent.
	 */
	public static final Ding VAHOEGVEERTJES = vleugel("vahoegveertjes", "verhaal:vahoegnir", Kracht.ZWEVEN, 3);
	public static final Ding KRISTAL = vleugel("kristal", "boek:zone2:100", Kracht.DUBBELE_SPRONG, 2);
	public static final Ding HONINGBIJ = vleugel("honingbij", "boek:zone3:100", Kracht.SNELLER_ZWEVEN, 3);
	public static final Ding GOUDVEER = vleugel("goudveer", "veren:25", Kracht.LANGER_ZWEVEN, 3);
	public static final Ding SCHEMER = vleugel("schemer", "vahoeg", Kracht.LUCHTDASH, 3);
	/**
	 * Zone 0 here is not final: Garderobe.zone raises it with its secret and puzzle tables, e.g.
	 * "zweefvlucht" gives zone 3.
	 */
	public static final Ding PLUIS = vleugel("pluis", "geheim:zweefvlucht", Kracht.ZACHTE_LANDING, 0);
	public static final Ding LAMPION = vleugel("lampion", "boek:zone4:100", Kracht.LANGER_ZWEVEN, 4);
	public static final Ding STERRENSTOF = vleugel("sterrenstof", "puzzel:pz_vleugels_sterrenstof", Kracht.DUBBELE_SPRONG, 0);
	public static final Ding POOLLICHT = vleugel("poollicht", "puzzel:pz_vleugels_poollicht", Kracht.LANGER_ZWEVEN, 0);
	public static final Ding LANTAARNMOT = vleugel("lantaarnmot", "puzzel:pz_vleugels_lantaarnmot", Kracht.ZACHTE_LANDING, 0);

	/**
	 * Sorts without a colour pass 0 for kleur.
	 */
	public static final Ding KAAP_KNUFFELORDE = ding("kaap:knuffelorde", Soort.KAAP, "vlag:zone1_klaar", 0, 1);
	public static final Ding KAAP_ROZE = ding("kaap:roze", Soort.KAAP, "boek:zone1:50", 0, 1);
	public static final Ding KAAP_STERREN = ding("kaap:sterren", Soort.KAAP, "boek:zone2:50", 0, 2);
	public static final Ding KAAP_BLOESEM = ding("kaap:bloesem", Soort.KAAP, "boek:zone3:50", 0, 3);
	public static final Ding KAAP_REIS = ding("kaap:reis", Soort.KAAP, "geheim:kleermakers", 0, 0);
	public static final Ding KAAP_SNEEUWVLOK = ding("kaap:sneeuwvlok", Soort.KAAP, "puzzel:pz_cape_sneeuwvlok", 0, 0);
	public static final Ding KAAP_HONINGRAAT = ding("kaap:honingraat", Soort.KAAP, "puzzel:pz_cape_honingraat", 0, 0);
	public static final Ding KAAP_MOS = ding("kaap:mos", Soort.KAAP, "puzzel:pz_cape_mos", 0, 0);

	public static final Ding OORTJES = ding("accessoire:oortjes", Soort.ACCESSOIRE, "binnen", 0, 0);
	public static final Ding STRIKJE = ding("accessoire:strikje", Soort.ACCESSOIRE, "boek:zone1:25", 0, 1);
	public static final Ding PADDENHOEDJE = ding("accessoire:paddenhoedje", Soort.ACCESSOIRE, "boek:zone1:75", 0, 1);
	public static final Ding KRISTALTIARA = ding("accessoire:kristaltiara", Soort.ACCESSOIRE, "vlag:zone2_klaar", 0, 2);
	public static final Ding HONINGKROON = ding("accessoire:honingkroon", Soort.ACCESSOIRE, "boek:zone3:25", 0, 3);
	public static final Ding FEESTMUTS = ding("accessoire:feestmuts", Soort.ACCESSOIRE, "level:20", 0, 0);
	public static final Ding LAMPIONSPELD = ding("accessoire:lampionspeld", Soort.ACCESSOIRE, "boek:zone4:50", 0, 4);

	/**
	 * For name colours and paints, kleur holds an RGB value written as 0xRRGGBB.
	 */
	public static final Ding NAAM_ROZE = ding("naamkleur:roze", Soort.NAAMKLEUR, "vlag:zone1_klaar", 0xFF8CC8, 1);
	public static final Ding NAAM_IJS = ding("naamkleur:ijsblauw", Soort.NAAMKLEUR, "vlag:zone2_klaar", 0x8CDCFF, 2);
	public static final Ding NAAM_HONING = ding("naamkleur:honing", Soort.NAAMKLEUR, "vlag:zone3_klaar", 0xFFC84A, 3);
	public static final Ding NAAM_PAARS = ding("naamkleur:paars", Soort.NAAMKLEUR, "kills:500", 0xC88CFF, 0);
	/**
	 * "alleboeken" needs every titled zone that is not in BoekIndeling.ERNA at 100 percent, and
	 * fails when there are no zones.
	 */
	public static final Ding NAAM_GOUD = ding("naamkleur:goud", Soort.NAAMKLEUR, "alleboeken", 0xFFD700, 0);

	/**
	 * "start" is always met, so these open on the first check.
	 */
	public static final Ding VERF_ROZE = ding("verf:roze", Soort.VERF, "start", 0xFF9FD0, 0);
	public static final Ding VERF_WIT = ding("verf:wit", Soort.VERF, "start", 0xF4F4F4, 0);
	public static final Ding VERF_GEEL = ding("verf:zachtgeel", Soort.VERF, "boek:zone1:25", 0xFFF0A0, 1);
	public static final Ding VERF_MINT = ding("verf:mint", Soort.VERF, "boek:zone1:75", 0xA8F0C8, 1);
	public static final Ding VERF_IJS = ding("verf:ijsblauw", Soort.VERF, "boek:zone2:25", 0xA8DCFF, 2);
	public static final Ding VERF_LILA = ding("verf:lila", Soort.VERF, "boek:zone2:75", 0xD0B0FF, 2);
	public static final Ding VERF_HONING = ding("verf:honing", Soort.VERF, "boek:zone3:25", 0xFFC860, 3);
	public static final Ding VERF_BLOESEM = ding("verf:bloesem", Soort.VERF, "boek:zone3:75", 0xFFB8C8, 3);

	public static final Ding PLOF_CONFETTI = ding("plof:confetti", Soort.PLOF, "start", 0, 0);
	public static final Ding PLOF_REGENBOOG = ding("plof:regenboog", Soort.PLOF, "boek:zone1:100", 0, 1);
	public static final Ding PLOF_HARTJES = ding("plof:hartjes", Soort.PLOF, "boek:zone2:75", 0, 2);
	public static final Ding PLOF_BLOEMEN = ding("plof:bloemen", Soort.PLOF, "boek:zone3:25", 0, 3);
	public static final Ding PLOF_KNUFFELS = ding("plof:knuffels", Soort.PLOF, "vahoegkill", 0, 3);
	public static final Ding PLOF_GIECHEL = ding("plof:giechel", Soort.PLOF, "kills:100", 0, 0);
	public static final Ding PLOF_NJEG = ding("plof:njeg", Soort.PLOF, "kills:1000", 0, 0);

	public static final Ding SPOOR_BLAADJES = ding("spoor:bloemblaadjes", Soort.SPOOR, "boek:zone1:50", 0, 1);
	public static final Ding SPOOR_SNEEUW = ding("spoor:sneeuwvlokjes", Soort.SPOOR, "boek:zone2:50", 0, 2);
	public static final Ding SPOOR_STERREN = ding("spoor:sterretjes", Soort.SPOOR, "boek:zone2:100", 0, 2);
	public static final Ding SPOOR_HONING = ding("spoor:honingdruppels", Soort.SPOOR, "boek:zone3:50", 0, 3);
	public static final Ding SPOOR_NOTEN = ding("spoor:muzieknootjes", Soort.SPOOR, "level:30", 0, 0);

	public static final Ding AURA_GLOED = ding("aura:rozegloed", Soort.AURA, "boek:zone1:75", 0, 1);
	public static final Ding AURA_PLUISJES = ding("aura:pluisjes", Soort.AURA, "boek:zone2:25", 0, 2);
	public static final Ding AURA_VUURVLIEGJES = ding("aura:vuurvliegjes", Soort.AURA, "boek:zone3:75", 0, 3);

	/**
	 * Adds the "vleugel:" prefix itself and fixes kleur at 0, so wing ids always carry the sort as
	 * their prefix.
	 */
	private static Ding vleugel(String naam, String bron, Kracht k, int zone) {
		return registreer(new Ding("vleugel:" + naam, Soort.VLEUGEL, bron, k, 0, zone));
	}

	/**
	 * Takes the full id and sets kracht to null, so kracht() gives null for every non-wing item.
	 */
	private static Ding ding(String id, Soort s, String bron, int kleur, int zone) {
		return registreer(new Ding(id, s, bron, null, kleur, zone));
	}

	/** Een ding toevoegen onder zijn id. */
	public static Ding registreer(Ding d) {
		// A duplicate id replaces the stored item, but the LinkedHashMap keeps the first insertion
		// position, so the order of alle() does not change.
		ALLE.put(d.id(), d);
		return d;
	}

	/** Het ding met dit id, of null. */
	@Nullable
	public static Ding van(@Nullable String id) { return id == null ? null : ALLE.get(id); }

	public static List<Ding> alle() {
		// Iterating a synchronized map's view needs the lock held on the map itself. The copy is
		// an immutable snapshot, so callers can loop over it while others register.
		synchronized (ALLE) { return List.copyOf(ALLE.values()); }
	}

	public static List<Ding> van(Soort s) {
		List<Ding> l = new ArrayList<>();
		// Builds a new mutable list on each call, in registration order, from the snapshot.
		for (Ding d : alle()) if (d.soort() == s) l.add(d);
		return l;
	}

	/** De kracht van de gedragen vleugel, of null. */
	@Nullable
	public static Kracht kracht(@Nullable String rug) {
		// A null rug value gives null through van, and a cape id finds an item whose kracht is
		// null, so both return null.
		Ding d = van(rug);
		return d == null ? null : d.kracht();
	}
}
