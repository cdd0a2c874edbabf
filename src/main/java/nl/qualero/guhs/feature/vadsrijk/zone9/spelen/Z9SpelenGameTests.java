package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Deuren;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Ding;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Effect;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Rit;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak.Schaak;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Proeven voor de spellen van zone 9.
 */
public class Z9SpelenGameTests {

	private static final String BATCH = "z9_spelen";

	/** Luistert naar de meldingen van een speler. */
	private static final class Oor implements NpcApi.MeldHaak, AutoCloseable {
		final ServerPlayer p;
		final List<String> gehoord = new ArrayList<>();

		Oor(ServerPlayer p) {
			this.p = p;
			// Registering in the constructor means every Oor has to be closed, or it keeps
			// listening on NpcApi.MELD after the test ends.
			NpcApi.MELD.add(this);
		}

		@Override
		public void meld(ServerPlayer x, String soort, String waarde) {
			// Identity comparison: only melds for this very player object are kept.
			if (x == p) {
				// Stored joined as soort:waarde, so keer needs that same form; soort z9 with
				// waarde soep is counted as "z9:soep".
				gehoord.add(soort + ":" + waarde);
			}
		}

		long keer(String s) {
			// Counts exact matches only; a prefix of an entry does not count.
			return gehoord.stream().filter(s::equals).count();
		}

		@Override
		public void close() {
			NpcApi.MELD.remove(this);
		}
	}

	/** Een proefspeler, met alle spellen open. */
	private static ServerPlayer speler(GameTestHelper h) {
		ServerPlayer p = GuhMockPlayer.of(h);
		// These flags are static and stay set for every later test until klaar resets them.
		Z9Dag.allesOpen = true;
		Z9Taak.test = true;
		return p;
	}

	/** Ruimt alles op en sluit de proef af. */
	private static void klaar(GameTestHelper h, ServerPlayer p) {
		// Tasks are stopped and open questions dropped while the player still exists, before it is
		// discarded.
		Z9Taak.stopAlles(p, Z9Stop.ZELF);
		Z9Vraag.vergeet(p);
		p.discard();
		Z9Plek.testWeg();
		// allesOpen, verschuif and test are static and would otherwise carry over into the next
		// test.
		Z9Dag.allesOpen = false;
		Z9Dag.verschuif = 0;
		Z9Taak.test = false;
		h.succeed();
	}

	/** Laat de taak van de speler lopen tot hij klaar is, hoogstens max stappen. */
	private static int loop(ServerPlayer p, int max) {
		// Stops after max steps even if the task still runs; callers check the returned count
		// against a smaller bound to catch a task that never ends.
		int n = 0;
		while (n < max && Z9Taak.van(p) != null) {
			Z9Taak.stapVan(p, Z9Taak.van(p));
			n++;
		}
		return n;
	}

	/**
	 * Elke plek ligt in een sprookje, en de roetsj loopt van boven naar beneden.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void plekken(GameTestHelper h) {
		for (String id : Z9Plek.ids()) {
			Vec3 v = Z9Plek.van(id);
			h.assertTrue(v != null, "no spot " + id);
			// The casts truncate toward zero, so a spot at x = -0.5 is looked up as 0, not -1.
			h.assertTrue(Z9WereldPlekken.sprookje((int) v.x, (int) v.z, 4) != null, id + " is in no tale: " + v);
		}
		// De roetsj loopt van de top van de heuvel naar haar voet.
		Vec3 op = Z9Plek.nodig("z9_01_roetsj_op");
		Vec3 af = Z9Plek.nodig("z9_01_roetsj_af");
		List<Vec3> l = Z9Plek.roetsj();
		h.assertTrue(l.get(0).distanceTo(op) < 4, "the slide starts at the top: " + l.get(0) + " / " + op);
		h.assertTrue(l.get(l.size() - 1).distanceTo(af) < 14,
				"the slide ends at the bottom: " + l.get(l.size() - 1) + " / " + af);
		for (int i = 1; i < l.size(); i++) {
			// Each point may rise at most 0.01 above the one before and lie under 3 blocks from
			// it, so the slide never climbs or jumps.
			h.assertTrue(l.get(i).y < l.get(i - 1).y + 0.01 && l.get(i).distanceTo(l.get(i - 1)) < 3,
					"the slide goes down evenly at " + i);
		}
		h.succeed();
	}

	/** Elk blok doet iets en laat je door, en alle meldingen en spellen bestaan. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void blokken(GameTestHelper h) {
		BlockPos at = h.absolutePos(new BlockPos(2, 1, 2));
		for (SpelBlok.Soort s : SpelBlok.Soort.values()) {
			h.assertTrue(SpelBlok.KLIKS.containsKey(s), s + " does nothing");
			SpelBlok b = Z9SpelenRegistry.BLOKKEN.get(s).get();
			h.assertTrue(b.soort() == s, "kind of " + s);
			// Flag 2 sends the change to clients without updating neighbours.
			h.getLevel().setBlock(at, b.defaultBlockState(), 2);
			// An empty collision shape lets you walk through; the non-empty outline shape below is
			// what makes the block clickable.
			h.assertTrue(h.getLevel().getBlockState(at).getCollisionShape(h.getLevel(), at).isEmpty(),
					s + " blocks the way");
			h.assertTrue(!h.getLevel().getBlockState(at).getShape(h.getLevel(), at).isEmpty(),
					s + " can't be clicked");
		}
		// Put the air back so the spot is empty again.
		h.getLevel().setBlock(at, Blocks.AIR.defaultBlockState(), 2);

		// De meldingen, de quest-actie en de spellen.
		for (String m : List.of("roetsj", "soep", "ballen", "klein", "opschuiven", "linksom")) {
			h.assertTrue(Z9Ids.MELDINGEN.contains(m), "no meld " + m);
		}
		for (String m : List.of("glijbaan", "dutje", "niesbaan", "appelschieten", "bal", "soep",
				"bedjes", "vangdebal", "koor", "passpiegel", "schaak", "linksom", "raad")) {
			h.assertTrue(Z9Ids.SPELMELDINGEN.contains(m + ":gespeeld"), "no meld " + m);
		}
		h.assertTrue(QuestMotor.ACTIES.containsKey("z9_spel"), "the quest action");
		for (String s : List.of("glijbaan", "dutje", "niesbaan", "soep", "vangdebal", "schaak",
				"linksom", "raad", "kikkersprong", "vleugels", "klein", "thee")) {
			h.assertTrue(Z9Spelen.starts().containsKey(s), "no game " + s);
		}
		h.succeed();
	}

	/** Elke tekst die gebruikt wordt staat er, zonder lange streepjes. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void teksten(GameTestHelper h) {
		for (String taal : List.of("nl_nl", "en_us")) {
			JsonObject t;
			try (InputStreamReader r = new InputStreamReader(
					Z9SpelenGameTests.class.getResourceAsStream("/assets/guhs/lang/" + taal + ".json"),
					StandardCharsets.UTF_8)) {
				t = JsonParser.parseReader(r).getAsJsonObject();
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			List<String> nodig = new ArrayList<>();
			// reeks(nodig, "kus", 7) asks for kus.0 up to kus.6; the complaints follow
			// KLACHTEN.length and grow with that array.
			reeks(nodig, "droom", 14);
			reeks(nodig, "soep.klacht", Z9Keuken.KLACHTEN.length);
			reeks(nodig, "soep.klaar", 5);
			reeks(nodig, "soep.fout", 4);
			reeks(nodig, "kus", 7);
			reeks(nodig, "broed.uit", 9);
			reeks(nodig, "zwaan", 3);
			reeks(nodig, "spiegel", 14);
			reeks(nodig, "grootspraak", 10);
			reeks(nodig, "smoes", 10);
			reeks(nodig, "naam", 42);
			reeks(nodig, "raad.mis", 4);
			reeks(nodig, "schaak.mis", 4);
			reeks(nodig, "schaak.opgelost", 5);
			reeks(nodig, "thee.roep", 5);
			Z9Keuken.DINGEN.forEach(d -> nodig.add("soep.ding." + d));
			Z9Keuken.QUEST_DINGEN.forEach(d -> nodig.add("soep.ding." + d));
			Z9Keuken.QUEST.forEach(d -> nodig.add("soep.quest." + d));
			Z9Kast.PAKKEN.forEach(k -> {
				nodig.add("pak." + k.naam());
				nodig.add("pak.zin." + k.naam());
			});
			for (String k : nodig) {
				h.assertTrue(t.has("vadsrijk.z9spelen." + k), taal + ": " + k);
			}
			for (SpelBlok.Soort s : SpelBlok.Soort.values()) {
				h.assertTrue(t.has("block.guhs." + s.id()), taal + ": " + s.id());
			}
			t.entrySet().forEach(e -> {
				if (e.getKey().startsWith("vadsrijk.z9spelen.")) {
					String v = e.getValue().getAsString();
					// U+2014 is the em dash and U+2013 the en dash; neither may appear in any
					// value under this prefix.
					h.assertTrue(v.indexOf('\u2014') < 0 && v.indexOf('\u2013') < 0,
							taal + ": dash in " + e.getKey());
				}
			});
		}
		h.succeed();
	}

	/**
	 * Adds kop.0 up to kop.(n-1); an n of zero or less adds nothing.
	 */
	private static void reeks(List<String> l, String kop, int n) {
		for (int i = 0; i < n; i++) {
			l.add(kop + "." + i);
		}
	}

	/** Elke dag een andere droom, puzzel, klachten en namen. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void dagen(GameTestHelper h) {
		Set<Integer> dromen = new HashSet<>();
		Set<Integer> puzzels = new HashSet<>();
		// The per-day rules are checked over 120 days; dreams must all differ over the first 14
		// and puzzles over the first 60.
		for (int d = 0; d < 120; d++) {
			// verschuif shifts what Z9Dag takes as today.
			Z9Dag.verschuif = d;
			if (d < 14) {
				dromen.add(Z9Heg.droom());
			}
			if (d < 60) {
				puzzels.add(Schaak.vandaag());
			}
			// Drie klachten in de soep, en nooit twee keer dezelfde.
			Set<Integer> k = new HashSet<>();
			for (int i = 0; i < 3; i++) {
				k.add(Z9Keuken.klacht(i));
			}
			// A set of size 3 means three different complaints.
			h.assertTrue(k.size() == 3, "the same complaint twice on day " + d);
			// En drie namen voor de dag, elk anders.
			int[] n = Z9Praatjes.namen();
			h.assertTrue(n[0] != n[1] && n[1] != n[2] && n[0] != n[2], "the same name twice on day " + d);
		}
		// Reset before the counting checks, since this test does not end through klaar.
		Z9Dag.verschuif = 0;
		h.assertTrue(dromen.size() == 14, "fourteen dreams in fourteen days: " + dromen.size());
		h.assertTrue(puzzels.size() == 60, "sixty puzzles in sixty days: " + puzzels.size());
		// De vaste klachten wijzen naar dingen die er zijn.
		for (int i = 0; i < Z9Keuken.KLACHTEN.length; i++) {
			// The KLACHTEN values are indexes into DINGEN.
			h.assertTrue(Z9Keuken.KLACHTEN[i] >= 0 && Z9Keuken.KLACHTEN[i] < Z9Keuken.DINGEN.size(),
					"complaint " + i);
		}
		h.succeed();
	}

	/**
	 * Een rit: je aanvallen zijn weg, je landt zacht, en een spel kan niet
	 * tegelijk met een ander.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void rit(GameTestHelper h) {
		ServerPlayer p = speler(h);
		Vec3 a = h.absoluteVec(new Vec3(1.5, 2, 1.5));
		Vec3 b = h.absoluteVec(new Vec3(4.5, 2, 3.5));
		try (Oor oor = new Oor(p)) {
			// A one-element array so the lambda can change the count.
			int[] tel = {0};
			h.assertTrue(Z9Taak.start(p, new Z9Rit("glijbaan", List.of(a, b), 0.5, 0, b, 90F, null)
					.aangekomen(x -> {
						tel[0]++;
						Z9Dag.gespeeld(x, "glijbaan");
					})), "starts");
			h.assertTrue(p.getVehicle() instanceof Z9Ding, "you sit on it");
			h.assertTrue(Z8SpelKern.bezig(p), "attacks are quiet");
			// A second start is refused while the first ride still runs.
			h.assertTrue(!Z9Taak.start(p, new Z9Rit("kabel", List.of(a, b), 0.5, 0, b, 0F, null)),
					"one game at a time");

			// En hij komt aan, op de goede plek.
			Z9Ding stoel = (Z9Ding) p.getVehicle();
			// 400 is only a guard; the ride has to finish in under 200 steps.
			int n = loop(p, 400);
			h.assertTrue(n < 200 && tel[0] == 1, "arrives once, in " + n + " ticks");
			h.assertTrue(p.getVehicle() == null && stoel.isRemoved(), "off the seat");
			h.assertTrue(p.position().distanceTo(b) < 0.6, "stands at the end: " + p.position());
			h.assertTrue(!Z8SpelKern.bezig(p) && !Z9Taak.bezig(p), "free again");
			h.assertTrue(oor.keer("z9spel:glijbaan:gespeeld") == 1, "one meld");

			// Elke manier van stoppen ruimt het ding op en laat je zacht landen.
			for (Z9Stop r : Z9Stop.values()) {
				Z9Taak.start(p, new Z9Rit("glijbaan", List.of(a, b), 0.1, 0, b, 90F, null)
						.aangekomen(x -> tel[0] += r == Z9Stop.KLAAR ? 1 : 100));
				Z9Ding s = (Z9Ding) p.getVehicle();
				// One step, so the ride is under way when it is stopped.
				Z9Taak.stapVan(p, Z9Taak.van(p));
				Z9Taak.stopAlles(p, r);
				h.assertTrue(s.isRemoved() && p.getVehicle() == null && !Z9Taak.bezig(p) && !Z8SpelKern.bezig(p),
						"cleaned up after " + r);
				h.assertTrue(Z9Taak.valtZacht(p), "a soft landing after " + r);
			}
			h.assertTrue(tel[0] == 2, "only arriving counts: " + tel[0]);

			// Van het ding gestapt is ook: over.
			Z9Taak.start(p, new Z9Rit("glijbaan", List.of(a, b), 0.05, 0, b, 90F, a));
			// Getting off the seat and then one step has to end the task.
			p.stopRiding();
			Z9Taak.stapVan(p, Z9Taak.van(p));
			h.assertTrue(!Z9Taak.bezig(p) && !Z8SpelKern.bezig(p), "off early = over");
		}
		klaar(h, p);
	}

	/** De niesbaan: de afstand, de boog en een vlucht in het hooi. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void niesbaan(GameTestHelper h) {
		// Hoe later, hoe korter, en nooit buiten 6 tot 32.
		int vorig = Integer.MAX_VALUE;
		for (int d = 0; d < 40; d++) {
			int x = Z9Ritten.niesAfstand(d);
			// Non-increasing in d, between 6 and 32, and the same for -d.
			h.assertTrue(x <= vorig && x >= 6 && x <= 32 && x == Z9Ritten.niesAfstand(-d),
					"distance at " + d + ": " + x);
			vorig = x;
		}
		// Because the distance never grows, delays 0 to 3 all give 32.
		h.assertTrue(Z9Ritten.niesAfstand(3) == 32, "a human reaction is good enough");

		// De boog begint en eindigt op zijn punten en gaat halverwege hoog.
		Vec3 a = new Vec3(0, 10, 0);
		Vec3 b = new Vec3(-30, 16, -2);
		List<Vec3> l = Z9Rit.boog(a, b, 8);
		// The ends lie at y 10 and 16; a middle point above 20 means the arc rises over both.
		h.assertTrue(l.get(0).distanceTo(a) < 1e-6 && l.get(l.size() - 1).distanceTo(b) < 1e-6
				&& l.get(l.size() / 2).y > 20, "the arc");

		// En een vlucht van het kruis naar het hooi.
		ServerPlayer p = speler(h);
		Vec3 hier = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_03_kruis", hier);
		Z9Plek.test("z9_03_hooi_top", hier.add(-30, 5, 0));
		p.snapTo(hier);
		// Z9SpelData belongs to the server, so scores are wiped before and after to keep other
		// records out of the check.
		Z9SpelData.get(h.getLevel().getServer()).wis();
		try (Oor oor = new Oor(p)) {
			h.assertTrue(Z9Ritten.nies(p), "starts on the cross");
			Z9Ritten.Nies n = (Z9Ritten.Nies) Z9Taak.van(p);
			// Eerst het niezen uitzitten, dan springen.
			for (int i = 0; i < n.hatsjoe(); i++) {
				Z9Taak.stapVan(p, n);
			}
			n.spring();
			// Up to 3 steps for the Nies task to hand over to a Z9Rit.
			for (int i = 0; i < 3 && Z9Taak.van(p) == n; i++) {
				Z9Taak.stapVan(p, n);
			}
			h.assertTrue(Z9Taak.van(p) instanceof Z9Rit, "you fly");
			loop(p, 400);
			h.assertTrue(p.position().distanceTo(hier.add(-30, 5, 0)) < 1, "into the hay: " + p.position());
			h.assertTrue(oor.keer("z9spel:niesbaan:gespeeld") == 1, "played once");
			// 32 is the longest distance, as checked with niesAfstand(3) above.
			h.assertTrue(Z9SpelData.get(h.getLevel().getServer())
					.score("niesbaan", Z9Dag.dag()) == 32, "the record of the day");
		}
		Z9SpelData.get(h.getLevel().getServer()).wis();
		klaar(h, p);
	}

	/**
	 * De doornheg: kietelen brengt je door de muren, naar binnen pas als het mag,
	 * naar buiten altijd.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void heg(GameTestHelper h) {
		h.assertTrue(Z9Deuren.alle().stream().filter(d -> d.id().startsWith("z9_doornheg_")).count() == 3,
				"three doors in the register");
		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 1, 2.5));
		for (int k = 1; k <= 3; k++) {
			// Each wall lies 10 further along -z and its inner spot 5 beyond the outer one: k = 2
			// gives outer z -10 and inner z -15 from o.
			Z9Plek.test(Z9Heg.buiten(k), o.add(0, 0, -(k - 1) * 10));
			Z9Plek.test(Z9Heg.binnen(k), o.add(0, 0, -(k - 1) * 10 - 5));
		}
		Z9Plek.test("z9_02_uitgang", o.add(0, 0, -40));

		// Elke muur laat je naar binnen.
		for (int k = 1; k <= 3; k++) {
			p.snapTo(Z9Plek.nodig(Z9Heg.buiten(k)));
			h.assertTrue(Z9Heg.kietel(p, p.position()), "tickle " + k);
			h.assertTrue(p.position().distanceTo(Z9Plek.nodig(Z9Heg.binnen(k))) < 0.5,
					"through wall " + k + ": " + p.position());
		}
		// Zonder toestemming niet naar binnen, wel weer naar buiten.
		Z9Dag.allesOpen = false;
		p.snapTo(Z9Plek.nodig(Z9Heg.buiten(1)));
		h.assertTrue(!Z9Heg.kietel(p, p.position()) && p.position().distanceTo(Z9Plek.nodig(Z9Heg.buiten(1))) < 0.5,
				"not in before Geeuw asks");
		// Back out from the innermost wall to the outermost.
		for (int k = 3; k >= 1; k--) {
			p.snapTo(Z9Plek.nodig(Z9Heg.binnen(k)));
			h.assertTrue(Z9Heg.kietel(p, p.position()), "back " + k);
			h.assertTrue(p.position().distanceTo(Z9Plek.nodig(Z9Heg.buiten(k))) < 0.5,
					"out through wall " + k + ": " + p.position());
		}
		// Van de binnenplaats meteen naar buiten.
		p.snapTo(Z9Plek.nodig("z9_02_uitgang"));
		// The courtyard exit leads to the outer spot of the first wall.
		h.assertTrue(Z9Heg.kietel(p, p.position()) && p.position().distanceTo(Z9Plek.nodig(Z9Heg.buiten(1))) < 0.5,
				"from the courtyard straight out");
		klaar(h, p);
	}

	/**
	 * De soep: drie klachten goed verhelpen kookt de soep, en steeds fout
	 * antwoorden houdt ook op.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void soep(GameTestHelper h) {
		ServerPlayer p = speler(h);
		try (Oor oor = new Oor(p)) {
			h.assertTrue(Z9Keuken.soep(p) && Z9Vraag.open(p), "asks");
			// Bij elke klacht het goede antwoord.
			for (int i = 0; i < 3; i++) {
				// The right answer to complaint i is the entry of KLACHTEN at klacht(i).
				Z9Vraag.antwoord(p, Z9Keuken.KLACHTEN[Z9Keuken.klacht(i)]);
			}
			h.assertTrue(oor.keer("z9:soep") == 1 && oor.keer("z9spel:soep:gespeeld") == 1, "cooked: " + oor.gehoord);

			// Steeds een verkeerd antwoord: ook dan houdt het op.
			Z9Keuken.soep(p);
			int n = 0;
			// 30 is only a guard against a question that never closes.
			while (Z9Vraag.open(p) && n++ < 30) {
				// Het kleinste antwoord dat niet bij de klachten hoort.
				int goed = 0;
				for (int i = 0; i < 3; i++) {
					// A bitmask of the three right answers; this assumes answers below 32.
					goed |= 1 << Z9Keuken.KLACHTEN[Z9Keuken.klacht(i)];
				}
				int fout = 0;
				// Lowest clear bit: right answers 0, 2 and 3 give mask 1101 in binary and fout =
				// 1.
				while ((goed >> fout & 1) != 0) {
					fout++;
				}
				Z9Vraag.antwoord(p, fout);
			}
			// Nine wrong answers end the soup; with the first round the soup meld counts 2.
			h.assertTrue(n == 9 && oor.keer("z9:soep") == 2, "always wrong also ends: " + n);
			Z9Vraag.antwoord(p, -1);
		}
		klaar(h, p);
	}

	/**
	 * Raad-de-naam: de goede naam telt niet, een verkeerde komt op de muur, en
	 * dan pas de volgende dag weer.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void raad(GameTestHelper h) {
		ServerPlayer p = speler(h);
		try (Oor oor = new Oor(p)) {
			// floorMod keeps the answer in 0 to 3, also for a negative day.
			int goed = Math.floorMod(Z9Dag.dag(), 4);
			Z9Praatjes.raad(p);
			Z9Vraag.antwoord(p, goed);
			// The right name gives no meld and does not mark the day as done.
			h.assertTrue(oor.gehoord.isEmpty() && !Z9Dag.vandaagGedaan(p, "raad"), "the right name: again");
			Z9Praatjes.raad(p);
			// (goed + 1) % 4 is always one of the other three names.
			Z9Vraag.antwoord(p, (goed + 1) % 4);
			h.assertTrue(oor.keer("z9spel:raad:gespeeld") == 1 && Z9Praatjes.muurNamen(p).size() == 1,
					"a wrong one");
			Z9Praatjes.raad(p);
			// After a wrong guess no new question opens on the same day.
			h.assertTrue(!Z9Vraag.open(p), "tomorrow again");
			// Moving to the next day allows it again.
			Z9Dag.verschuif++;
			Z9Praatjes.raad(p);
			h.assertTrue(Z9Vraag.open(p), "a new day");
			Z9Praatjes.muur(p);
		}
		klaar(h, p);
	}

	/**
	 * De geefmand: je legt iets in en krijgt wat een ander bracht, maar nooit je
	 * eigen appel terug.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void geefmand(GameTestHelper h) {
		ServerPlayer p = speler(h);
		Z9SpelData d = Z9SpelData.get(h.getLevel().getServer());
		d.wis();
		h.assertTrue(!Z9Keuken.mand(p, new ItemStack(Items.DIAMOND)), "no diamonds");
		ItemStack vreemd = new ItemStack(Items.APPLE);
		// The custom name gives the apple extra data, which the basket refuses.
		vreemd.set(DataComponents.CUSTOM_NAME, Component.literal("x"));
		h.assertTrue(!Z9Keuken.mand(p, vreemd), "nothing with data");

		// Een appel erin, het brood van een ander eruit.
		d.leg("iemand", "minecraft:bread");
		ItemStack st = new ItemStack(Items.APPLE, 3);
		// One apple goes from the stack: 3 becomes 2.
		h.assertTrue(Z9Keuken.mand(p, st) && st.getCount() == 2, "an apple goes in");
		h.assertTrue(p.getInventory().countItem(Items.BREAD) == 1, "bread comes out");
		// Entries end with the item id.
		h.assertTrue(d.mand().size() == 1 && d.mand().get(0).endsWith("minecraft:apple"),
				"the apple lies there: " + d.mand());

		// Maar één stuk per dag, en nooit een eigen appel terug.
		h.assertTrue(!Z9Keuken.mand(p, st) && st.getCount() == 2, "once a day");
		Z9Dag.verschuif++;
		// The next day a cookie comes out and your own apple never does.
		h.assertTrue(Z9Keuken.mand(p, st) && p.getInventory().countItem(Items.COOKIE) == 1
				&& p.getInventory().countItem(Items.APPLE) == 0, "never your own apple back");

		// De mand loopt nooit over.
		for (int i = 0; i < 100; i++) {
			d.leg("iemand", "minecraft:bread");
		}
		h.assertTrue(d.mand().size() == 40, "it is never overfull");
		d.wis();
		klaar(h, p);
	}

	/**
	 * Klein, kikker, vleugels en pak: elk gaat er bij elke manier van stoppen
	 * weer af.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void effecten(GameTestHelper h) {
		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_11_landing", o);
		Z9Plek.test("z9_11_kamer", o.add(10, 0, 0));
		p.snapTo(o);

		// Na elke manier van stoppen ben je weer gewoon.
		double spring = p.getAttributeValue(Attributes.JUMP_STRENGTH);
		double maat = p.getAttributeValue(Attributes.SCALE);
		for (Z9Stop r : Z9Stop.values()) {
			h.assertTrue(Z9Alice.drink(p), "drinks (" + r + ")");
			// Drinking sets the scale to 0.4 times the normal size.
			h.assertTrue(Math.abs(p.getAttributeValue(Attributes.SCALE) - maat * 0.4) < 1e-6, "small");
			Z9Kikker.sprong(p);
			h.assertTrue(p.getAttributeValue(Attributes.JUMP_STRENGTH) > spring + 0.2, "jumps");
			Z9Lelijk.vleugels(p);
			h.assertTrue(Z9Effect.heeft(p, "zwaan"), "wings");
			// Costume 6 replaces the wings rather than adding to them.
			h.assertTrue(Z9Kast.draag(p, 6) && Z9Effect.heeft(p, "pak") && !Z9Effect.heeft(p, "zwaan"),
					"a costume instead of the wings");
			// After every stop reason all four effects are gone and both attributes are back
			// within 1e-6.
			Z9Taak.stopAlles(p, r);
			h.assertTrue(Math.abs(p.getAttributeValue(Attributes.SCALE) - maat) < 1e-6
					&& Math.abs(p.getAttributeValue(Attributes.JUMP_STRENGTH) - spring) < 1e-6,
					"normal after " + r);
			for (String e : List.of("klein", "kikker", "zwaan", "pak")) {
				h.assertTrue(!Z9Effect.heeft(p, e), e + " is off after " + r);
			}
		}

		// Uit de plek gelopen: de effecten gaan eraf.
		Z9Alice.drink(p);
		Z9Kikker.sprong(p);
		// 60 blocks up is outside the place; tickVan is what notices it.
		p.snapTo(o.add(0, 60, 0));
		Z9Effect.tickVan(p);
		h.assertTrue(!Z9Effect.heeft(p, "klein") && !Z9Effect.heeft(p, "kikker"), "walked out of the place");
		p.snapTo(o);

		// Nog eens drinken maakt je weer groot, maar alleen als er plek is.
		Z9Alice.drink(p);
		// Drinking again while small makes you normal.
		h.assertTrue(Z9Alice.drink(p) && !Z9Effect.heeft(p, "klein"), "normal by drinking again");
		Z9Alice.drink(p);
		BlockPos boven = BlockPos.containing(o).above();
		// Stone right above the block at o leaves no room to grow.
		h.getLevel().setBlock(boven, Blocks.STONE.defaultBlockState(), 2);
		h.assertTrue(!Z9Alice.drink(p) && Z9Effect.heeft(p, "klein"), "no room: stays small");
		h.getLevel().setBlock(boven, Blocks.AIR.defaultBlockState(), 2);
		h.assertTrue(Z9Alice.drink(p), "room again");

		// Elk pak bestaat uit wat er echt is.
		Z9Kast.PAKKEN.forEach(k -> k.dingen().forEach(l -> h.assertTrue(l.equals(List.of("leen:"
				+ l.get(0).replace("leen:", ""))) || l.stream().anyMatch(id -> Cosmetica.van(id) != null),
				k.naam() + ": nothing of " + l + " exists")));
		klaar(h, p);
	}

	/**
	 * Alice: alleen klein kun je duwen, de melding valt één keer, en in de schacht
	 * val je langzaam.
	 */
	@GuhTest(template = "empty", timeoutTicks = 400, batch = BATCH)
	public static void alice(GameTestHelper h) {
		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_11_landing", o);
		Z9Plek.test("z9_11_kamer", o.add(4, 0, 0));
		Z9Plek.test("z9_11_sleutel", o.add(0, 8, 0));
		p.snapTo(o);
		h.assertTrue(!Z9Alice.duw(p), "too big");
		Z9Alice.drink(p);

		// Closed by hand before the check, not with try; gehoord can still be read after close.
		Oor oor = new Oor(p);
		// Vijf keer duwen, telkens na het wissen van de wachttijd.
		for (int i = 0; i < 5; i++) {
			// Removing duw_tot clears the wait so each of the five pushes can work.
			Z9Dag.data(p).remove("duw_tot"); // de wachttijd wissen
			// Meteen nog eens duwen telt niet.
			h.assertTrue(Z9Alice.duw(p), "push " + i);
			h.assertTrue(!Z9Alice.duw(p), "not twice in one tick");
		}
		oor.close();
		// De melding komt maar één keer.
		h.assertTrue(oor.keer("z9:klein") == 1, "one meld: " + oor.gehoord);

		// In de schacht val je langzaam en land je zacht, ernaast niet.
		p.snapTo(o.add(0, 20, 0));
		// A fall of 30 while in the air gives schacht something to soften.
		p.fallDistance = 30;
		p.setOnGround(false);
		// The shaft has to reset fallDistance to 0 as well as give slow falling.
		h.assertTrue(Z9Alice.schacht(p) && p.hasEffect(MobEffects.SLOW_FALLING) && p.fallDistance == 0
				&& Z9Taak.valtZacht(p), "falls slowly");
		// 12 blocks to the side is outside the shaft.
		p.snapTo(o.add(12, 20, 0));
		h.assertTrue(!Z9Alice.schacht(p), "not beside the shaft");
		klaar(h, p);
	}

	/**
	 * De theetafel: opschuiven naar de volgende stoel, vijf keer goed is klaar,
	 * en niet opschuiven loopt slecht af.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void thee(GameTestHelper h) {
		// De volgende stoel is een andere, met een nummer even ver weg, en dichtbij.
		for (int k = 1; k <= 18; k++) {
			// These checks read the world's chair spots; the test spots are set only after them.
			int n = Z9Alice.Thee.volgende(k);
			// n - k is even: the next chair always has the same parity.
			h.assertTrue(n >= 1 && n <= 18 && n != k && (n - k) % 2 == 0, "chair after " + k + ": " + n);
			h.assertTrue(Z9Plek.nodig("z9_11_stoel_" + k).distanceTo(Z9Plek.nodig("z9_11_stoel_" + n)) < 3,
					"near");
		}

		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_theetafel", o);
		for (int k = 1; k <= 18; k++) {
			// Chair k at x = 0.7k - 6, and z = 4 for odd k, 0 for even k: chair 3 is at (-3.9, 4),
			// so chairs of one parity share a row.
			Z9Plek.test("z9_11_stoel_" + k, o.add(k * 0.7 - 6, 0, (k % 2) * 4));
		}

		p.snapTo(Z9Plek.nodig("z9_11_stoel_3"));
		try (Oor oor = new Oor(p)) {
			h.assertTrue(Z9Alice.thee(p), "starts");
			Z9Alice.Thee t = (Z9Alice.Thee) Z9Taak.van(p);
			// At the start you get the chair nearest to you.
			h.assertTrue(t.stoel == 3, "the nearest chair: " + t.stoel);
			int n = 0;
			while (Z9Taak.van(p) == t && n++ < 2000) {
				// Bij de vraag naar de volgende stoel, anders blijven zitten.
				int doel = t.wat == 0 ? Z9Alice.Thee.volgende(t.stoel) : t.stoel;
				p.snapTo(Z9Plek.nodig("z9_11_stoel_" + doel));
				Z9Taak.stapVan(p, t);
			}
			h.assertTrue(t.goed == 5 && oor.keer("z9:opschuiven") == 1, "all good: " + t.goed + " in " + n);

			// Nu steeds op de verkeerde plek: de thee gaat over je heen.
			Z9Alice.thee(p);
			t = (Z9Alice.Thee) Z9Taak.van(p);
			n = 0;
			while (Z9Taak.van(p) == t && n++ < 3000) {
				// While wat is below 0 sit at your own chair; otherwise stand 5 blocks off in -z,
				// away from every chair.
				if (t.wat < 0) {
					p.snapTo(Z9Plek.nodig("z9_11_stoel_" + t.stoel));
				} else {
					p.snapTo(o.add(0, 0, -5));
				}
				Z9Taak.stapVan(p, t);
			}
			// No round good, no second meld, and the task is over.
			h.assertTrue(t.goed == 0 && oor.keer("z9:opschuiven") == 1 && !Z9Taak.bezig(p), "tea over you");
		}
		klaar(h, p);
	}

	/**
	 * Het linksom-spel loopt de ronde tegen de klok in; met de klok mee telt niet.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void linksom(GameTestHelper h) {
		// De ronde begint in het zuiden en gaat tegen de klok in.
		Vec3 zuid = Z9Linksom.punt(0);
		Vec3 oost = Z9Linksom.punt(2);
		Vec3 noord = Z9Linksom.punt(4);
		h.assertTrue(zuid.distanceTo(Z9Plek.nodig("z9_12_testrondje")) < 0.1, "starts at the south");
		h.assertTrue(oost.x > zuid.x + 6 && noord.z < zuid.z - 14, "then east, then north: counter-clockwise");

		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_12_testrondje", o);
		p.snapTo(o);

		try (Oor oor = new Oor(p)) {
			// Een hele ronde tegen de klok in.
			h.assertTrue(Z9Linksom.start(p), "starts");
			for (int i = 1; i <= 8; i++) {
				// i % 8 turns 8 back into 0, which closes the round.
				p.snapTo(Z9Linksom.punt(i % 8));
				Z9Taak.stapVan(p, Z9Taak.van(p));
			}
			h.assertTrue(!Z9Taak.bezig(p) && oor.keer("z9:linksom") == 1 && oor.keer("z9spel:linksom:gespeeld") == 1,
					"round: " + oor.gehoord);

			// Met de klok mee telt niet.
			p.snapTo(o);
			Z9Linksom.start(p);
			// Visiting 7 down to 2 is clockwise and leaves volgende at 1.
			for (int i = 7; i >= 2; i--) {
				p.snapTo(Z9Linksom.punt(i));
				Z9Taak.stapVan(p, Z9Taak.van(p));
			}
			h.assertTrue(((Z9Linksom.Ronde) Z9Taak.van(p)).volgende == 1, "clockwise is nothing");

			// Wachten tot de minuut om is.
			for (int i = 0; i < 1200 && Z9Taak.van(p) != null; i++) {
				Z9Taak.stapVan(p, Z9Taak.van(p));
			}
			h.assertTrue(!Z9Taak.bezig(p) && oor.keer("z9:linksom") == 1, "the minute is over");
		}
		klaar(h, p);
	}

	/**
	 * Vang-de-bal: drie ballen, vijf keer de goede vangen, en stoppen ruimt ze op.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void vangDeBal(GameTestHelper h) {
		// Elke bal vliegt binnen handbereik en de goede kant op.
		for (Vec3 v : Z9Kikker.banen(Vec3.ZERO, 270F)) {
			h.assertTrue(v.length() < 2.8 && v.x > 1, "in reach, to the east: " + v);
		}

		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		Z9Plek.test("z9_08_vangplek", o);
		p.snapTo(o);

		try (Oor oor = new Oor(p)) {
			h.assertTrue(Z9Kikker.vang(p), "starts");
			Z9Kikker.Vang t = (Z9Kikker.Vang) Z9Taak.van(p);

			// Steeds de goede bal vangen.
			int n = 0;
			while (Z9Taak.van(p) == t && n++ < 2000) {
				Z9Taak.stapVan(p, t);
				if (t.goedeBal() != null) {
					h.assertTrue(t.ballen().size() == 3, "three balls");
					// Clicking the good ball is what counts as a catch.
					t.goedeBal().opKlik.accept(p, t.goedeBal());
				}
			}
			h.assertTrue(t.goed == 5 && oor.keer("z9:ballen") == 1 && oor.keer("z9spel:vangdebal:gespeeld") == 1,
					"all five: " + oor.gehoord);

			// Stoppen terwijl de ballen er zijn ruimt ze allemaal op.
			Z9Kikker.vang(p);
			t = (Z9Kikker.Vang) Z9Taak.van(p);
			n = 0;
			// Wait until the balls are out, at most 100 steps.
			while (t.goedeBal() == null && n++ < 100) {
				Z9Taak.stapVan(p, t);
			}
			// Copied before stopping, so the balls can still be checked afterwards.
			List<Z9Ding> b = List.copyOf(t.ballen());
			Z9Taak.stopAlles(p, Z9Stop.FLAUW);
			h.assertTrue(b.size() == 3 && b.stream().allMatch(e -> e.isRemoved()), "no balls left");
		}
		klaar(h, p);
	}

	/**
	 * De bedjes: je kunt erop staan, ze zakken onder je, komen weer omhoog en
	 * verdwijnen als er niemand is.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void bedjes(GameTestHelper h) {
		// Dertien plekken, en elk gat is te springen.
		List<Vec3> l = Z9Bedjes.plekken();
		h.assertTrue(l.size() == 13, "seven beds, six cushions");
		for (int i = 1; i < l.size(); i++) {
			// Larger axis distance minus 1.2 and 0.75: centres 4 apart on x give 2.05, under 2.6.
			double gat = Math.max(Math.abs(l.get(i).x - l.get(i - 1).x),
					Math.abs(l.get(i).z - l.get(i - 1).z)) - 1.2 - 0.75;
			h.assertTrue(gat < 2.6, "gap " + i + ": " + gat);
		}

		ServerPlayer p = speler(h);
		Vec3 o = h.absoluteVec(new Vec3(2.5, 2, 2.5));
		// Clear any beds from before.
		Z9Bedjes.weg();
		for (int k = 1; k <= 7; k++) {
			// Bed k is anchored every 6 blocks along z.
			Z9Plek.test("anker_z9_07_bed_" + k, o.add(0, 0, (k - 1) * 6));
		}
		// The first tick with a player present brings them out.
		Z9Bedjes.tick(h.getLevel(), List.of(p));

		List<Z9Ding> d = Z9Bedjes.dingen();
		h.assertTrue(d.size() == 13 && d.get(0).soort().vast() && d.get(0).canBeCollidedWith(p),
				"they are there and you can stand on them: " + d.size());
		double hoog = d.get(0).getY();

		try (Oor oor = new Oor(p)) {
			// Blijf op het eerste bedje staan.
			for (int i = 0; i < 42; i++) {
				AABB b = d.get(0).getBoundingBox();
				p.snapTo(b.getCenter().x, b.maxY, b.getCenter().z);
				Z9Bedjes.tick(h.getLevel(), List.of(p));
			}
			h.assertTrue(d.get(0).getY() < hoog - 0.7, "it sinks: " + d.get(0).getY() + " / " + hoog);

			// Weglopen: het komt weer omhoog.
			p.snapTo(o.add(20, 0, 0));
			for (int i = 0; i < 100; i++) {
				Z9Bedjes.tick(h.getLevel(), List.of(p));
			}
			h.assertTrue(Math.abs(d.get(0).getY() - hoog) < 0.15, "it comes up again");

			// Van het eerste naar het laatste bedje telt één keer als gespeeld.
			for (int i : new int[] { 0, 12 }) {
				AABB b = d.get(i).getBoundingBox();
				p.snapTo(b.getCenter().x, b.maxY, b.getCenter().z);
				Z9Bedjes.tick(h.getLevel(), List.of(p));
			}
			h.assertTrue(oor.keer("z9spel:bedjes:gespeeld") == 1, "from the first to the last counts once");
		}
		// A tick without players removes every bed.
		Z9Bedjes.tick(h.getLevel(), List.of());
		h.assertTrue(Z9Bedjes.dingen().isEmpty() && d.get(0).isRemoved(), "nobody there: gone");
		klaar(h, p);
	}

	/**
	 * De derde misser telt, een winst wist de missers, en een tijd is alleen een
	 * record als hij beter is.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void drieKeerMis(GameTestHelper h) {
		ServerPlayer p = speler(h);
		// Only the third miss in a row returns true, then the count starts over.
		h.assertTrue(!Z9Dag.mislukt(p, "x") && !Z9Dag.mislukt(p, "x") && Z9Dag.mislukt(p, "x"), "the third time");
		h.assertTrue(!Z9Dag.mislukt(p, "x"), "again from one");
		Z9Dag.gelukt(p, "x");
		h.assertTrue(!Z9Dag.mislukt(p, "x") && !Z9Dag.mislukt(p, "x"), "a win clears it");
		// With true the lower time wins: 100 sets it, 120 does not, 90 does.
		h.assertTrue(Z9Dag.record(p, "t", 100, true) && !Z9Dag.record(p, "t", 120, true)
				&& Z9Dag.record(p, "t", 90, true) && Z9Dag.best(p, "t") == 90, "a time");
		klaar(h, p);
	}
}
