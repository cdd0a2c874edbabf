/*
 * Builds, once at class load, the zone 8 tables of spawn regions, leaders and safe circles from
 * named spots in Z8WereldPlekken, and answers position queries against them. The static block
 * fills REGIOS, LEIDERS, VEILIG and POI in that order. registerRegio and leider also record each
 * position in POI under a "z8w_" key, which tpPlekken later strips. A missing spot for a region or
 * leader throws and aborts class initialisation, while a missing safe spot is skipped. veilig
 * combines the zone check, the safe circles and the town flag of the area at the position.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Spawnregio's, leiders en veilige plekken van zone 8, opgebouwd uit de plekken in
 * [Z8WereldPlekken].
 */
public final class Z8WezensPlekken {

	private Z8WezensPlekken() {}

	/** Ondergrond waarop een wezen spawnt. */
	public enum Bodem { GRAS, ZAND, AKKER, RUINE }

	/** Spawnregio: gebied, niveaubereik, cirkel en per soort een getal. */
	public record Regio(String id, String gebied, int minLevel, int maxLevel, Bodem bodem,
		BlockPos centrum, int straal, Map<String, Integer> wezens) {}

	/**
	 * In this class it is appended to only by registerRegio, in the order of the static block, so
	 * the order of regios results follows that block.
	 */
	public static final List<Regio> REGIOS = new ArrayList<>();

	/** Een leider: naam, soort, niveau, bodem en plek. */
	public record Leider(String naam, String soort, int level, Bodem bodem, BlockPos plek) {}

	public static final List<Leider> LEIDERS = new ArrayList<>();

	/** Veilige plek: een cirkel rond een centrum. */
	public record Veilig(String plek, BlockPos centrum, int straal) {}

	public static final List<Veilig> VEILIG = new ArrayList<>();
	/** [id → plek] van elke regio en leider. */
	public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

	/**
	 * Each field id gets one mole region in the static block, named akker_ plus its index plus
	 * one, so z8_akker_1 becomes akker_1.
	 */
	public static final List<String> AKKERS = List.of(
		"z8_akker_1", "z8_akker_2", "z8_akker_3", "z8_akker_4",
		"z8_akker_5", "z8_akker_6", "z8_akker_7", "z8_akker_8");

	/**
	 * Keeps the spot's y and shifts only x and z; for example a spot at (100, 64, 200) with dx 70
	 * and dz -20 gives (170, 64, 180). Throwing here during the static block makes class loading
	 * fail, so every spot id used below must exist.
	 */
	private static BlockPos offsetPlek(String id, int dx, int dz) {
		BlockPos b = Z8WereldPlekken.plek(id);
		if (b == null) {
			throw new IllegalStateException("no spot " + id + " in Z8WereldPlekken");
		}
		return b.offset(dx, 0, dz);
	}

	/**
	 * Each region takes its levels from the area with id gebied, which must be in GEBIEDEN or
	 * orElseThrow throws NoSuchElementException. The one exception is z8_rijk, which is pinned to
	 * 74–77. A duplicate id overwrites its POI entry but adds a second Regio.
	 */
	private static void registerRegio(String id, String gebied, Bodem bodem, BlockPos c,
		int straal, Object... kv) {
		Z8WereldPlekken.Gebied g = Z8WereldPlekken.GEBIEDEN.stream()
			.filter(x -> x.id().equals(gebied)).findFirst()
			.orElseThrow();
		Map<String, Integer> w = new LinkedHashMap<>();
		// kv alternates species name and count, and a trailing odd element is ignored by the i + 1
		// bound; for example "bokje", 3, "stekelvark", 2 gives {bokje=3, stekelvark=2}. Wrong
		// types fail with ClassCastException.
		for (int i = 0; i + 1 < kv.length; i += 2) w.put((String) kv[i], (Integer) kv[i + 1]);
		int lo = g.minLevel(); int hi = g.maxLevel();
		// Het Rijk krijgt vaste niveaus, los van het gebied.
		if (gebied.equals("z8_rijk")) { lo = 74; hi = 77; }
		POI.put("z8w_" + id, c);
		// Map.copyOf makes the species map unmodifiable and does not keep the LinkedHashMap's
		// insertion order.
		REGIOS.add(new Regio("z8w_" + id, gebied, lo, hi, bodem, c, straal, Map.copyOf(w)));
	}

	/**
	 * The leader's name is stored without a prefix, but its POI key is "z8w_leider_" + id, so
	 * tpPlekken lists it as leider_ plus the name.
	 */
	private static void leider(String id, String bron, int lv, Bodem bodem, BlockPos c) {
		POI.put("z8w_leider_" + id, c);
		LEIDERS.add(new Leider(id, bron, lv, bodem, c));
	}

	/**
	 * Unlike veilig(String, int), this falls back to a fixed block, so the dragon circle is always
	 * present in VEILIG.
	 */
	private static BlockPos draak() {
		BlockPos d = Z8WereldPlekken.plek("z8_draak");
		return d != null ? d : new BlockPos(5236, 74, -726); // vaste plek als de draak ontbreekt
	}

	/**
	 * A missing spot is silently skipped here, unlike offsetPlek, which throws.
	 */
	private static void veilig(String plek, int straal) {
		BlockPos c = Z8WereldPlekken.plek(plek);
		if (c != null) VEILIG.add(new Veilig(plek, c, straal));
	}

	static {
		// ── Spawnregio's ──────────────────────────────────────
		// Hertenbos — bokjes + stekelvarkens
		registerRegio("hertenbos_1", "z8_hertenbos", Bodem.GRAS, offsetPlek("z8_hert_poort", 70, -20),
			14, "bokje", 3, "stekelvark", 3);
		registerRegio("hertenbos_2", "z8_hertenbos", Bodem.GRAS, offsetPlek("z8_hert_poort", 108, 40),
			14, "bokje", 3, "stekelvark", 3);
		registerRegio("hertenbos_3", "z8_hertenbos", Bodem.GRAS, offsetPlek("z8_hert_poort", 60, 80),
			14, "bokje", 3, "stekelvark", 2);
		registerRegio("hertenbos_4", "z8_hertenbos", Bodem.GRAS, offsetPlek("z8_hert", 30, -160),
			14, "bokje", 3, "stekelvark", 2);
		registerRegio("hertenbos_5", "z8_hertenbos", Bodem.GRAS, offsetPlek("z8_hert", 120, -120),
			14, "bokje", 2, "stekelvark", 2);
		// Rijk — bokjes
		registerRegio("rijk_1", "z8_rijk", Bodem.GRAS, offsetPlek("z8_zwaard", -44, -86), 14, "bokje", 3);
		registerRegio("rijk_2", "z8_rijk", Bodem.GRAS, offsetPlek("z8_zwaard", 216, 20), 14, "bokje", 3);
		// Jachtbos — everzwijnen (+ wat stekelvarkens)
		registerRegio("jachtbos_1", "z8_jachtbos", Bodem.GRAS, offsetPlek("z8_jachtbos", -38, 8), 12, "everzwijn", 4, "stekelvark", 2);
		registerRegio("jachtbos_2", "z8_jachtbos", Bodem.GRAS, offsetPlek("z8_jachtbos", 52, 12), 12, "everzwijn", 4, "stekelvark", 2);
		registerRegio("jachtbos_3", "z8_jachtbos", Bodem.GRAS, offsetPlek("z8_jachtbos", 14, 40), 12, "everzwijn", 3);
		// Zeestrand — meeuwen
		registerRegio("strand_1", "z8_kust", Bodem.ZAND, offsetPlek("z8_strand", -120, 0), 16, "meeuw", 3);
		registerRegio("strand_2", "z8_kust", Bodem.ZAND, offsetPlek("z8_strand", -50, 0), 16, "meeuw", 3);
		registerRegio("strand_3", "z8_kust", Bodem.ZAND, offsetPlek("z8_strand", 20, 0), 16, "meeuw", 3);
		registerRegio("strand_4", "z8_kust", Bodem.ZAND, offsetPlek("z8_strand", 100, 0), 16, "meeuw", 3);
		// Akkers — mollen; het gebied volgt de akker, buiten een gebied of in een stad wordt het z8_velden.
		for (int i = 0; i < AKKERS.size(); i++) {
			// The area is found from the field's own x and z. offsetPlek with a zero offset is
			// used as the lookup that throws on a missing spot.
			Z8WereldPlekken.Gebied gb = Z8WereldPlekken.gebied(offsetPlek(AKKERS.get(i), 0, 0).getX(),
				offsetPlek(AKKERS.get(i), 0, 0).getZ());
			// A field outside every area or inside a town falls back to z8_velden, and therefore
			// to that area's level range.
			String gebied = gb == null || gb.stad() ? "z8_velden" : gb.id();
			registerRegio("akker_" + (i + 1), gebied, Bodem.AKKER, offsetPlek(AKKERS.get(i), 0, 0), 16, "mol", 3);
		}
		// Velden + akkerranden — piekeniers (+ schilddragers)
		registerRegio("helling_1", "z8_velden", Bodem.GRAS, offsetPlek("z8_beer_poort", 12, -38), 12, "piekenier", 3, "schilddrager", 2);
		registerRegio("helling_2", "z8_velden", Bodem.GRAS, offsetPlek("z8_beer_poort", 52, -48), 13, "piekenier", 2, "schilddrager", 3);
		registerRegio("helling_3", "z8_velden", Bodem.GRAS, offsetPlek("z8_beer_poort", 16, -78), 13, "piekenier", 2, "schilddrager", 2);
		registerRegio("akkerrand_1", "z8_velden", Bodem.GRAS, offsetPlek("z8_akker_3", -10, 46), 12, "piekenier", 2, "schilddrager", 1);
		registerRegio("akkerrand_2", "z8_velden", Bodem.GRAS, offsetPlek("z8_akker_5", 76, 10), 12, "piekenier", 1, "schilddrager", 2);
		// Dassenland — alle knecht-types
		registerRegio("dassen_1", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_tolbrug", 64, 26), 13, "piekenier", 2, "plopschutter", 2, "trommelaar", 1);
		registerRegio("dassen_2", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_tolbrug", 92, -22), 13, "schilddrager", 2, "plopschutter", 2, "trommelaar", 1);
		registerRegio("dassen_3", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_tolbrug", 84, 84), 13, "piekenier", 2, "schilddrager", 2, "trommelaar", 1);
		registerRegio("dassen_4", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_post_schildwacht", -46, 56), 13, "piekenier", 2, "plopschutter", 2);
		registerRegio("dassen_5", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_post_schildwacht", 80, 60), 13, "schilddrager", 2, "plopschutter", 2, "trommelaar", 1);
		registerRegio("dassen_6", "z8_dassenland", Bodem.GRAS, offsetPlek("z8_das_achter", 60, 110), 13, "piekenier", 2, "plopschutter", 2);
		// Kroonheuvel — harnasjes
		registerRegio("kroon_1", "z8_kroonheuvel", Bodem.RUINE, offsetPlek("z8_kroonruine", -18, -42), 9, "harnasje", 3);
		registerRegio("kroon_2", "z8_kroonheuvel", Bodem.RUINE, offsetPlek("z8_kroonruine", 40, -36), 11, "harnasje", 3);
		registerRegio("kroon_3", "z8_kroonheuvel", Bodem.RUINE, offsetPlek("z8_kroonruine", 48, 10), 11, "harnasje", 2);

		// ── Leiders ──────────────────────────────────────────
		leider("bokkenbaas", "bokje", 77, Bodem.GRAS, offsetPlek("z8_hert_poort", 86, 10));
		leider("oude_stekel", "stekelvark", 77, Bodem.GRAS, offsetPlek("z8_hert", 80, -140));
		leider("mopperbeer", "everzwijn", 81, Bodem.GRAS, offsetPlek("z8_jachtbos", 8, 22));
		leider("kapitein_kraai", "meeuw", 79, Bodem.ZAND, offsetPlek("z8_strand", 60, 0));
		leider("mol_modder", "mol", 79, Bodem.AKKER, offsetPlek("z8_akker_7", 8, 0));
		leider("korporaal_kom", "piekenier", 79, Bodem.GRAS, offsetPlek("z8_beer_poort", 34, -62));
		leider("tamboer", "trommelaar", 83, Bodem.GRAS, offsetPlek("z8_tolbrug", 108, 34));
		leider("leeg_blik", "harnasje", 81, Bodem.RUINE, offsetPlek("z8_kroonruine", 6, -50));

		// ── Veilige plekken ──────────────────────────────────
		for (String p : List.of("honing", "wacht", "thee", "boot", "boomhut", "kapel", "tol", "schildwacht")) {
			veilig("z8_post_" + p, 20);
		}
		veilig("z8_mol_heuvel", 30);
		veilig("z8_mol_stamp_1", 8); veilig("z8_mol_stamp_2", 8); veilig("z8_mol_stamp_3", 8);
		veilig("z8_pension", 36);
		veilig("z8_zwaard", 18);
		veilig("z8_reus", 36);
		VEILIG.add(new Veilig("z8_draak", draak(), 30)); // rond de draak
		veilig("z8_opstelplaats", 30);
		veilig("z8_kroonruine", 14); veilig("z8_jachtbos_mand", 6);
		veilig("z8_valkenklif", 12); veilig("z8_grensheuvel", 14); veilig("z8_weegschaal", 20);
		veilig("z8_beer_poort", 20);
		veilig("z8_tolbrug", 16);
		veilig("z8_zeephelling", 24);
		veilig("z8_finish", 24);
		veilig("z8_lange_baan_eind", 14);
		veilig("z8_zwaan_oever", 20);
	}

	// ── Zone- en veiligheidstoetsen ──────────────────────
	public static boolean inZone(double x, double y, double z) {
		return VadsrijkZones.zoneVan(x, y, z) == VadsrijkZones.Zone.Z8;
	}

	/**
	 * Scans VEILIG in order and ignores y. The point is compared with the centre of the block
	 * (+0.5), and the squared distance is tested against the squared radius, with the edge
	 * counting as inside. For example, centre block x=10, z=20 with radius 20 and point (30.5,
	 * 20.5) gives dx=20, dz=0, and 400 ≤ 400 is true.
	 */
	public static boolean veiligPlek(double x, double z) {
		for (Veilig v : VEILIG) {
			double dx = x - v.centrum().getX() - 0.5;
			double dz = z - v.centrum().getZ() - 0.5;
			if (dx * dx + dz * dz <= (double) v.straal() * v.straal()) return true;
		}
		return false;
	}

	/** Veilig = binnen zone 8 op een veilige plek of in een stad. */
	public static boolean veilig(double x, double y, double z) {
		// Outside zone 8 the result is always false, even when the point lies inside a safe
		// circle.
		if (!inZone(x, y, z)) return false;
		Gebieden.Gebied gb = Gebieden.op(x, y, z);
		// && binds before ||, so this reads veiligPlek(x, z) || (gb != null && gb.stad()). The
		// town check uses Gebieden.op, not Z8WereldPlekken.gebied.
		return veiligPlek(x, z) || gb != null && gb.stad();
	}

	/** Spawnregio's voor een soort (optioneel alleen in een gebied). */
	public static List<Regio> regios(String soort, @Nullable String gebied) {
		// Matches on the species keys of each region's map, and a null gebied accepts every area.
		// The result keeps REGIOS order and is unmodifiable.
		return REGIOS.stream()
			.filter(r -> r.wezens().containsKey(soort))
			.filter(r -> gebied == null || r.gebied().equals(gebied))
			.toList();
	}

	/** [id → centrum] voor de TP-lijst. */
	public static Map<String, BlockPos> tpPlekken() {
		// Returns a fresh map on each call in POI insertion order, with regions first and then
		// leaders. For example "z8w_hertenbos_1" becomes "hertenbos_1" and "z8w_leider_tamboer"
		// becomes "leider_tamboer".
		Map<String, BlockPos> m = new LinkedHashMap<>();
		// De id zonder het voorvoegsel "z8w_".
		POI.forEach((k, c) -> m.put(k.substring("z8w_".length()), c));
		return m;
	}
}
