/*
 * Runs the zone-4 story as GameTests on a mock player. One test checks that every zone-4 quest,
 * NPC and text is registered. One plays the whole main line through the helpers doe, meld, op and
 * guh. One walks the player along the beach knuffels, and one plays the minigames and checks the
 * travel map. Each test wipes the quest log and the Z4Haken state of its player before and after,
 * so no progress carries over between tests.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor het zone-4-verhaal: elke quest heeft wie, waar en wat, de hoofdlijn loopt via de API,
 * de Knuffeltij is vanaf het strand te pakken en de spelletjes en de reiskaart werken.
 */
public class Z4VerhaalGameTests {

	/**
	 * Shared by all four tests, so they run in the same batch.
	 */
	private static final String BATCH = "vadsrijk_z4_verhaal";

	/**
	 * Keeps the iteration order of Quests.alle(). hoofdlijnViaApi asserts that each main quest
	 * lists the one before it in na(), so a different order makes that test fail.
	 */
	private static List<Quest> z4() {
		List<Quest> l = new ArrayList<>();
		for (Quest q : Quests.alle().values()) if (q.id().startsWith("z4_")) l.add(q);
		return l;
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void elkeStapWieEnWaar(GameTestHelper helper) {
		Language t = Language.getInstance();
		List<Quest> z4 = z4();
		// Main quests must number exactly 9; side quests only need at least 15.
		long hoofd = z4.stream().filter(Quest::hoofd).count();
		long zij = z4.stream().filter(q -> q.soort() == Quest.Soort.ZIJ).count();
		helper.assertTrue(hoofd == 9 && zij >= 15,
				"zone 4: 9 main (1.10.4: + 2 craft steps) and ~15 side quests: " + hoofd + "/" + zij);
		// One known id per earlier zone is enough to show that their quests still load.
		helper.assertTrue(Quests.van("z3_hq15_hoogvads") != null && Quests.van("hq01_welkom") != null,
				"zones 1-3 still load");

		// Each zone-4 NPC needs a spot, a name key, a where text and a line with suffix ".3", and
		// its spot's x/z must fall inside zone 4.
		for (String id : Z4VerhaalPlekken.NPC.keySet()) {
			NpcDef d = Npcs.van(id);
			helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
			helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
					&& t.has("vadsrijk.npc.praat." + id + ".3"), "NPC " + id + ": name + where text + lines");
			helper.assertTrue(Z4VerhaalPlekken.zone4(d.plek().getX(), d.plek().getZ()),
					"NPC " + id + " stands in zone 4");
		}

		for (Quest q : z4) {
			// Checks both the NPC who gives the quest and the one who takes it in.
			for (String wie : List.of(q.gever(), q.inleveren())) {
				helper.assertTrue(Npcs.van(wie) != null && t.has("vadsrijk.npc.plek.npc." + wie),
						q.id() + ": who (" + wie + ") and where");
			}
			helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey())
					&& t.has(q.sleutel() + ".bezig"), q.id() + ": texts");
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
				// A step's spot must be non-empty and must also resolve to a position in this
				// level, not just have a text.
				helper.assertTrue(!d.plek().isEmpty()
						&& QuestPlek.pos(helper.getLevel(), d.plek()) != null,
						q.id() + " step " + i + ": a target (" + d.plek() + ")");
				helper.assertTrue(t.has(QuestPlek.tekstKey(d.plek())),
						q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
				if (d.type() == Quest.Doel.Type.VERZAMEL) {
					helper.assertTrue(Questlog.item(d.doel()) != Items.AIR,
							q.id() + ": item " + d.doel());
				}
			}
		}

		// Only these five sample ids are checked for a name key, not all twelve knuffels.
		for (String id : List.of("strand_1", "strand_6", "groot_1", "groot_4", "wrak_2")) {
			helper.assertTrue(t.has("vadsrijk.z4verhaal.tijknuffel." + id + ".naam"),
					"knuffel " + id + " has a name + story");
		}
		// The three knuffel maps together must hold exactly 12 entries; moving an entry between
		// them keeps the total.
		helper.assertTrue(Z4VerhaalPlekken.TIJKNUFFEL.size() + Z4VerhaalPlekken.GROTE_KNUFFEL.size()
				+ Z4VerhaalPlekken.WRAKKNUFFEL.size() == 12, "the Knuffeltij is a fixed 12");
		helper.assertTrue(Reiskaart.PLEKKEN.contains("lampionkust")
				&& t.has("vadsrijk.npc.reiskaart.plek.lampionkust"), "travel map: lampionkust");
		helper.assertTrue(Voltooiing.zone("zone4") != null, "Verkenningsboek page zone 4");
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 600)
	public static void hoofdlijnViaApi(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);
		// Areas are registered and the player is prepared before the level is set to 56.
		Z4VerhaalRegistry.gebieden();
		Z4VerhaalRegistry.klaarzetten(p);
		Spelers.zetLevel(p, 56);
		Spelers.data(p).gezien.removeIf(s -> s.startsWith("npc:z4_"));

		List<Quest> hoofd = z4().stream().filter(Quest::hoofd).toList();
		// The chain starts at the last zone-3 main quest; vorige then moves to each zone-4 main
		// quest in turn.
		String vorige = "z3_hq15_hoogvads";
		// Numbers every spawned NPC so that guh puts each one in its own grid cell.
		int x = 0;
		for (Quest q : hoofd) {
			helper.assertTrue(q.na().contains(vorige), q.id() + " follows " + vorige);
			vorige = q.id();
			// Status 0 means the quest is not in the log yet; only then must it be available and
			// be accepted.
			if (Questlog.status(p, q.id()) == 0) {
				helper.assertTrue(Questlog.beschikbaar(p, q), q.id() + " is available");
				Questlog.neemAan(p, q);
			}
			Z4Verhaal.vergeet(p);
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				if (Questlog.doelKlaar(p, q, i)) continue;
				// A talk step to the hand-in NPC is skipped here because the hand-in click below
				// covers it.
				if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren())) continue;
				doe(helper, p, q, d, x++);
				helper.assertTrue(Questlog.doelKlaar(p, q, i),
						q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
			}
			// Hand-in: spawn the NPC, click it, require the quest to be done, finish the dialogue,
			// then remove the entity.
			RijkGuh inl = guh(helper, q.inleveren(), x++);
			QuestMotor.klik(p, inl);
			helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
			QuestMotor.afronden(p);
			inl.discard();
		}

		// After the last main quest, the four API reads must show the finished zone, the open
		// airship line, 12 knuffels and the sailboat.
		helper.assertTrue(Z4VerhaalApi.zone4Klaar(p), "the cliffhanger set zone4_klaar");
		helper.assertTrue(Z4VerhaalApi.luchtschipNaarHoogvads(p), "the zone-5 airship line is open");
		helper.assertTrue(Z4VerhaalApi.knuffeltij(p) == 12,
				"all 12 Knuffeltij knuffels cheered up: " + Z4VerhaalApi.knuffeltij(p));
		helper.assertTrue(Z4VerhaalApi.heeftZeilboot(p), "the sailboat was handed out");
		Z4Verhaal.vergeet(p);
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/**
	 * De strandknuffels van de Knuffeltij liggen op de waterlijn en tellen mee wanneer de speler er
	 * vlak naast staat.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
	public static void knuffeltijVanafHetStrand(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);
		Quest q = Quests.van("z4_hq02_knuffeltij");
		// Goals 0 to 2 are counted straight to their n. The predicate matches the goal object by
		// identity, so no other goal counts along.
		Questlog.neemAan(p, q);
		for (int i = 0; i < 3; i++) {
			Quest.Doel d = q.doelen().get(i);
			Questlog.tel(p, d.type(), x -> x == d, d.n());
		}
		helper.assertTrue(Z4Haken.doelKlaar(p, "z4_hq02_knuffeltij", 1)
				&& !Z4Haken.doelKlaar(p, "z4_hq02_knuffeltij", 3),
				"at the knuffel step");
		// The start position is kept so it can be restored after the walk.
		Vec3 was = p.position();
		int n = 0;
		for (Map.Entry<String, BlockPos> e : Z4VerhaalPlekken.TIJKNUFFEL.entrySet()) {
			BlockPos b = e.getValue();
			helper.assertTrue(b.getY() <= 64,
					e.getKey() + " lies on the waterline (y " + b.getY() + "), not hanging above the sea");
			// Puts the player one block east of the knuffel's block centre, on the same height, to
			// show that a click from beside it works.
			p.setPos(b.getX() + 1.5, b.getY(), b.getZ() + 0.5);
			helper.assertTrue(Z4Haken.grijp(p), e.getKey() + " can be clicked from right beside it");
			n++;
			helper.assertTrue(Questlog.map(p, "z4_tijknuffels").getBooleanOr(e.getKey(), false),
					e.getKey() + " counts from right beside it");
		}
		p.setPos(was.x, was.y, was.z);
		// The knuffel goal is index 3, which was still open before the walk.
		helper.assertTrue(Z4Haken.doelKlaar(p, "z4_hq02_knuffeltij", 3), "6/6: the knuffel step is done");
		Z4Verhaal.vergeet(p);
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
	public static void spelletjesEnReiskaart(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);

		// staat 3 before preparation and 0 after it; only these two values are checked.
		helper.assertTrue(Reiskaart.plek(p, "lampionkust").staat() == 3, "lampionkust is a teaser before zone 3");
		Z4VerhaalRegistry.klaarzetten(p);
		helper.assertTrue(Reiskaart.plek(p, "lampionkust").staat() == 0, "lampionkust opens after zone 3 at lv 50");
		helper.assertTrue(QuestMotor.reisDoelen(p, "z3_kapitein").contains("lampionkust"),
				"Kapitein Zoemzeil flies to the coast");

		// volleybal: eerst een fout antwoord, daarna drie goede
		Questlog.neemAan(p, Quests.van("z4_hq01_lampionkust"));
		// Both zone-4 main quests are completed first, then the volleyball side quest is accepted.
		Questlog.voltooi(p, Quests.van("z4_hq01_lampionkust"));
		Questlog.voltooi(p, Quests.van("z4_hq02_knuffeltij"));
		Quest volley = Quests.van("z4_s06_volleybal");
		Questlog.neemAan(p, volley);
		RijkGuh smash = guh(helper, "z4_volleybal", 0);
		QuestMotor.klik(p, smash);
		int kant = Z4Haken.volleyKant(p);
		helper.assertTrue(kant >= 0, "Smash serves");
		// With three sides, (kant + 1) % 3 is always a different side; for example kant 2 gives 0.
		// After that, three answers that match the current side must win.
		Z4Haken.volleyAntwoord(p, smash, (kant + 1) % 3);
		for (int i = 0; i < 3; i++) Z4Haken.volleyAntwoord(p, smash, Z4Haken.volleyKant(p));
		helper.assertTrue(Questlog.allesKlaar(p, volley), "three points win the volleyball game");
		smash.discard();

		// de vliegerwedstrijd bij de paal, via de tick-motor
		Quest wed = Quests.van("z4_s02_wedstrijd");
		Questlog.voltooi(p, Quests.van("z4_s01_vlieger"));
		Questlog.neemAan(p, wed);
		Questlog.geef(p, new ItemStack(Z4VerhaalRegistry.item("vlieger")));
		BlockPos paal = Z4VerhaalPlekken.poi("z4_wedstrijdpaal");
		Vec3 was = p.position();
		p.setPos(paal.getX() + 0.5, paal.getY(), paal.getZ() + 0.5);
		// Calls the tick hook at most 61 times and stops early as soon as every goal is done.
		for (int i = 0; i < 61 && !Questlog.allesKlaar(p, wed); i++) Z4Haken.spelletjes(p, helper.getLevel());
		p.setPos(was.x, was.y, was.z);
		helper.assertTrue(Questlog.allesKlaar(p, wed), "30 s in the wind wins the kite contest");

		// de vis
		Quest vis = Quests.van("z4_s03_vissen");
		Questlog.neemAan(p, vis);
		// Five reports of "gevangen" for z4_vis must finish the fishing quest.
		for (int i = 0; i < 5; i++) NpcApi.meld(p, "z4_vis", "gevangen");
		helper.assertTrue(Questlog.allesKlaar(p, vis), "5 fish for Visser Dobber");

		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/**
	 * Plays one quest step according to its type; any type without a branch fails the test.
	 */
	private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
		switch (d.type()) {
			case PRAAT -> {
				RijkGuh g = guh(helper, d.doel(), x);
				QuestMotor.klik(p, g);
				QuestMotor.afronden(p);
				g.discard();
			}
			// The spot name is the goal target without its first four characters.
			case GEBIED -> op(helper, p, d.doel().substring(4));
			case GEHEIM -> {
				// Only the beach and wreck maps have a path here; any other counter gives null and
				// fails the assert.
				Map<String, BlockPos> m = d.doel().equals("teller:z4_tijknuffels")
						? Z4VerhaalPlekken.TIJKNUFFEL
						: d.doel().equals("teller:z4_wrakknuffels")
								? Z4VerhaalPlekken.WRAKKNUFFEL : null;
				helper.assertTrue(m != null, q.id() + ": no test path for " + d.doel());
				// Drops the seven characters of "teller:", so "teller:z4_tijknuffels" becomes
				// "z4_tijknuffels".
				String soort = d.doel().substring(7);
				m.forEach((id, b) -> Z4Haken.vind(p, helper.getLevel(), soort, id, b));
			}
			// These kill-style steps are counted with a test mob id, for every goal whose target
			// pastMob accepts.
			case OPVROLIJK, ELITE, BAAS -> Questlog.tel(p, d.type(),
					y -> NpcHaken.pastMob(y.doel(), "guhs:vr_z4_proef", ""), d.n());
			case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
			case MELD -> meld(helper, p, q, d, x);
			default -> helper.fail(q.id() + ": no test path for " + d.type());
		}
	}

	/**
	 * Plays a MELD step; known targets need a spot or an NPC, the others go straight to
	 * NpcApi.meld.
	 */
	private static void meld(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
		switch (d.doel()) {
			case "z4:zeilboot" -> {
				RijkGuh g = guh(helper, "z4_zeilverhuur", x);
				QuestMotor.klik(p, g);
				// The sailboat hire is only clicked and discarded; no afronden call follows,
				// unlike the talk steps.
				g.discard();
			}
			case "z4:mistflash" -> {
				op(helper, p, "z4_mysterie_poort");
				helper.assertTrue(Z4Verhaal.speelt(p, "mist"), "the mist flash plays at the grey gate");
				// spoel is called after the mist scene is checked.
				Z4Verhaal.spoel(p);
			}
			case "z4_vliegervanger:verslagen" -> op(helper, p, "z4_wrak_ruim");
			case "z4:feest", "z4:wolkwal" -> {
				// Scenes still running are flushed first; the feast spot is only visited if the
				// step is not done yet.
				Z4Verhaal.spoel(p);
				if (!Questlog.doelKlaar(p, q, q.doelen().indexOf(d))) {
					op(helper, p, "z4_feestplek");
					helper.assertTrue(Z4Verhaal.bezig(p), d.doel() + ": its scene plays");
					Z4Verhaal.spoel(p);
				}
			}
			default -> {
				// Splits at the first colon only, so "z4_vis:gevangen" reports "gevangen" for
				// "z4_vis", n times.
				String[] s = d.doel().split(":", 2);
				for (int i = 0; i < d.n(); i++) NpcApi.meld(p, s[0], s[1]);
			}
		}
	}

	/**
	 * Puts the player on the centre of the POI block, runs one step and one grab, then puts them
	 * back.
	 */
	private static void op(GameTestHelper helper, ServerPlayer p, String poi) {
		BlockPos b = Z4VerhaalPlekken.poi(poi);
		Vec3 was = p.position();
		p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
		// The time grows by 1000 per test tick from 100000; for example tick 5 gives 105000.
		Z4Haken.stap(p, helper.getLevel(), 100000L + helper.getTick() * 1000L);
		Z4Haken.grijp(p);
		p.setPos(was.x, was.y, was.z);
	}

	private static RijkGuh guh(GameTestHelper helper, String id, int x) {
		// Places NPCs on a 3 by 3 grid: x 4 gives (2, 1, 2). From x 9 on, the cells are reused,
		// starting again at (1, 1, 1).
		RijkGuh g = (RijkGuh) helper.spawn((EntityType) NpcRegistry.GUH.get(),
				new BlockPos(1 + x % 3, 1, 1 + (x / 3) % 3));
		// Gives the spawned entity the definition of NPC id before it is returned.
		g.stelIn(Npcs.van(id));
		return g;
	}
}
