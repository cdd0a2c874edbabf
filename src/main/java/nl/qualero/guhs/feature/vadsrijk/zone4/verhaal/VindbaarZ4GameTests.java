/*
 * Game tests that check every zone 4 find can be found. The first test loads the Dutch and English
 * language files and checks that each find in Z4Haken.VONDSTEN is a zone 4 quest objective with a
 * look, a tip and a name for every spot. The second test walks each find objective of each "z4_"
 * quest, checks that the tracker points at a missing spot, and checks that each click or step
 * removes exactly one spot. The third test shows the big plushes can be taken out of order. Each
 * test first clears the Questlog and Z4Haken state for the mock player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Alles van zone 4 is vindbaar: elke vondst heeft een uiterlijk, een naam per plek,
 * en kan aangeklikt of gevonden worden.
 */
public class VindbaarZ4GameTests {

	/**
	 * Batch name shared by all three tests of this class.
	 */
	private static final String VINDBAAR_Z4_BATCH = "vadsrijk_vindbaar_z4";

	/**
	 * Reads /assets/guhs/lang/<taal>.json from the classpath as UTF-8 and parses it into one
	 * JsonObject. A read or close IOException is rethrown unchecked so that the test fails.
	 */
	private static JsonObject taal(String taal) {
		try (InputStreamReader reader = new InputStreamReader(
				VindbaarZ4GameTests.class.getResourceAsStream("/assets/guhs/lang/" + taal + ".json"),
				StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects every registered quest whose id starts with "z4_", in the iteration order of
	 * Quests.alle().values().
	 */
	private static List<Quest> quests() {
		List<Quest> lijst = new ArrayList<>();
		Quests.alle().values().forEach(q -> {
			if (q.id().startsWith("z4_")) lijst.add(q);
		});
		return lijst;
	}

	/** Elke vondst heeft een uiterlijk, een tip en een naam per plek, in het Nederlands en het Engels. */
	@GuhTest(template = "empty", batch = VINDBAAR_Z4_BATCH)
	public static void allesHeeftEenUiterlijk(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Clears quest and hook state so that earlier tests in the batch cannot change what this
		// one sees.
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);

		JsonObject nl = taal("nl_nl");
		JsonObject en = taal("en_us");

		/* Elke vondst is een questdoel en heeft een uiterlijk. */
		Set<String> doelen = new HashSet<>();
		// Every objective string of every zone 4 quest goes into one set, so a find used by two
		// quests counts once.
		quests().forEach(q -> q.doelen().forEach(d -> doelen.add(d.doel())));
		for (String doel : Z4Haken.VONDSTEN) {
			helper.assertTrue(doelen.contains(doel) && VondstLook.van(doel) != null, doel + ": a quest objective with a look");
		}
		/* Elk uiterlijk van een zone 4-doel heeft een tip en bestaande items. */
		VondstLook.alle().forEach((vondst, look) -> {
			// Looks of finds that are not zone 4 objectives are skipped, so only zone 4 needs tips
			// and valid items.
			if (!doelen.contains(vondst)) return; // alleen doelen van zone 4
			String tip = VondstLook.tipKey(vondst);
			helper.assertTrue(nl.has(tip) && en.has(tip), tip);
			// An empty item string means there is nothing to look up; any other value must be a
			// registered item id.
			helper.assertTrue(look.item().isEmpty()
					|| BuiltInRegistries.ITEM.containsKey(Identifier.parse(look.item())),
					vondst + ": item " + look.item());
			// Per-spot overrides are checked only when they carry an "item" key.
			look.plek().forEach((id, o) -> helper.assertTrue(
					!o.has("item") || BuiltInRegistries.ITEM.containsKey(Identifier.parse(o.get("item").getAsString())),
					vondst + " " + id + ": item"));
		});

		/* Elke plek heeft een naam. */
		Map<String, Map<String, BlockPos>> plekken = Map.of(
				"teller:z4_tijknuffels", Z4VerhaalPlekken.TIJKNUFFEL,
				"teller:z4_wrakknuffels", Z4VerhaalPlekken.WRAKKNUFFEL,
				"teller:z4_vliegerspul", Z4VerhaalPlekken.VLIEGERSPUL,
				"teller:z4_parels", Z4VerhaalPlekken.PARELS,
				"teller:z4_schelpen", Z4VerhaalPlekken.SCHELPEN,
				"teller:z4_bijtjes", Z4VerhaalPlekken.BIJTJES,
				"teller:z4_bloemen", Z4VerhaalPlekken.BLOEMEN,
				"teller:z4_lampionhaken", Z4VerhaalPlekken.LAMPIONHAKEN,
				"teller:z4_mistbrieven", Z4VerhaalPlekken.MISTBRIEVEN);
		// For each counter and each spot id in its map, the key from VondstLook.plekKey must exist
		// in both language files.
		plekken.forEach((vondst, m) -> m.keySet().forEach(id -> naam(helper, nl, en, vondst, id)));
		// Big plush ids carry a "groot_" prefix that is stripped to build the objective name, e.g.
		// "groot_3" gives "poi:z4_grote_knuffel_3".
		Z4VerhaalPlekken.GROTE_KNUFFEL.keySet().forEach(id ->
				naam(helper, nl, en, "poi:z4_grote_knuffel_" + id.substring("groot_".length()), id));
		/* Een naam voor elke vangplek. */
		for (String g : List.of("haven", "kade", "koraal", "wrak", "vuurtoren")) {
			// Fishing spots share the objective "z4_vis:gevangen" and differ only by id, e.g.
			// "z4_vis_haven".
			naam(helper, nl, en, "z4_vis:gevangen", "z4_vis_" + g);
		}

		/* Een visplek, schelpen worden aangeklikt, parels en knuffels niet. */
		helper.assertTrue(Z4Haken.visplek(p).size() == 1
						  && Vondsten.neemtOver("z4_schelpen") && !Vondsten.neemtOver("z4_parels")
						  && !Vondsten.neemtOver("z4_knuffels"),
				"one fishing spot; shells are clicked, pearls are dived up, secrets stay secrets");
		helper.succeed();
	}

	/**
	 * Asserts that the spot name key for this objective and spot id exists in both the Dutch and
	 * the English file; the key itself is the failure message.
	 */
	private static void naam(GameTestHelper helper, JsonObject nl, JsonObject en, String doel, String id) {
		String sleutel = VondstLook.plekKey(doel, id);
		helper.assertTrue(nl.has(sleutel) && en.has(sleutel), sleutel);
	}

	/** Elke vondst van elk doel wordt door de tracker aangewezen en telt na een klik of stap. */
	@GuhTest(template = "empty", batch = VINDBAAR_Z4_BATCH, timeoutTicks = 400)
	public static void elkeVondstKlikbaar(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// The start position is restored after every find, so each nearest-spot search starts from
		// the same place.
		Vec3 was = p.position();
		for (Quest q : quests()) {
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				// Only objectives listed as finds are walked; other objectives are skipped here.
				if (!Z4Haken.VONDSTEN.contains(d.doel())) continue;
				// Each objective starts from a clean log. Z4Verhaal is cleared both before and
				// after accepting the quest.
				Questlog.wisAlles(p);
				Z4Haken.vergeet(p);
				Z4Verhaal.vergeet(p);
				Questlog.neemAan(p, q);
				Z4Verhaal.vergeet(p);
				/* Eerdere doelen van de quest eerst voltooien. */
				for (int j = 0; j < i; j++) {
					Quest.Doel e = q.doelen().get(j);
					// The predicate matches only this objective instance by identity and counts
					// its full n, so all objectives before i are complete.
					Questlog.tel(p, e.type(), x -> x == e, e.n());
				}
				// Before any pick, every spot of the objective must be missing, e.g. n = 5 needs 5
				// spots.
				Map<String, BlockPos> alle = Vondsten.mist(p, d);
				helper.assertTrue(alle.size() == d.n(), q.id() + ": " + alle.size() + " spots for " + d.n());
				for (int n = 0; n < d.n(); n++) {
					/* Alle nog missende plekken van open doelen. */
					Set<BlockPos> open = new HashSet<>();
					for (int j = 0; j < q.doelen().size(); j++) {
						if (!Questlog.doelKlaar(p, q, j)) open.addAll(Vondsten.mist(p, q.doelen().get(j)).values());
					}
					// The missing spot of this objective with the smallest squared distance to the
					// player is the one that is taken.
					BlockPos dichtstbij = Vondsten.mist(p, d).values().stream()
							.min(java.util.Comparator.comparingDouble(x -> x.distToCenterSqr(p.position()))).orElse(null);
					/* De tracker wijst een missende plek aan. */
					BlockPos volgend = QuestStap.van(p, q).doel();
					helper.assertTrue(volgend != null && open.contains(volgend),
							q.id() + " " + d.doel() + ": the tracker points at a missing spot: " + volgend);
					// Puts the player one block east of the spot, at that block's centre, within
					// reach but not inside it.
					p.setPos(dichtstbij.getX() + 1.5, dichtstbij.getY(), dichtstbij.getZ() + 0.5);
					// Finds with vanzelf are collected by stepping alone; the others need a
					// successful grijp before the step.
					if (VondstLook.van(d.doel()).vanzelf()) Z4Haken.stap(p, helper.getLevel(), 100000L);
					else {
						helper.assertTrue(Z4Haken.grijp(p), q.id() + " " + d.doel() + ": clicked at " + dichtstbij);
						Z4Haken.stap(p, helper.getLevel(), 100000L);
					}
					// After pick n, counted from zero, d.n() - 1 - n spots remain, e.g. with n = 5
					// the first pick leaves 4.
					helper.assertTrue(Vondsten.mist(p, d).size() == d.n() - 1 - n,
							q.id() + " " + d.doel() + ": one spot less after " + dichtstbij);
					p.setPos(was.x, was.y, was.z);
				}
				// Once all spots are taken, objective i itself must report complete.
				helper.assertTrue(Questlog.doelKlaar(p, q, i), q.id() + " " + d.doel() + " done");
			}
		}
		Z4Verhaal.vergeet(p);
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/** De grote knuffels mogen in elke volgorde: de tracker wijst de dichtstbijzijnde aan en noemt de andere. */
	@GuhTest(template = "empty", batch = VINDBAAR_Z4_BATCH)
	public static void grooteKnuffelsInElkeVolgorde(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);
		Quest q = Quests.van("z4_hq03_waarvandaan");
		Questlog.neemAan(p, q);
		// Story state is cleared after accepting, so the tracker is driven only by the player's
		// position.
		Z4Verhaal.vergeet(p);
		Vec3 was = p.position();
		BlockPos drie = Z4VerhaalPlekken.GROTE_KNUFFEL.get("groot_3");
		// The player stands beside the third big plush, so that one should be the nearest of the
		// four.
		p.setPos(drie.getX() + 1.5, drie.getY(), drie.getZ() + 0.5);
		// The tracker must target that plush and also fill extra, which carries the other plushes.
		helper.assertTrue(drie.equals(QuestStap.van(p, q).doel()) && QuestStap.van(p, q).extra() != null,
				"the nearest of the four, the others named");
		// Grabbing completes objective index 2 while index 0 stays open, which proves they can be
		// taken in any order.
		helper.assertTrue(Z4Haken.grijp(p) && Questlog.doelKlaar(p, q, 2) && !Questlog.doelKlaar(p, q, 0),
				"the third one first");
		// With the third plush done, the tracker must move on to a different target.
		helper.assertTrue(!drie.equals(QuestStap.van(p, q).doel()), "then another one");
		// The position and all state are restored so later tests in the batch start clean.
		p.setPos(was.x, was.y, was.z);
		Z4Verhaal.vergeet(p);
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}
}
