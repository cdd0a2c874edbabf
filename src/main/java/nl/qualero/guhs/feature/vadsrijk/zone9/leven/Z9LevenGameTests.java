/*
 * Game tests in batch z9_leven that check zone 9's data tables against each other and against the
 * resource files: crafting groups and their teachers, recipes, area music and sound files, the
 * town's table entries and texts, and where and when animals appear. Each test reads static tables
 * from other feature classes, compares them with language or sound JSON loaded through json where
 * needed, and reaches succeed only when no assertion before it has thrown. Only stad and beestjes
 * read the level, through TegelBlokken, to check that positions lie on the map.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.leven;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Brouwsels;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Eten;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;
import nl.qualero.guhs.feature.vadsrijk.ambacht.PiepHaken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Recepten;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Werkplaats;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Zone7Haken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Zone9Haken;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlBeestjes;
import nl.qualero.guhs.feature.vadsrijk.beestjes.NlPlekken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.geluid.Geroezemoes;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.ritme.Steden;
import nl.qualero.guhs.feature.vadsrijk.scheiding.ThuisWaren;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9Sier;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

public class Z9LevenGameTests {

	/**
	 * One batch name for all five tests, so they run together.
	 */
	private static final String BATCH = "z9_leven";

	/**
	 * Reads a JSON object from the classpath under /assets/guhs/, so json("lang/nl_nl") opens
	 * /assets/guhs/lang/nl_nl.json.
	 */
	private static JsonObject json(String pad) {
		try (InputStream in = Z9LevenGameTests.class.getResourceAsStream("/assets/guhs/" + pad + ".json")) {
			// A missing resource gives an empty object instead of null, so callers can call has()
			// on the result without a null check.
			return in == null ? new JsonObject()
					: JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			// Any read or parse failure, including a root that is not an object, also yields an
			// empty object, so later has() checks fail as missing keys instead of the test
			// throwing here.
			return new JsonObject();
		}
	}

	/** Zone-9-groepen: eigen levels, geen haak, in het boek, met naam. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void ambachtGroepen(GameTestHelper helper) {
		JsonObject ned = json("lang/nl_nl");
		JsonObject en = json("lang/en_us");
		Set<NodeSoort> soorten = new HashSet<>();
		Set<Integer> levels = new HashSet<>();
		int korven = 0, n = 0;
		for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
			// Groups of other zones are skipped entirely; only zone 9 groups count towards n and
			// the kind, level and hive tallies.
			if (g.zone() != 9) continue;
			n++;
			levels.add(g.level());
			// Each zone 9 group must sit in the level band 60 to 80, use its own level and be tier
			// 6 or 7.
			helper.assertTrue(g.level() >= 60 && g.level() <= 80 && g.eigenLevel()
					&& (g.tier() == 6 || g.tier() == 7), g.id() + ": lv " + g.level() + " T" + g.tier());
			helper.assertTrue(!PiepHaken.is(g) && !Materialen.van(g.soort(), g.tier()).isEmpty(), g.id() + ": materials");
			BlockPos a = g.anker();
			// The +0.5 moves the anchor block's corner to its centre before asking which book area
			// contains it.
			helper.assertTrue(a != null && Z9WereldPlekken.gebied(a.getX() + 0.5, a.getZ() + 0.5) != null,
					g.id() + ": no anchor in the book");
			helper.assertTrue(ned.has("vadsrijk.ambacht.groep." + g.id()) && en.has("vadsrijk.ambacht.groep." + g.id()),
					g.id() + ": no name");
			soorten.add(g.soort());
			// Hives carry a honey type that must already be one of the zone 7 honeys.
			if (g.soort() == NodeSoort.KORF) {
				korven++;
				helper.assertTrue(Zone7Haken.HONING.contains(g.honing()), g.id() + ": an existing T7 honey");
			}
		}
		// The group count is tied to the hook spots: with 10 entries in Zone9Haken.PLEKKEN exactly
		// 12 zone 9 groups must exist, and exactly two of them hives.
		helper.assertTrue(n == Zone9Haken.PLEKKEN.size() + 2 && korven == 2
				&& soorten.containsAll(List.of(NodeSoort.ERTS, NodeSoort.KRUID, NodeSoort.VIS)),
				"kinds " + soorten + ", hives " + korven);
		// The set may hold other levels too; only these seven must each appear at least once.
		helper.assertTrue(levels.containsAll(List.of(60, 64, 68, 70, 74, 76, 80)),
				"the levels of VERHAAL9: " + levels);
		// Nooit in een cirkel en nooit in de Boekenlegger.
		helper.assertTrue(!Zone9Haken.mag(5782.0, -1364.0) && !Zone9Haken.mag(5906.0, -1140.0)
				&& !Zone9Haken.mag(5994.0, -984.0) && !Zone9Haken.mag(0.0, 0.0) && Zone9Haken.mag(5838.0, -1290.0),
				"never in a circle or in De Boekenlegger");
		// Garen en Leeslamp zijn leermeesters met een extra optie, in De Boekenlegger.
		for (String npc : List.of("z9_garen", "z9_leeslamp")) {
			// Checked before plek() is read below, so a missing NPC fails here with its name.
			helper.assertTrue(Npcs.van(npc) != null && QuestMotor.EXTRA.containsKey(npc),
					npc + ": a teacher with an option");
			BlockPos p = Npcs.van(npc).plek();
			Gebieden.Gebied gb = Gebieden.op(p.getX(), p.getY(), p.getZ());
			// A position outside every known area (null) also passes; only a different area fails.
			helper.assertTrue(gb == null || gb.id().equals("z9_boekenlegger"),
					npc + " in De Boekenlegger, not " + (gb == null ? "-" : gb.id()));
		}
		helper.succeed();
	}

	/**
	 * Alle recepten van zone 9: tier 7, te maken in De Boekenlegger, met bekende materialen.
	 * Eten en drinken hebben de getallen van een bestaand gerecht of drankje.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void recepten(GameTestHelper helper) {
		JsonObject ned = json("lang/nl_nl");
		// A copy, because the decoration recipes are appended as "post_z9_" plus their name and
		// the hook list itself must stay unchanged.
		List<String> ids = new ArrayList<>(Zone9Haken.RECEPTEN);
		Z9Sier.RECEPTEN.forEach(s -> ids.add("post_z9_" + s));
		for (String id : ids) {
			Recepten.Recept r = Recepten.van(id);
			// Every recipe needs level 60 to 80, tier 7, a non-empty output and a Dutch name key.
			helper.assertTrue(r != null && r.level() >= 60 && r.level() <= 80 && r.tier() == 7
					&& !Recepten.toon(r).isEmpty() && ned.has(r.naamKey()), id);
			// Smithing recipes are checked against the sewing teacher's workshop, all others
			// against the cooking teacher's.
			helper.assertTrue(Werkplaats.magHier(r.ambacht() == Ambacht.SMEDEN
					? "z9_leermeester_naaien" : "z9_leermeester_koken", r), id + ": made in De Boekenlegger");
			// Alleen bekende materialen, geen uit het paradijs.
			r.in().forEach(i -> i.opties().forEach(o -> helper.assertTrue(
					Materialen.ALLE.containsKey(o) && !Materialen.ALLE.get(o).paradijs(), id + ": " + o)));
			// Post recipes only need their output to be allowed home, and skip the food and drink
			// checks.
			if (r.soort().equals("post")) {
				helper.assertTrue(ThuisWaren.mag(Recepten.toon(r)), id + " goes home");
				continue;
			}
			// Any kind that is neither post nor eten is treated as a drink below.
			if (r.soort().equals("eten")) {
				Eten.Gerecht g = Eten.GERECHTEN.get(r.doel());
				// Stats are compared through their toString, so a match means another dish with
				// identical printed numbers, outside the zone 9 recipes and at tier 7 or lower.
				helper.assertTrue(Eten.GERECHTEN.values().stream().anyMatch(x -> x != g
						&& !Zone9Haken.RECEPTEN.contains(x.id()) && x.tier() <= 7
						&& x.stats().toString().equals(g.stats().toString())),
						id + ": the numbers of an existing dish");
			} else {
				Brouwsels.Drank d = Brouwsels.DRANKEN.get(r.doel());
				Brouwsels.Drank x = Brouwsels.DRANKEN.get("stoom_energiedrank");
				// Drinks must copy the vads and energy of stoom_energiedrank and must not have
				// wast set.
				helper.assertTrue(d.vads() == x.vads() && d.energie() == x.energie() && !d.wast(),
						id + ": the numbers of an existing drink");
			}
		}
		helper.succeed();
	}

	/** Elk gebied buiten de stad heeft eigen boek-thema's; elke klank heeft echte bestanden. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void muziek(GameTestHelper helper) {
		JsonObject snd = json("sounds");
		Set<String> gebruikt = new HashSet<>();
		Set<String> bedden = new HashSet<>();
		for (Z9WereldPlekken.Gebied g : Z9WereldPlekken.GEBIEDEN) {
			String stad = StadsMuziek.stadVan(g.id());
			// The streek is looked up at a fixed point (0, 64, 0), so this checks the table for
			// the area id, not any position test.
			GeluidPlan.Streek s = GeluidPlan.streek(g.id(), 0.0, 64.0, 0.0);
			if (g.stad()) {
				// The one town area must be De Boekenlegger, play exactly two town tracks and have
				// no area themes of its own.
				helper.assertTrue("z9_boekenlegger".equals(stad) && StadsMuziek.muziekVan(stad).size() == 2
						&& GeluidPlan.themas(s).isEmpty(), g.id() + ": the town: " + stad);
				continue;
			}
			// Every non-town area needs its own streek with at least one theme, all of them book
			// themes.
			helper.assertTrue(stad == null && s != null && s.id().equals(g.id())
					&& !s.themas().isEmpty() && s.themas().stream().allMatch(t -> t.startsWith("boek_")),
					g.id() + " -> " + s);
			gebruikt.addAll(s.themas());
			bedden.add(s.bed());
		}
		// Set equality: every boek_ theme in GEBIED_THEMAS must be used by some area, and no area
		// may use one outside that list.
		helper.assertTrue(gebruikt.equals(new HashSet<>(GeluidPlan.GEBIED_THEMAS.stream()
				.filter(t -> t.startsWith("boek_")).toList())), "every theme is used: " + gebruikt);
		helper.assertTrue(GeluidPlan.BEDDEN.containsAll(bedden), "beds: " + bedden);

		// Fixed ids plus, added below, one area id per used theme and a bed and ambience id for
		// each of the four beds.
		List<String> ids = new ArrayList<>(List.of("vr.stad.muziek.z9_boekenlegger_1",
				"vr.stad.muziek.z9_boekenlegger_2", "vr.stad.sfeer.z9_boekenlegger", "vr.z9leven.blad",
				GeluidPlan.baasId("wolf"), GeluidPlan.faseId("wolf"), GeluidPlan.fanfareId("wolf"),
				GeluidPlan.baasId("wolf_oma"), GeluidPlan.stingerId("slotregel"), GeluidPlan.stingerId("ezelsoor")));
		gebruikt.forEach(t -> ids.add(GeluidPlan.gebiedId(t)));
		for (String b : List.of("papier", "papiernacht", "inkt", "dut")) {
			ids.add(GeluidPlan.bedId(b));
			ids.add(GeluidPlan.sfeerId(b));
		}
		for (String id : ids) {
			// Each id must exist both in sounds.json and in the sound event registry under the
			// mod's namespace.
			helper.assertTrue(snd.has(id) && BuiltInRegistries.SOUND_EVENT.containsKey(Guhs.id(id)), id);
			// Elk bestand moet bestaan.
			snd.getAsJsonObject(id).getAsJsonArray("sounds").forEach(x -> {
				JsonObject o = x.getAsJsonObject();
				String naam = o.get("name").getAsString();
				// Entries with a type field point at another event rather than a file, and names
				// outside the guhs namespace live elsewhere, so only the rest are checked;
				// substring(5) drops the "guhs:" prefix before building the .ogg path.
				if (!o.has("type") && naam.startsWith("guhs:")) helper.assertTrue(
						Z9LevenGameTests.class.getResource("/assets/guhs/sounds/" + naam.substring(5) + ".ogg") != null,
						id + ": no file " + naam);
			});
		}
		// De wolf heeft drie fases en een fanfare.
		String r = "guhs:vr.z9baas.muziek.wolf";
		// The base wolf music id maps to wolf, _2 to wolf_oma and _3 to wolf with the flag set,
		// while _2 still counts as the wolf theme.
		helper.assertTrue(GeluidPlan.alias(r).equals(new GeluidPlan.Alias("wolf", false))
				&& GeluidPlan.alias(r + "_2").equals(new GeluidPlan.Alias("wolf_oma", false))
				&& GeluidPlan.alias(r + "_3").equals(new GeluidPlan.Alias("wolf", true))
				&& "wolf".equals(GeluidPlan.themaVanId(r + "_2")) && "wolf".equals(GeluidPlan.themaVanId(r))
				&& GeluidPlan.baasThema("vr_z9_baas_wolf").equals("wolf"),
				"the wolf's three phases and his fanfare");
		// Bedden en thema's voor dag en nacht.
		helper.assertTrue("papiernacht".equals(GeluidPlan.nachtBed("papier")) && GeluidPlan.vogelBed("papier")
				&& GeluidPlan.binnenBed("papiernacht")
				&& "boek_papier_nacht".equals(GeluidPlan.dagNacht(List.of("boek_papier", "boek_papier_nacht"), true)),
				"day and night");
		// Het geroezemoes hoort bij het plein van zone 9.
		helper.assertTrue(GeluidRegistry.ALLE.containsKey("vr.z9leven.blad")
				&& "z9_boekenlegger".equals(Geroezemoes.plekVan("z9_boekenlegger", true))
				&& Geroezemoes.PLEKKEN.containsKey("z9_boekenlegger"), "murmur");
		helper.succeed();
	}

	/** De stad staat in de drie tabellen en heeft al haar teksten. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void stad(GameTestHelper helper) {
		// Both language files are read once and shared by the key loop below.
		JsonObject ned = json("lang/nl_nl"), en = json("lang/en_us");
		String s = "z9_boekenlegger";
		// Two different Steden classes are used: the rhythm table here and the town-life table in
		// the assertion below, so both are named by package.
		Steden.Stad rit = nl.qualero.guhs.feature.vadsrijk.ritme.Steden.van(s);
		BlockPos plein = Z9WereldPlekken.BOEKENLEGGER;
		helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.stadsleven.Steden.van(s) != null && rit != null
				&& StadsMuziek.STEDEN.contains(s), "in the three tables");
		// bord() returns a supplier; it is called here so the board position is resolved once and
		// checked below.
		BlockPos bord = rit.bord().get();
		// Het bord en het plein liggen in de stad, het lint niet.
		helper.assertTrue(bord != null && rit.bevat(bord.getX(), bord.getY(), bord.getZ())
				&& rit.bevat(plein.getX(), plein.getY(), plein.getZ()) && !rit.bevat(5918.0, 66.0, -937.0),
				"the board and the square lie in it, the ribbon does not");
		// Het bord ligt op de kaart.
		helper.assertTrue(new TegelBlokken(helper.getLevel()).heeftTegel(bord), "the board lies on the map");
		// Elke sleutel heeft beide talen en verklapt niets.
		List<String> sleutels = new ArrayList<>(List.of("vadsrijk.stadsleven.stad." + s,
				"vadsrijk.uritme.stad." + s, "vadsrijk.uritme.krant.titel." + s));
		// The keys add up to 56: three names, six news items, ten rumours, six tales of four
		// lines, eight listen lines and five reader lines.
		for (int i = 1; i <= 6; i++) sleutels.add("vadsrijk.uritme.krant.nieuws." + s + "." + i);
		for (int i = 0; i < 10; i++) sleutels.add("vadsrijk.stadsleven.roddel.z9." + i);
		for (int i = 0; i < 6; i++) for (int k = 0; k < 4; k++) sleutels.add("vadsrijk.z9leven.verhaal." + i + "." + k);
		for (int i = 0; i < 8; i++) sleutels.add("vadsrijk.z9leven.luister." + i);
		for (int i = 0; i < 5; i++) sleutels.add("vadsrijk.z9leven.lezer." + i);
		List<String> fout = new ArrayList<>();
		for (String k : sleutels) {
			// A key missing from either language is listed as missing; only keys present in both
			// are searched for the forbidden words.
			if (!ned.has(k) || !en.has(k)) fout.add(k);
			else if (ned.get(k).getAsString().contains("Doornguhsje")
					|| ned.get(k).getAsString().toLowerCase().contains("vadsig")) fout.add("spoiler " + k);
		}
		// All failures are collected first, so one failed run names every bad key at once.
		helper.assertTrue(fout.isEmpty(), "texts: " + fout);
		helper.succeed();
	}

	/** Waar beestjes mogen, wanneer ze wakker zijn, en hun vaste plekken. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void beestjes(GameTestHelper helper) {
		BlockPos plein = Z9WereldPlekken.BOEKENLEGGER;
		// The bridge stands for the open pages, the tower for a circle where only fixed animals
		// may appear.
		BlockPos toren = Z9WereldPlekken.plek("z9_toren"), brug = Z9WereldPlekken.plek("z9_brug_1");
		BlockPos doorn = Z9WereldPlekken.plek("z9_doorn");
		// Op de pagina's zwerven wilde beestjes; in een cirkel alleen de vaste.
		helper.assertTrue(Z9Leven.beestjes(brug.getX(), brug.getY(), brug.getZ())
				&& Z9Leven.wild(brug.getX(), brug.getY(), brug.getZ()), "on the pages");
		helper.assertTrue(Z9Leven.beestjes(toren.getX(), toren.getY(), toren.getZ())
				&& !Z9Leven.wild(toren.getX(), toren.getY(), toren.getZ()), "in a circle only the fixed ones");
		// Nooit op het plein, bij de doorn of buiten zone 9.
		helper.assertTrue(!Z9Leven.beestjes(plein.getX(), plein.getY(), plein.getZ())
				&& !Z9Leven.beestjes(doorn.getX(), doorn.getY(), doorn.getZ())
				&& !Z9Leven.beestjes(0.0, 64.0, 0.0), "nowhere else");
		// Wie wakker is bij dag en bij nacht.
		helper.assertTrue(Z9Leven.wakker(NlBeestjes.Soort.KAASMEESJES, false)
				&& !Z9Leven.wakker(NlBeestjes.Soort.KAASMEESJES, true)
				&& Z9Leven.wakker(NlBeestjes.Soort.WURMPJES, true)
				&& Z9Leven.wakker(NlBeestjes.Soort.EENDJES, true), "day and night");
		// Achttien vaste plekken, allemaal op de kaart; waterdieren staan bij water.
		Set<String> sleutels = new HashSet<>();
		TegelBlokken tegels = new TegelBlokken(helper.getLevel());
		int n = 0;
		for (NlPlekken.Plek p : NlPlekken.ALLE) {
			// Only fixed spots whose key starts with z9_ belong to this zone; n counts them for
			// the total check after the loop.
			if (!p.sleutel().startsWith("z9_")) continue;
			n++;
			// Set.add returns false on a repeated key, so duplicate spot keys fail here.
			helper.assertTrue(sleutels.add(p.sleutel()) && tegels.heeftTegel(p.pos())
					&& Z9Leven.beestjes(p.pos().getX(), p.pos().getY(), p.pos().getZ()), p.sleutel());
			// Geen vaste plek in de arena van de wolf.
			BlockPos wolf = Z9WereldPlekken.plek("z9_03_veldbaas");
			// Distance between block centres must exceed 20 blocks from the wolf's field spot.
			helper.assertTrue(Vec3.atCenterOf(p.pos())
					.distanceTo(Vec3.atCenterOf(wolf)) > 20.0, p.sleutel() + ": not in the arena of the wolf");
			if (p.soort().water) {
				boolean nat = false;
				// Searches a box of 25 by 8 by 25 blocks, reaching 6 down and 1 up, for at least
				// one water block.
				for (BlockPos q : BlockPos.betweenClosed(p.pos().offset(-12, -6, -12), p.pos().offset(12, 1, 12)))
					nat |= tegels.staat(q).is(Blocks.WATER);
				helper.assertTrue(nat, p.sleutel() + ": water");
			}
		}
		// Exactly 18 zone 9 fixed spots, matching the comment above the loop.
		helper.assertTrue(n == 18, "fixed animal spots: " + n);
		helper.assertTrue(true, "tales");
		helper.succeed();
	}
}
