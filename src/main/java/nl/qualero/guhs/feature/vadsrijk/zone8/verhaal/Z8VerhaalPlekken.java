/*
 * Holds the zone 8 story locations as block coordinates and sorts them, once at class
 * initialisation, into lookup maps per kind: NPCs, POIs, finds, cuddly toys, treasures and
 * letters. The first static block writes the fixed entries as "prefix:id" keys. The second splits
 * those keys, merges in POI positions supplied by Z8WereldPlekken, and derives the area goals,
 * post pairings and campfire list. Both blocks and the field initialisers between them run in
 * source order, so each derived map depends on the ones filled before it. The static methods
 * answer location checks, POI lookups with fallbacks, trigger radii and heights, and camera
 * positions.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Waar verhaal-NPC's, POI's, vondsten, knuffels, schatten en brieven in
 * zone 8 staan.
 */
public final class Z8VerhaalPlekken {
	/**
	 * Private and empty so no instances are made; every member is static.
	 */
	private Z8VerhaalPlekken() {}

	/** {@code prefix:id} → coördinaat. */
	static final Map<String, BlockPos> ALLE;

	static {
		// Built as a mutable map and frozen at the end. A key written twice here keeps only the
		// later position. The prefix before the first colon decides which per-kind map the entry
		// lands in later.
		Map<String, BlockPos> m = new LinkedHashMap<>();
		// NPC keys have two parts, and the part after "npc:" becomes the NPC map key, e.g.
		// z8_trompetje.
		m.put("npc:z8_trompetje", new BlockPos(5120, 64, -357));
		m.put("npc:z8_trompetje_poort", new BlockPos(4578, 70, -640));
		m.put("npc:z8_dubbelkin", new BlockPos(4565, 69, -646));
		m.put("npc:z8_uilke", new BlockPos(5172, 64, -430));
		m.put("npc:z8_minnestreel", new BlockPos(5059, 67, -333));
		m.put("npc:z8_verfje", new BlockPos(5214, 68, -252));
		m.put("npc:z8_haverbuik", new BlockPos(5166, 68, -232));
		m.put("npc:z8_dapper", new BlockPos(5163, 68, -232));
		m.put("npc:z8_deukje", new BlockPos(5186, 68, -224));
		m.put("npc:z8_schuimkraag", new BlockPos(5191, 68, -278));
		m.put("npc:z8_hinkepoot", new BlockPos(5211, 68, -234));
		m.put("npc:z8_babbel", new BlockPos(5167, 68, -269));
		m.put("npc:z8_meetlint", new BlockPos(5433, 72, -341));
		m.put("npc:z8_juich", new BlockPos(5074, 75, -648));
		m.put("npc:z8_juich_veld", new BlockPos(5119, 68, -481));
		m.put("npc:z8_bavarois", new BlockPos(5183, 64, -428));
		m.put("npc:z8_mispoes", new BlockPos(5122, 64, -418));
		m.put("npc:z8_handschoen", new BlockPos(5416, 89, -785));
		m.put("npc:z8_badkuip", new BlockPos(5184, 68, -525));
		m.put("npc:z8_schubje", new BlockPos(5330, 74, -785));
		m.put("npc:z8_stokbrood", new BlockPos(5208, 68, -275));
		m.put("npc:z8_kantelaar", new BlockPos(5198, 68, -260));
		m.put("npc:z8_schatkist", new BlockPos(5158, 68, -250));
		m.put("npc:z8_vaandelkramer", new BlockPos(5188, 68, -255));
		m.put("npc:z8_lint", new BlockPos(5154, 64, -419));
		m.put("npc:z8_loof", new BlockPos(4771, 172, -637));
		m.put("npc:z8_twijg", new BlockPos(4747, 88, -587));
		m.put("npc:z8_mikpunt", new BlockPos(4764, 146, -624));
		m.put("npc:z8_suizebol", new BlockPos(4706, 172, -576));
		m.put("npc:z8_nootje", new BlockPos(4781, 80, -561));
		m.put("npc:z8_hertwacht", new BlockPos(4804, 80, -559));
		m.put("npc:z8_hertwacht_2", new BlockPos(4801, 80, -555));
		m.put("npc:z8_hertwacht_3", new BlockPos(4791, 80, -560));
		m.put("npc:z8_odette", new BlockPos(5581, 70, -666));
		m.put("npc:z8_satijn", new BlockPos(5535, 69, -629));
		m.put("npc:z8_pirouet", new BlockPos(5504, 66, -530));
		m.put("npc:z8_komma", new BlockPos(5556, 68, -683));
		m.put("npc:z8_veerman", new BlockPos(5490, 64, -581));
		m.put("npc:z8_waterlelie", new BlockPos(5495, 64, -579));
		m.put("npc:z8_bram", new BlockPos(4850, 104, -114));
		m.put("npc:z8_omhelm", new BlockPos(4855, 104, -150));
		m.put("npc:z8_bouillon", new BlockPos(4852, 80, -76));
		m.put("npc:z8_ketting", new BlockPos(4799, 92, 36));
		m.put("npc:z8_zoutbaard", new BlockPos(4830, 66, -48));
		m.put("npc:z8_branding", new BlockPos(4850, 72, -5));
		m.put("npc:z8_bertus", new BlockPos(4853, 104, -102));
		m.put("npc:z8_brie", new BlockPos(5229, 64, -369));
		m.put("npc:z8_brie_na", new BlockPos(5168, 64, -430));
		m.put("npc:z8_streng", new BlockPos(5591, 76, -273));
		m.put("npc:z8_streng_na", new BlockPos(5254, 68, -338));
		m.put("npc:z8_keurig", new BlockPos(5591, 76, -268));
		m.put("npc:z8_keurig_veld", new BlockPos(5218, 64, -365));
		m.put("npc:z8_recht", new BlockPos(5631, 85, -291));
		m.put("npc:z8_recht_veld", new BlockPos(5218, 64, -373));
		m.put("npc:z8_stijf", new BlockPos(5221, 64, -361));
		m.put("npc:z8_grasmat", new BlockPos(5596, 76, -298));
		m.put("npc:z8_elf", new BlockPos(5691, 76, -276));
		m.put("npc:z8_elf_na", new BlockPos(5230, 64, -365));
		m.put("npc:z8_knecht_1", new BlockPos(5294, 73, -399));
		m.put("npc:z8_knecht_2", new BlockPos(5441, 72, -338));
		m.put("npc:z8_knecht_3", new BlockPos(5695, 76, -255));
		m.put("npc:z8_korstje", new BlockPos(5069, 75, -641));
		m.put("npc:z8_gloei", new BlockPos(5332, 74, -791));
		m.put("npc:z8_plakpoot", new BlockPos(4955, 78, -255));
		m.put("npc:z8_nietsaandehand", new BlockPos(5050, 90, -52));
		m.put("npc:z8_porselein", new BlockPos(5379, 65, -681));
		m.put("npc:z8_plonsveer", new BlockPos(5753, 65, -667));
		m.put("npc:z8_blaadje", new BlockPos(4775, 108, -399));
		m.put("npc:z8_vonkstil", new BlockPos(4899, 72, -667));
		m.put("npc:z8_gepast", new BlockPos(5474, 68, -330));
		m.put("npc:z8_stram", new BlockPos(5601, 70, -461));
		m.put("npc:z8_zoek", new BlockPos(4490, 71, -672));
		m.put("npc:z8_snurkema", new BlockPos(4490, 70, -669));
		m.put("npc:z8_ruiltje", new BlockPos(4418, 72, -709));
		m.put("npc:z8_spoorzoek", new BlockPos(5327, 72, -126));
		m.put("npc:z8_nergens", new BlockPos(5724, 92, -556));
		m.put("npc:z8_harnas", new BlockPos(5333, 30, -292));
		m.put("npc:z8_graafgraaf", new BlockPos(5037, 59, -547));
		m.put("npc:z8_kluit", new BlockPos(5029, 59, -543));
		m.put("npc:z8_rechtdoor", new BlockPos(5035, 52, -487));
		m.put("npc:z8_donker", new BlockPos(5040, 59, -544));
		m.put("npc:z8_graafgraaf_na", new BlockPos(5112, 64, -347));
		m.put("npc:z8_leermeester_smeden", new BlockPos(5188, 68, -223));
		m.put("npc:z8_leermeester_naaien", new BlockPos(5166, 68, -220));
		m.put("npc:z8_leermeester_brouwen", new BlockPos(5160, 68, -220));
		m.put("npc:z8_leermeester_imkeren", new BlockPos(5169, 68, -218));
		m.put("npc:z8_knuffelbeer_1", new BlockPos(4811, 66, -25));
		m.put("npc:z8_knuffelbeer_2", new BlockPos(4837, 66, -51));
		m.put("npc:z8_knuffelbeer_3", new BlockPos(4806, 80, -39));
		m.put("npc:z8_knuffelbeer_4", new BlockPos(4846, 80, -63));
		m.put("npc:z8_knuffelbeer_5", new BlockPos(4800, 92, -47));
		m.put("npc:z8_knuffelbeer_6", new BlockPos(4848, 92, -73));
		// Same coordinate as npc:z8_dapper; the per-kind maps are separate, so a POI and an NPC at
		// one spot never collide.
		m.put("poi:z8_paard_gerust", new BlockPos(5163, 68, -232));
		m.put("poi:z8_brood_proef", new BlockPos(5059, 75, -642));
		m.put("poi:z8_zwaard_trek", new BlockPos(5060, 83, -648));
		m.put("poi:z8_thee_schenk", new BlockPos(5055, 75, -639));
		m.put("poi:z8_kom_1", new BlockPos(5294, 73, -399));
		m.put("poi:z8_kom_2", new BlockPos(5441, 72, -338));
		m.put("poi:z8_kom_3", new BlockPos(5694, 76, -254));
		m.put("poi:z8_tak_1", new BlockPos(5405, 88, -780));
		m.put("poi:z8_tak_2", new BlockPos(5399, 87, -780));
		m.put("poi:z8_tak_3", new BlockPos(5413, 88, -775));
		m.put("poi:z8_streep", new BlockPos(5606, 70, -461));
		m.put("poi:z8_nl_vuur", new BlockPos(4420, 72, -715));
		m.put("poi:z8_draak", new BlockPos(5236, 72, -726));
		m.put("poi:z8_lepel", new BlockPos(4968, 78, -262));
		m.put("poi:z8_jacht_bos", new BlockPos(4863, 76, -554));
		m.put("poi:z8_jacht_helling", new BlockPos(4852, 103, -200));
		m.put("poi:z8_jacht_das", new BlockPos(5485, 70, -302));
		// verzamelvelden
		m.put("vondst:z8_dichtregels:1", new BlockPos(5485, 63, -595));
		// Find keys carry a third part, the index, which becomes the suffix of the inner key, e.g.
		// vondst:z8_dichtregels:2 becomes dichtregels_2 under z8_dichtregels.
		m.put("vondst:z8_dichtregels:2", new BlockPos(5439, 63, -708));
		m.put("vondst:z8_dichtregels:3", new BlockPos(5616, 63, -760));
		m.put("vondst:z8_dichtregels:4", new BlockPos(5704, 63, -632));
		m.put("vondst:z8_theebloem:1", new BlockPos(5041, 75, -648));
		m.put("vondst:z8_theebloem:2", new BlockPos(5064, 75, -668));
		m.put("vondst:z8_theebloem:3", new BlockPos(5078, 75, -639));
		m.put("vondst:z8_theebloem:4", new BlockPos(5050, 75, -630));
		m.put("vondst:z8_eikelknabbel:1", new BlockPos(4706, 146, -594));
		m.put("vondst:z8_eikelknabbel:2", new BlockPos(4755, 146, -630));
		m.put("vondst:z8_eikelknabbel:3", new BlockPos(4697, 158, -582));
		m.put("vondst:z8_eikelknabbel:4", new BlockPos(4761, 158, -638));
		m.put("vondst:z8_eikelknabbel:5", new BlockPos(4710, 172, -583));
		m.put("vondst:z8_zwanenveer:1", new BlockPos(5502, 66, -529));
		m.put("vondst:z8_zwanenveer:2", new BlockPos(5518, 66, -528));
		m.put("vondst:z8_zwanenveer:3", new BlockPos(5490, 66, -524));
		m.put("vondst:z8_zwanenveer:4", new BlockPos(5519, 66, -533));
		m.put("vondst:z8_zwanenveer:5", new BlockPos(5510, 67, -538));
		m.put("vondst:z8_das_raar:1", new BlockPos(5594, 76, -293));
		m.put("vondst:z8_das_raar:2", new BlockPos(5650, 76, -239));
		m.put("vondst:z8_das_raar:3", new BlockPos(5625, 76, -237));
		m.put("vondst:z8_das_raar:4", new BlockPos(5690, 76, -269));
		m.put("vondst:z8_das_raar:5", new BlockPos(5707, 76, -239));
		m.put("vondst:z8_molvlag:1", new BlockPos(4902, 78, -354));
		m.put("vondst:z8_molvlag:2", new BlockPos(5252, 64, -333));
		m.put("vondst:z8_molvlag:3", new BlockPos(5573, 86, -666));
		m.put("vondst:z8_haver:1", new BlockPos(5013, 74, -257));
		m.put("vondst:z8_haver:2", new BlockPos(5031, 74, -268));
		m.put("vondst:z8_haver:3", new BlockPos(4945, 78, -302));
		m.put("vondst:z8_haver:4", new BlockPos(4961, 78, -312));
		m.put("vondst:z8_sporen:1", new BlockPos(4477, 71, -665));
		m.put("vondst:z8_sporen:2", new BlockPos(4467, 71, -680));
		m.put("vondst:z8_sporen:3", new BlockPos(4458, 71, -669));
		m.put("vondst:z8_onderdelen:1", new BlockPos(5172, 68, -520));
		m.put("vondst:z8_onderdelen:2", new BlockPos(5192, 70, -517));
		m.put("vondst:z8_onderdelen:3", new BlockPos(5177, 68, -534));
		m.put("vondst:z8_onderdelen:4", new BlockPos(5316, 71, -413));
		m.put("vondst:z8_gasten:1", new BlockPos(5319, 74, -790));
		m.put("vondst:z8_gasten:2", new BlockPos(5314, 74, -764));
		m.put("vondst:z8_gasten:3", new BlockPos(5341, 74, -770));
		m.put("vondst:z8_schaapjes:1", new BlockPos(5306, 74, -756));
		m.put("vondst:z8_schaapjes:2", new BlockPos(5350, 74, -750));
		m.put("vondst:z8_schaapjes:3", new BlockPos(5322, 74, -740));
		m.put("vondst:z8_schaapjes:4", new BlockPos(5364, 77, -764));
		m.put("vondst:z8_schaapjes:5", new BlockPos(5334, 74, -726));
		// knuffels
		m.put("knuffel:knuffel_1", new BlockPos(5103, 64, -364));
		m.put("knuffel:knuffel_2", new BlockPos(5051, 75, -628));
		m.put("knuffel:knuffel_3", new BlockPos(5150, 84, -762));
		m.put("knuffel:knuffel_4", new BlockPos(5549, 68, -648));
		m.put("knuffel:knuffel_5", new BlockPos(5112, 68, -477));
		m.put("knuffel:knuffel_6", new BlockPos(5698, 76, -258));
		m.put("knuffel:knuffel_7", new BlockPos(5316, 74, -762));
		m.put("knuffel:knuffel_8", new BlockPos(5638, 98, -284));
		// schatten en brieven
		m.put("schat:vuurtoren", new BlockPos(4852, 96, -13));
		m.put("schat:tribune", new BlockPos(5070, 64, -306));
		m.put("schat:zwaan", new BlockPos(5625, 96, -629));
		m.put("brief:hobby", new BlockPos(5604, 76, -258));
		m.put("brief:verslag", new BlockPos(5313, 75, -119));
		m.put("brief:bestelling", new BlockPos(5438, 72, -339));
		m.put("brief:duim", new BlockPos(5714, 92, -550));
		m.put("brief:bluf", new BlockPos(5169, 64, -428));
		// Map.copyOf gives an unmodifiable map whose iteration order is unspecified, which is why
		// the second static block sorts the keys before distributing them.
		ALLE = Map.copyOf(m);
	}

	/** POI's waarvan de positie uit de wereld-plekken komt. */
	static final List<String> WERELD_POI = List.of(
		"z8_poortboog", "z8_weegschaal", "z8_driesprong", "z8_scorebord",
		"z8_taart_midden", "z8_das_arena", "z8_lijst", "z8_schietbaan",
		"z8_zeephelling", "z8_zeepkist_start", "z8_finish", "z8_veld",
		"z8_tolbrug", "z8_kroonruine", "z8_ronde_tafel", "z8_stilleboom",
		"z8_hert_poort", "z8_hert_schietvloer", "z8_hert_zaal", "z8_hert_top",
		"z8_vliegbaan_1", "z8_vliegbaan_2", "z8_vliegbaan_3",
		"z8_lange_baan", "z8_lange_baan_eind", "z8_steiger",
		"z8_puzzel_zwaan", "z8_schrijftafel", "z8_zwaan_zaal",
		"z8_zwaan_oever", "z8_zwaan_brug", "z8_hals", "z8_tuin_1",
		"z8_tuin_4", "z8_zwaan_rond", "z8_riviermond", "z8_kettingbrug",
		"z8_keuken", "z8_beer_poort", "z8_beer_zaal", "z8_katrol_1",
		"z8_katrol_2", "z8_katrol_3", "z8_haven", "z8_vuurtoren",
		"z8_bastion_o", "z8_strand", "z8_akkers", "z8_akker_2", "z8_stal",
		"z8_smidse", "z8_atelier", "z8_zwaard", "z8_pension", "z8_das_poort",
		"z8_das_tuin", "z8_das_thee", "z8_das_achter", "z8_modder_1",
		"z8_modder_2", "z8_modder_3", "z8_valkenklif", "z8_jachtbos",
		"z8_jachtbos_mand", "z8_reus", "z8_grensheuvel", "z8_mol_deur",
		"z8_mol_zaal", "z8_mol_boven", "z8_mol_stamp_1", "z8_mol_stamp_2",
		"z8_mol_stamp_3", "z8_post_boomhut_top", "z8_opstelplaats",
		"z8_brie_tafel", "z8_nl_tapijtrust", "z8_nl_schildknaap",
		"z8_kampvuur_driesprong", "z8_vaandel_hert_1", "z8_vaandel_zwaan_1",
		"z8_vaandel_beer_1", "z8_vaandel_hert_3", "z8_vaandel_zwaan_3",
		"z8_vaandel_beer_3");

	// De verzamelingen per soort, gevuld uit ALLE en WERELD_POI.
	public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();
	/**
	 * Keyed by the id after the colon; filled first with world positions from WERELD_POI, then
	 * with the poi: entries from ALLE.
	 */
	public static final Map<String, BlockPos> POI = new LinkedHashMap<>();
	public static final Map<String, BlockPos> KNUFFEL = new LinkedHashMap<>();
	public static final Map<String, BlockPos> BRIEF = new LinkedHashMap<>();
	public static final Map<String, BlockPos> SCHAT = new LinkedHashMap<>();
	/** vondst-id (bv. z8_theebloem) → {theebloem_1, theebloem_2, ...: pos}. */
	public static final Map<String, Map<String, BlockPos>> VONDST = new LinkedHashMap<>();
	/** welke vondst bij welke quest hoort. */
	public static final Map<String, String> VONDST_QUEST = Map.ofEntries(
		Map.entry("z8_dichtregels", "z8_hq02b_zwaan"),
		Map.entry("z8_theebloem", "z8_zw2_thee"),
		Map.entry("z8_eikelknabbel", "z8_he1_wielen"),
		Map.entry("z8_zwanenveer", "z8_zn1_nummer_vier"),
		Map.entry("z8_das_raar", "z8_da2_tuin"),
		Map.entry("z8_molvlag", "z8_mol2_streep"),
		Map.entry("z8_haver", "z8_rq_ridderpaard"),
		Map.entry("z8_sporen", "z8_nl_schild1"),
		Map.entry("z8_onderdelen", "z8_rq_zeepkist"),
		Map.entry("z8_gasten", "z8_s02_kamer_drie"),
		Map.entry("z8_schaapjes", "z8_s03_heimwee"));

	/** De plekken waar je vandaan kijkt. */
	public static final List<String> UITKIJK_IDS = List.of(
		"z8_valkenklif", "z8_post_boomhut_top", "z8_hert_top", "z8_hals",
		"z8_bastion_o");

	/** Standaard straal en hoogte voor POI's en vondsten. */
	public static final int POI_STRAAL = 5, POI_HOOGTE = 6;
	/**
	 * Finds use a tighter box than POIs: 4 blocks out and 4 up, against 5 and 6; single POIs can
	 * get another radius through straal.
	 */
	public static final int VIND_STRAAL = 4, VIND_HOOGTE = 4;

	/** De bestemmingsgebieden. */
	public static final List<String> GEBIEDEN = List.of(
		"z8_driesprong", "z8_toernooiveld", "z8_hertenburcht",
		"z8_zwanenburcht", "z8_berenburcht", "z8_dassenburcht",
		"z8_hertenbos", "z8_velden", "z8_kust", "z8_jachtbos",
		"z8_kroonheuvel", "z8_dassenland", "z8_rijk");
	/**
	 * Area id to target position; every area in GEBIEDEN gets an entry, falling back to the
	 * crossroads position when its POI cannot be found.
	 */
	public static final Map<String, BlockPos> GEBIED_DOEL = new LinkedHashMap<>();

	/** kampvuren per gebied. */
	public static final Map<String, BlockPos> KAMPVUUR = new LinkedHashMap<>();
	/**
	 * Unmodifiable list of the campfire positions that resolved, in table order; it can be shorter
	 * than the five pairs below.
	 */
	public static final List<BlockPos> KAMPVUREN;

	/** post-POI → signaal-plek. */
	public static final Map<String, String> POSTEN = new LinkedHashMap<>();

	static {
		// ALLE has no fixed order, so keys are sorted as strings to give each per-kind map a
		// stable order. Find indices :1 to :5 stay in numeric order because they are single
		// digits.
		List<String> volgorde = new ArrayList<>(ALLE.keySet());
		Collections.sort(volgorde);
		// World POIs go in first, skipping ids that Z8WereldPlekken has no position for, so POI
		// never holds a null value.
		for (String id : WERELD_POI) {
			BlockPos b = Z8WereldPlekken.plek(id);
			if (b != null) POI.put(id, b);
		}
		// A poi: key in ALLE with the same id as a world POI replaces the world position but keeps
		// its earlier slot, because a repeated put in a LinkedHashMap does not reorder.
		for (String k : volgorde) {
			BlockPos b = ALLE.get(k);
			// d[0] is the kind and d[1] the id; vondst keys need a third part d[2] for the index.
			String[] d = k.split(":");
			switch (d[0]) {
				case "npc" -> NPC.put(d[1], b);
				case "poi" -> POI.put(d[1], b);
				case "knuffel" -> KNUFFEL.put(d[1], b);
				case "schat" -> SCHAT.put(d[1], b);
				case "brief" -> BRIEF.put(d[1], b);
				// Groups finds per id in a nested map created on first use. The inner key drops
				// the first three characters (the "z8_") and appends the index, e.g.
				// vondst:z8_haver:3 becomes VONDST[z8_haver][haver_3].
				case "vondst" -> VONDST.computeIfAbsent(d[1], x ->
					new LinkedHashMap<>()).put(d[1].substring(3) + "_" + d[2], b);
				// Unknown prefixes are ignored, so such an entry stays only in ALLE.
				default -> {}
			}
		}
		// post-id (z8_post_*) → signaal-poi (z8_*)
		String[] post = {"honing", "plakpoot", "wacht", "nietsaandehand", "thee",
			"porselein", "boot", "plonsveer", "boomhut", "blaadje", "kapel",
			"vonkstil", "tol", "gepast", "schildwacht", "stram"};
		// The array holds pairs read two at a time, so it needs an even length; 16 names give 8
		// entries, e.g. z8_post_honing maps to z8_plakpoot.
		for (int i = 0; i < post.length; i += 2) {
			POSTEN.put("z8_post_" + post[i], "z8_" + post[i + 1]);
		}
		// gebied → doel-POI; zonder positie valt het terug op de driesprong.
		for (String g : GEBIEDEN) {
			// Maps each area to the POI that serves as its goal; an area without its own case,
			// such as z8_jachtbos, uses its own id as the POI id.
			String p = switch (g) {
				case "z8_driesprong" -> "z8_driesprong";
				case "z8_toernooiveld", "z8_rijk" -> "z8_veld";
				case "z8_hertenburcht" -> "z8_hert_poort";
				case "z8_zwanenburcht" -> "z8_zwaan_brug";
				case "z8_berenburcht" -> "z8_beer_poort";
				case "z8_dassenburcht" -> "z8_das_poort";
				case "z8_hertenbos" -> "z8_jacht_bos";
				case "z8_velden" -> "z8_jacht_helling";
				case "z8_kust" -> "z8_strand";
				case "z8_kroonheuvel" -> "z8_kroonruine";
				case "z8_dassenland" -> "z8_jacht_das";
				default -> g;
			};
			// Runs after POI is filled, because poiOf reads it through poi(). For example,
			// z8_hertenbos maps to z8_jacht_bos, which resolves to (4863, 76, -554) from ALLE.
			GEBIED_DOEL.put(g, poiOf(p, Z8WereldPlekken.DRIESPRONG));
		}
		// Pairs of area id and the world-place id of its campfire; these positions come only from
		// Z8WereldPlekken.
		String[][] vuur = {
			{"z8_driesprong", "z8_kampvuur_driesprong"},
			{"z8_hertenburcht", "z8_kampvuur_hert"},
			{"z8_zwanenburcht", "z8_kampvuur_zwaan"},
			{"z8_berenburcht", "z8_kampvuur_beer"},
			{"z8_dassenland", "z8_kampvuur_grensheuvel"}
		};
		List<BlockPos> l = new ArrayList<>();
		for (String[] v : vuur) {
			// Campfires without a world position are left out of both KAMPVUUR and KAMPVUREN,
			// which keeps the two in step and the list free of nulls.
			BlockPos b = Z8WereldPlekken.plek(v[1]);
			if (b != null) {
				KAMPVUUR.put(v[0], b);
				l.add(b);
			}
		}
		// List.copyOf makes the list unmodifiable and would reject a null, which the check above
		// keeps out.
		KAMPVUREN = List.copyOf(l);
	}

	/**
	 * True only when VadsrijkZones places the point in zone 8; the result rests on that lookup
	 * alone.
	 */
	public static boolean zone8(double x, double y, double z) {
		return VadsrijkZones.zoneVan(x, y, z) == VadsrijkZones.Zone.Z8;
	}

	/** Buiten alle zones, binnen 140 blokken van een van de NL-plekken. */
	public static boolean strook(double x, double y, double z) {
		// A point inside any zone, zone 8 included, never counts as strip; only points with no
		// zone are measured.
		if (VadsrijkZones.zoneVan(x, y, z) != null) return false;
		// Either place is enough, so the strip is the union of two discs.
		return bij(x, z, "z8_nl_tapijtrust") || bij(x, z, "z8_nl_schildknaap");
	}

	/**
	 * Distance is horizontal only (x and z), so height is ignored. A point 100 blocks east and 100
	 * south of the spot is about 141.4 away and falls outside the 140 limit. A place with no world
	 * position never matches.
	 */
	private static boolean bij(double x, double z, String id) {
		BlockPos b = Z8WereldPlekken.plek(id);
		return b != null && Math.hypot(x - b.getX(), z - b.getZ()) < 140;
	}

	/**
	 * True where zone 8 logic applies: in the zone itself, or in the strip around the NL places
	 * outside every zone.
	 */
	public static boolean hier(double x, double y, double z) {
		return zone8(x, y, z) || strook(x, y, z);
	}

	/** POI-positie, anders die uit de wereld-plekken. */
	@Nullable public static BlockPos poi(String id) {
		// Checks the merged POI map first, so an ALLE poi: entry wins over the world position; an
		// id found in neither returns null.
		BlockPos b = POI.get(id);
		return b != null ? b : Z8WereldPlekken.plek(id);
	}

	/**
	 * Non-null variant of poi() for callers with a default, used here for the area goals.
	 */
	static BlockPos poiOf(String id, BlockPos anders) {
		BlockPos b = poi(id);
		return b != null ? b : anders;
	}

	/**
	 * The first matching test decides. Garden, swan circle and river mouth get 22; field, list and
	 * farmland 18; the basket 4; flight tracks, ids starting with z8_das_poort and the jetty 7.
	 * Everything else gets POI_STRAAL (5).
	 */
	static int straal(String poi) {
		if (poi.startsWith("z8_tuin_") || poi.equals("z8_zwaan_rond")
			|| poi.equals("z8_riviermond")) return 22;
		if (poi.equals("z8_veld") || poi.equals("z8_lijst")
			|| poi.equals("z8_akkers")) return 18;
		if (poi.equals("z8_jachtbos_mand")) return 4;
		if (poi.startsWith("z8_vliegbaan_") || poi.startsWith("z8_das_poort")
			|| poi.equals("z8_steiger")) return 7;
		return POI_STRAAL;
	}

	/**
	 * Derives height from radius: POIs with radius 18 or 22 get 14 blocks, all others 6, which
	 * equals POI_HOOGTE.
	 */
	static int hoogte(String poi) {
		return straal(poi) > 10 ? 14 : 6;
	}

	/** Twee kijk-standen, elk als standpunt + tuur-punt rond het blok. */
	static Vec3[] camera(BlockPos b) {
		// atCenterOf adds 0.5 on each axis, so for block (0, 64, 0) the centre is (0.5, 64.5,
		// 0.5).
		Vec3 c = Vec3.atCenterOf(b);
		// Four entries in order: eye 1, target 1, eye 2, target 2, with both targets 2 above the
		// centre. For block (0, 64, 0) the eyes are (6.5, 69.5, 7.5) and (-7.5, 76.5, 9.5) and the
		// target is (0.5, 66.5, 0.5).
		return new Vec3[]{
			c.add(6, 5, 7), c.add(0, 2, 0),
			c.add(-8, 12, 9), c.add(0, 2, 0)};
	}
}
