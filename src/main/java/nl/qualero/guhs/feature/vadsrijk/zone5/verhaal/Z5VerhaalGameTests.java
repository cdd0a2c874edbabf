/*
 * Game tests for the zone-5 story, run with a mock player. They check that the quest, NPC, clue
 * and interrogation data are complete and have their text keys. They play the whole main line
 * through the quest API, and they drive the finale phase hooks, the airship unlock rules and the
 * observatory telescope world patch. The private helpers play each goal the way a player would:
 * doe picks a path by goal type, meld picks one by report prefix, op teleports onto a spot and
 * calls Z5Haken.stap, and guh spawns a configured RijkGuh. Each test calls schoon at its start and
 * end to clear story, talk and quest-engine state for the player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.sterrenwacht.TelescoopBlock;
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
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Per stap: waar jij staat, wie/wat je moet doen, wat erbij hoort.
 */
public class Z5VerhaalGameTests {

	/**
	 * Batch name given to every test in this class.
	 */
	private static final String B = "vadsrijk_z5_verhaal";

	/**
	 * Keeps the "z5_" quests in the iteration order of Quests.alle(). hoofdlijnViaApi treats that
	 * order as story order: it compares the main ids against Z5Haken.HOOFD and walks the quests
	 * one after another.
	 */
	private static List<Quest> z5() {
		var l = new ArrayList<Quest>();
		for (Quest q : Quests.alle().values())
			if (q.id().startsWith("z5_"))
				l.add(q);
		return l;
	}

	/** De lijst klopt: wie doet wat, waar het staat, en alle woorden bestaan. */
	@GuhTest(template = "empty", batch = B)
	public static void elkeStapWieEnWaar(GameTestHelper helper) {
		// has() only checks that a translation key exists in the loaded language, so every text
		// check below is a key-existence check.
		Language t = Language.getInstance();
		List<Quest> z5 = z5();

		long hoofd = z5.stream().filter(Quest::hoofd).count();
		long zij = z5.stream().filter(q -> q.soort() == Quest.Soort.ZIJ).count();
		// The main count must be exactly 7, while the side count is only a lower bound, so adding
		// side quests keeps this passing.
		helper.assertTrue(hoofd == 7 && zij >= 12,
				"zone 5: 5 main (1.11 revamp) + 2 craft steps, and the side quests "
						+ "(with Soepkeuken + Logboek): " + hoofd + "/" + zij);
		helper.assertTrue(Quests.van("hq01_welkom") != null
				&& Quests.van("z3_hq01_boom") != null, "zones 1-3 still load");
		// Copying into a list lets indexOf give registry positions; the zone-5 opener must come
		// later than the last zone-4 quest.
		var alle = new ArrayList<>(Quests.alle().values());
		helper.assertTrue(alle.indexOf(Quests.van("z5_hq01_stad"))
				> alle.indexOf(Quests.van("z4_hq07_opstijgpier")),
				"zone 5 comes after zone 4 in the questlog");

		// A failing assertTrue throws, so the later lines never call d.plek() on a null
		// definition. Each NPC needs a name, a spot text, a first line keyed ".1", and a spot
		// inside the zone-5 bounds.
		for (String id : Z5VerhaalPlekken.NPC.keySet()) {
			NpcDef d = Npcs.van(id);
			helper.assertTrue(d != null && d.plek() != null, "NPC " + id + " is registered with a spot");
			helper.assertTrue(t.has(d.naamKey()) && t.has("vadsrijk.npc.plek.npc." + id)
					&& t.has("vadsrijk.npc.praat." + id + ".1"), "NPC " + id + ": name + where + lines");
			helper.assertTrue(Z5VerhaalPlekken.zone5(d.plek().getX(), d.plek().getY(), d.plek().getZ()),
					"NPC " + id + " stands in Hoogvads");
		}

		for (Quest q : z5) {
			// Both the giver and the NPC who takes the quest back must exist and have a spot text.
			for (String wie : List.of(q.gever(), q.inleveren()))
				helper.assertTrue(Npcs.van(wie) != null && t.has("vadsrijk.npc.plek.npc." + wie),
						q.id() + ": who (" + wie + ") and where");
			helper.assertTrue(t.has(q.titelKey()) && t.has(q.tekstKey()) && t.has(q.sleutel() + ".bezig"),
					q.id() + ": texts");
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				helper.assertTrue(t.has(q.doelKey(i)), q.id() + " step " + i + ": what");
				// Each goal's spot must be non-empty, must resolve to a position in this level,
				// and must have its own where-text key.
				helper.assertTrue(!d.plek().isEmpty() && QuestPlek.pos(helper.getLevel(), d.plek()) != null,
						q.id() + " step " + i + ": a target (" + d.plek() + ")");
				helper.assertTrue(t.has(QuestPlek.tekstKey(d.plek())),
						q.id() + " step " + i + ": where text " + QuestPlek.tekstKey(d.plek()));
			}
		}

		// These sizes are exact, so adding or removing a clue, interrogation or suspect fails this
		// test.
		helper.assertTrue(Z5Speurwerk.BEWIJS.size() == 10 && Z5Speurwerk.VERHOREN.size() == 7
				&& Z5Speurwerk.VERDACHTEN.size() == 4, "10 clues, 7 interrogations, 4 suspects");
		helper.assertTrue(Z5Speurwerk.VERDACHTEN.values().stream()
				.filter(Z5Speurwerk.Verdachte::verrader).count() == 1, "one traitor");
		for (String b : Z5Speurwerk.BEWIJS)
			helper.assertTrue(t.has("vadsrijk.z5verhaal.bewijs." + b + ".titel")
					&& t.has("vadsrijk.z5verhaal.bewijs." + b), "clue " + b + ": texts");
		// Keys are zero-based: an interrogation with 2 questions of 3 answers each needs vraag.0,
		// vraag.1 and antwoord.0.0 through antwoord.1.2.
		for (Z5Speurwerk.Verhoor v : Z5Speurwerk.VERHOREN.values()) {
			for (int i = 0; i < v.intro().size(); i++)
				helper.assertTrue(t.has("vadsrijk.z5verhaal.verhoor." + v.id() + ".intro." + i),
						v.id() + " intro " + i);
			for (int k = 0; k < v.vragen().size(); k++) {
				helper.assertTrue(t.has("vadsrijk.z5verhaal.verhoor." + v.id() + ".vraag." + k),
						v.id() + " question " + k);
				for (int i = 0; i < v.vragen().get(k).size(); i++)
					helper.assertTrue(t.has("vadsrijk.z5verhaal.verhoor." + v.id() + ".antwoord." + k + "." + i),
							v.id() + " answer " + k + "." + i);
			}
		}

		// Each lookout id needs both a text and a resolvable point of interest.
		for (String id : Z5VerhaalPlekken.UITKIJK_IDS)
			helper.assertTrue(t.has("vadsrijk.wereld.uitkijk." + id)
					&& Z5VerhaalPlekken.poi(id) != null, "lookout " + id);

		helper.succeed();
	}

	/** De hoofdlijn in verhaalvolgorde, van begin tot de finale. */
	@GuhTest(template = "empty", batch = B, timeoutTicks = 600)
	public static void hoofdlijnViaApi(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		schoon(p);
		// klaarzetten leaves the player ready for zone 5; the assertion checks that this alone
		// makes z5_hq01_stad active.
		Z5VerhaalRegistry.klaarzetten(p);
		helper.assertTrue(Questlog.actief(p, "z5_hq01_stad"),
				"zone 4 done: z5_hq01 starts by itself");

		List<Quest> hoofd = z5().stream().filter(Quest::hoofd).toList();
		// Ids such as "z5_hq02a_..." are dropped before the compare, so Z5Haken.HOOFD lists only
		// hqNN ids. The craft steps still run in the loop below.
		helper.assertTrue(hoofd.stream().map(Quest::id).filter(id ->
				!id.matches("z5_hq[0-9]+[ab]_.*")).toList().equals(Z5Haken.HOOFD),
				"the main quests in story order (1.10.4: craft steps hqNNa/b in between)");

		// The chain starts at the last zone-4 quest. Each main quest, craft steps included, must
		// list the previous one in na().
		String vorige = "z4_hq07_opstijgpier";
		// Spawn slot counter, raised once per spawned NPC so that guh places them at different
		// grid cells.
		int x = 0;
		for (Quest q : hoofd) {
			helper.assertTrue(q.na().contains(vorige), q.id() + " follows " + vorige);
			vorige = q.id();
			// Status 0 is treated as not yet accepted. z5_hq01 is already started by klaarzetten,
			// so it is not accepted a second time.
			if (Questlog.status(p, q.id()) == 0)
				Questlog.neemAan(p, q);
			for (int i = 0; i < q.doelen().size(); i++) {
				Quest.Doel d = q.doelen().get(i);
				// Goals already counted as a side effect of an earlier step are skipped, not
				// replayed.
				if (Questlog.doelKlaar(p, q, i))
					continue;
				// een praatdoel bij wie je inlevert: dat loopt hieronder
				if (d.type() == Quest.Doel.Type.PRAAT && d.doel().equals(q.inleveren()))
					continue;
				doe(helper, p, q, d, x++);
				helper.assertTrue(Questlog.doelKlaar(p, q, i),
						q.id() + " step " + i + " (" + d.type() + " " + d.doel() + ") counted");
			}
			// The hand-in click starts with no talk state left over from the goals.
			Praat.vergeet(p);
			RijkGuh inl = guh(helper, q.inleveren(), x++);
			QuestMotor.klik(p, inl);
			helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in at " + q.inleveren());
			// afronden is called after the hand-in has been asserted, and the spawned NPC is then
			// removed so the slot can be reused.
			QuestMotor.afronden(p);
			inl.discard();
		}

		helper.assertTrue(Z5VerhaalApi.zone5Klaar(p), "the lullaby set zone5_klaar");
		// The main line must find every ZEKER clue and at least 6 clues in total.
		helper.assertTrue(Z5Speurwerk.ZEKER.stream().allMatch(b -> Z5Speurwerk.heeft(p, b))
				&& Z5Speurwerk.aantal(p) >= 6, "the main line finds the 3 sure clues "
				+ "(6 in all; the other 4 are in the side quests): " + Z5Speurwerk.aantal(p));
		// getBooleanOr defaults to false, so a missing z5_brieven entry fails this check.
		helper.assertTrue(Questlog.map(p, "z5_brieven").getBooleanOr("ringvinger", false),
				"the Grauwe brief to the Ringvinger");
		helper.assertTrue(Z5VerhaalApi.ontmaskerd(p), "the spy was unmasked");
		schoon(p);
		helper.succeed();
	}

	/** De Finale leest Z5Finale.start: de registraties winnen het fallbackverhaal. */
	@GuhTest(template = "empty", batch = B, timeoutTicks = 200)
	public static void finaleHaak(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		schoon(p);
		// Puts the player at main-line step 4, reports the spy and counts only the first goal of
		// z5_hq08. That is the state in which the next phase must be SPION.
		Z5VerhaalRegistry.naarStap(p, 4);
		NpcApi.meld(p, "z5_spion", "x");
		Quest q = Quests.van("z5_hq08_wolkwaldroom");
		// The predicate compares by identity, so only that exact Doel object is counted, by 1.
		Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d == q.doelen().get(0), 1);
		helper.assertTrue(Z5Finale.volgende(p) == Z5Finale.Fase.SPION,
				"after the blowhole: the spy is next");

		// Registrations are kept by Z5Finale itself, so the finally block clears them even when an
		// assertion throws. Otherwise later tests would run these callbacks.
		List<String> gestart = new ArrayList<>();
		Z5Finale.registreer(Z5Finale.Fase.SPION, s -> gestart.add("spion"));
		Z5Finale.registreer(Z5Finale.Fase.DROOM, s -> gestart.add("droom"));
		try {
			Z5Finale.start(p);
			// The SPION callback ran, and no fallback scene started (Z5Verhaal.bezig is false).
			helper.assertTrue(gestart.equals(List.of("spion")) && !Z5Verhaal.bezig(p),
					"a registered fight wins over the fallback scene");
			// Beating the spy moves on to DROOM and runs its registration, so the list grows to
			// [spion, droom].
			Z5Finale.spionVerslagen(p);
			helper.assertTrue(gestart.equals(List.of("spion", "droom"))
					&& Z5Finale.volgende(p) == Z5Finale.Fase.DROOM, "the dream starts after the spy");
			Z5Finale.droomOpgevrolijkt(p);
			helper.assertTrue(Z5Finale.volgende(p) == null && Questlog.allesKlaar(p, q),
					"both phases counted: back to the queen");
		} finally {
			Z5Finale.vergeetAlles();
		}
		schoon(p);
		helper.succeed();
	}

	/** De luchtschepen: Hoogvads pas na zone 4 en vanaf het level van de lijn. */
	@GuhTest(template = "empty", batch = B)
	public static void luchtschipNaarHoogvads(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		schoon(p);
		// The quest log is wiped first so that only the flags set here decide the lock.
		Questlog.wisAlles(p);
		for (String vlag : List.of("zone1_klaar", "zone2_klaar", "zone3_klaar"))
			Questlog.zetVlag(p, vlag, true);
		Spelers.zetLevel(p, 56);

		// A non-null reisSlot is read as locked.
		helper.assertTrue(QuestMotor.reisSlot(p, "hoogvads") != null
				&& !QuestMotor.reisDoelen(p, "luchtschipper").contains("hoogvads"),
				"before zone 4: Hoogvads is locked and not on the captains' lists");

		Questlog.zetVlag(p, "zone4_klaar", true);
		helper.assertTrue(QuestMotor.reisSlot(p, "hoogvads") == null
				&& QuestMotor.reisDoelen(p, "luchtschipper").contains("hoogvads"),
				"after zone 4 at lv 56: the line is open");
		helper.assertTrue(QuestMotor.reisDoelen(p, "z5_havenmeester")
				.containsAll(Z5VerhaalRegistry.HAVEN_REIZEN), "the havenmeester flies everywhere");

		// Locked at level 50 but open at 56, so the line's level threshold lies above 50 and at
		// most at 56.
		Spelers.zetLevel(p, 50);
		helper.assertTrue(QuestMotor.reisSlot(p, "hoogvads") != null, "below the line's level: locked");

		schoon(p);
		// The flags set above are wiped again so they do not carry into other tests.
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/**
	 * De sterrenwacht: de queststap ligt in de koepelkamer bovenin, de telescoop
	 * komt er via een wereldpatch, en een klik erop meet het Oog.
	 */
	@GuhTest(template = "empty", batch = B, timeoutTicks = 200)
	public static void telescoopInDeSterrenwacht(GameTestHelper helper) throws Exception {
		ServerLevel l = helper.getLevel();
		ServerPlayer p = GuhMockPlayer.of(helper);
		schoon(p);
		Quest q = Quests.van("z5_s04_oog");
		BlockPos kamer = Z5VerhaalPlekken.STERRENWACHT;
		BlockPos tel = Z5VerhaalPlekken.TELESCOOP;
		Language t = Language.getInstance();

		// The quest must have exactly two goals in this order: reach the dome room spot, then the
		// oog_gemeten report.
		helper.assertTrue(q != null && q.doelen().size() == 2
				&& q.doelen().get(0).doel().equals("poi:z5_sterrenwacht")
				&& q.doelen().get(1).doel().equals("z5:oog_gemeten"),
				"z5_s04_oog: climb, then measure");

		// de plek: de koepelkamer bovenin, niet de voet van de trap
		BlockPos top = Z5VerhaalPlekken.wereld("universiteit_sterrenwacht_top");
		BlockPos voet = Z5VerhaalPlekken.wereld("universiteit_sterrenwacht");
		// QuestPlek.pos is given a null level here and must still resolve the spot to the dome
		// room.
		helper.assertTrue(top != null && kamer.equals(top)
				&& kamer.equals(Z5VerhaalPlekken.poi("z5_sterrenwacht"))
				&& kamer.equals(QuestPlek.pos(null, "poi:z5_sterrenwacht")),
				"the quest spot (and the tracker) is the dome room on top: " + kamer);
		// The dome room must be at least 40 blocks above the stair foot.
		helper.assertTrue(voet != null && kamer.getY() - voet.getY() >= 40,
				"not the foot of the stair any more: " + voet + " -> " + kamer);
		// The telescope sits one block above the room spot and at most 4 blocks away from it on x
		// and on z.
		helper.assertTrue(tel.getY() == kamer.getY() + 1
				&& Math.abs(tel.getX() - kamer.getX()) <= 4
				&& Math.abs(tel.getZ() - kamer.getZ()) <= 4,
				"the telescope stands in the dome room: " + tel);

		// de patch op schijf
		WereldPatch.Patch patch = WereldPatch.laad("sterrenwacht_telescoop").orElse(null);
		helper.assertTrue(patch != null && patch.dozen().size() == 2 && patch.cellen() == 2
				&& patch.dim().identifier().toString().equals("guhs:vadsrijk"),
				"the patch sterrenwacht_telescoop loads: a pedestal and the telescope, in the Vadsrijk");
		// Box 0 is the pedestal, directly below the telescope; box 1 is the TelescoopBlock itself.
		helper.assertTrue(patch.dozen().get(0).min().equals(tel.below())
				&& patch.dozen().get(1).min().equals(tel)
				&& patch.dozen().get(1).blok().getBlock() instanceof TelescoopBlock,
				"the patch puts the telescope at Z5VerhaalPlekken.TELESCOOP, on its pedestal");

		// de woorden
		for (String key : List.of(q.doelKey(0), q.doelKey(1),
				"vadsrijk.npc.plek.poi.z5_sterrenwacht", "vadsrijk.z5verhaal.oog.gemeten",
				"vadsrijk.z5verhaal.oog.telescoop", "vadsrijk.z5verhaal.oog.kijk"))
			helper.assertTrue(t.has(key), "text " + key);
		helper.assertTrue(!t.getOrDefault(q.doelKey(1)).contains("als je er staat"),
				"the step no longer says 'klik als je er staat'");

		// Position and backup path are saved outside the try so that the finally block can restore
		// the position and delete the backup.
		Vec3 was = p.position();
		Path backup = null;
		try {
			Questlog.neemAan(p, q);
			p.setPos(kamer.getX() + 0.5, kamer.getY(), kamer.getZ() + 0.5);
			// The shared ticker runs while the player stands in the dome room; the assertion
			// checks that it counts neither goal.
			NpcHaken.robotPlekken(p);

			// 1. de gedeelde poi-ticker (NpcHaken.robotPlekken) telt geen zone-5-plek
			helper.assertTrue(!Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1),
					"the shared poi ticker does not count a zone-5 spot");
			// 2. zonder telescoop telt de koepelkamer de klim en de meting
			helper.assertTrue(!Z5Haken.telescoopStaat(l), "(no telescope in this world yet)");
			// With no telescope standing, one stap in the room completes both goals.
			Z5Haken.stap(p, l);
			helper.assertTrue(Questlog.allesKlaar(p, q), "no telescope standing: being in the "
					+ "dome room counts the climb AND the measurement");
			// Forgetting and accepting again restarts the quest with nothing counted.
			Questlog.vergeet(p, q.id());
			Questlog.neemAan(p, q);
			// vast: de klim geteld, de meting niet
			Questlog.tel(p, Quest.Doel.Type.GEBIED, d -> d == q.doelen().get(0), 1);
			helper.assertTrue(Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1),
					"stuck as on live: [1, 0]");
			// 3. aan de voet van de trap telt de meting niet
			p.setPos(voet.getX() + 0.5, voet.getY(), voet.getZ() + 0.5);
			Z5Haken.stap(p, l);
			helper.assertTrue(!Questlog.doelKlaar(p, q, 1),
					"at the foot of the stair nothing is measured");
			// 4. in de koepelkamer krijgt wie vastzat de meting alsnog
			p.setPos(kamer.getX() + 0.5, kamer.getY(), kamer.getZ() + 0.5);
			Z5Haken.stap(p, l);
			helper.assertTrue(Questlog.allesKlaar(p, q),
					"who was stuck gets the measurement in the dome room");

			// 5. de patch: plek leegmaken, een andere vloer eronder, dan proefdraaien
			// en echt toepassen
			l.getChunk(tel);
			// betweenClosed is inclusive, so this clears a 3x4x3 box of 36 blocks from two below
			// to one above the telescope. The planks then go under the pedestal spot.
			for (BlockPos b : BlockPos.betweenClosed(tel.offset(-1, -2, -1), tel.offset(1, 1, 1)))
				l.setBlock(b, Blocks.AIR.defaultBlockState(), 18);
			l.setBlock(tel.below(2), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 18);
			// false is a dry run: it reports 2 blocks to place and places none, which the
			// telescopeStaat check confirms.
			var proef = WereldPatch.toepassen(l, patch, false);
			helper.assertTrue(proef.fout() == null && proef.plaatsen() == 2
					&& !Z5Haken.telescoopStaat(l), "dry run: 2 to place, nothing placed: " + proef.fout());
			var echt = WereldPatch.toepassen(l, patch, true);
			helper.assertTrue(echt.fout() == null && echt.plaatsen() == 2 && echt.backup() != null,
					"--echt places 2 blocks with a backup: " + echt.fout());
			// The backup name is resolved under the world's data folder so the finally block can
			// delete it.
			backup = l.getServer().getWorldPath(LevelResource.ROOT)
					.resolve("data").resolve(echt.backup());
			helper.assertTrue(Z5Haken.telescoopStaat(l), "the telescope stands");
			// een tweede keer verandert niets en maakt geen backup
			var nog = WereldPatch.toepassen(l, patch, true);
			helper.assertTrue(nog.fout() == null && nog.plaatsen() == 0 && nog.alGoed() == 2
					&& nog.backup() == null, "a second run changes nothing");

			// 6. met telescoop: de kamer telt de klim, de meting wacht op de klik
			Questlog.vergeet(p, q.id());
			Questlog.neemAan(p, q);
			Z5Haken.stap(p, l);
			helper.assertTrue(Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1),
					"with the telescope: the room counts the climb, the measurement waits for the click");
			// A click on the pedestal returns false and counts nothing.
			helper.assertTrue(!Z5Haken.telescoopKlik(p, l, tel.below()) && !Questlog.doelKlaar(p, q, 1),
					"a click on another block is not ours");
			helper.assertTrue(Z5Haken.telescoopKlik(p, l, tel) && Questlog.allesKlaar(p, q),
					"a click on the telescope measures the Eye");
			// opnieuw kijken is gewoon kijken
			helper.assertTrue(Z5Haken.telescoopKlik(p, l, tel) && Questlog.allesKlaar(p, q),
					"another click is just a look");

			// 7. de klik telt ook de klim
			Questlog.vergeet(p, q.id());
			Questlog.neemAan(p, q);
			// On a fresh quest, one click on the telescope completes both goals.
			helper.assertTrue(Z5Haken.telescoopKlik(p, l, tel) && Questlog.allesKlaar(p, q),
					"the click counts the climb too");

			// 8. de kastjes: geteld zonder bewijs; terug op de plek komen het
			// bewijs en de brief alsnog
			Questlog.vergeet(p, q.id());
			Quest mol = Quests.van("z5_hq03_mol");
			Questlog.neemAan(p, mol);
			for (Quest.Doel d : mol.doelen())
				if (d.doel().equals("poi:z5_kastje"))
					Questlog.tel(p, d.type(), x -> x == d, 1);
			helper.assertTrue(Z5Haken.geweest(p, "z5_kastje")
					&& !Z5Speurwerk.heeft(p, "bevelbrief"),
					"the lockers were counted without their clue");
			BlockPos kastje = Z5VerhaalPlekken.poi("z5_kastje");
			p.setPos(kastje.getX() + 0.5, kastje.getY(), kastje.getZ() + 0.5);
			Z5Haken.stap(p, l);
			helper.assertTrue(Z5Speurwerk.heeft(p, "bevelbrief")
					&& !Z5Haken.eenmaligNog(p, "bevelbrief"),
					"back at the lockers: the clue and the letter after all");
		} finally {
			// Clears the telescope, the pedestal and the planks (dy 0 to 2), and removes the
			// backup file only if a real run made one.
			p.setPos(was.x, was.y, was.z);
			for (int dy = 0; dy <= 2; dy++)
				l.setBlock(tel.below(dy), Blocks.AIR.defaultBlockState(), 18);
			if (backup != null)
				Files.deleteIfExists(backup);
			schoon(p);
		}
		helper.succeed();
	}

	/**
	 * Clears story, talk and quest-engine state for the player; each test calls it at its start
	 * and end.
	 */
	private static void schoon(ServerPlayer p) {
		Z5VerhaalRegistry.vergeet(p);
		Praat.vergeet(p);
		QuestMotor.vergeet(p);
	}

	/** Het kortste pad door een doel, zoals een speler het zou doen. */
	private static void doe(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
		// Any goal type without a case here fails the test, not just the goal.
		switch (d.type()) {
			case PRAAT -> {
				RijkGuh g = guh(helper, d.doel(), x);
				QuestMotor.klik(p, g);
				QuestMotor.afronden(p);
				g.discard();
			}
			case GEBIED -> {
				// Strips the four-character "poi:" prefix, e.g. "poi:z5_kastje" becomes
				// "z5_kastje"; goals reaching here must carry that prefix.
				String poi = d.doel().substring(4);
				// For spots in KLIK, standing there must not count the goal. The goal counts only
				// once Vondsten.pak succeeds while the player stands on the spot.
				if (Z5VerhaalPlekken.KLIK.containsKey(poi)) {
					// de stap is pas klaar als je het voorwerp hebt aangeklikt
					op(helper, p, Z5VerhaalPlekken.poi(poi));
					helper.assertTrue(!Questlog.doelKlaar(p, q, q.doelen().indexOf(d)),
							poi + ": walking there does not count it, the click does");
					Vec3 was = p.position();
					BlockPos b = Z5VerhaalPlekken.poi(poi);
					p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5); // echt op de plek voor de klik
					helper.assertTrue(
							Vondsten.pak(p, d.doel(), "plek"),
							poi + ": clicked");
					p.setPos(was.x, was.y, was.z);
				} else
					op(helper, p, Z5VerhaalPlekken.poi(poi));
				// Flushes any scene the step started before the next goal runs.
				Z5Verhaal.spoel(p);
			}
			// Gives d.n() of the item named by the goal.
			case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n()));
			case MELD -> meld(helper, p, q, d, x);
			default -> helper.fail(q.id() + ": no test path for " + d.type());
		}
	}

	private static void meld(GameTestHelper helper, ServerPlayer p, Quest q, Quest.Doel d, int x) {
		// Limit 2 splits at the first colon only, e.g. "z5_verhoor:x:y" becomes ["z5_verhoor",
		// "x:y"]. The cases that read s[1] need the colon to be there.
		String[] s = d.doel().split(":", 2);
		switch (s[0]) {
			case "z5_verhoor" -> {
				Z5Speurwerk.Verhoor v = Z5Speurwerk.VERHOREN.get(s[1]);
				RijkGuh g = guh(helper, v.npc(), x);
				QuestMotor.klik(p, g);
				// de andere vragen geven geen bewijs, alleen de sleutelvraag
				for (int k = 0; k < v.vragen().size(); k++)
					if (k != v.sleutel()) {
						helper.assertTrue(Z5Speurwerk.vraagVoorTest(p, k),
								v.id() + ": the interrogation is open");
						helper.assertTrue(!Z5Speurwerk.heeft(p, v.bewijs()),
								v.id() + ": a side question gives no clue");
					}
				helper.assertTrue(Z5Speurwerk.vraagVoorTest(p, v.sleutel())
						&& Z5Speurwerk.heeft(p, v.bewijs()),
						v.id() + ": the right question gives " + v.bewijs());
				Praat.vergeet(p);
				g.discard();
			}
			case "z5_soep" -> { // elke vluchteling twee keer aanklikken
				// Refugees 1 to 4 are spawned at slots x+1 to x+4, each clicked twice and removed.
				for (int i = 1; i <= 4; i++) {
					RijkGuh g = guh(helper, "z5_vluchteling_" + i, x + i);
					QuestMotor.klik(p, g);
					QuestMotor.klik(p, g);
					g.discard();
				}
				Praat.vergeet(p);
			}
			case "z5_beschuldigd" -> { // eerst een verkeerde beschuldiging, dan de juiste
				// The wrong accusation must return false and leave the goal uncounted before the
				// right one is made.
				helper.assertTrue(!Z5Speurwerk.beschuldig(p, null, "gouddraad")
						&& !Questlog.doelKlaar(p, q, q.doelen().indexOf(d)),
						"a wrong accusation counts nothing");
				helper.assertTrue(Z5Speurwerk.beschuldig(p, null, "zachtpels"),
						"the Chancellor is the traitor");
				Praat.vergeet(p);
			}
			case "z5_zilverstaart", "z5_droom" -> {
				// Flushes first; only if the goal is still uncounted does the player step onto
				// SPUITGAT and flush again.
				Z5Verhaal.spoel(p);
				if (!Questlog.doelKlaar(p, q, q.doelen().indexOf(d))) {
					// nog niet geteld: naar het spuitgat
					op(helper, p, Z5VerhaalPlekken.SPUITGAT);
					Z5Verhaal.spoel(p);
				}
			}
			default -> { switch (d.doel()) {
				case "z5:inspecteur" -> { // de inspecteur aanklikken
					RijkGuh g = guh(helper, "z5_inspecteur", x);
					QuestMotor.klik(p, g);
					Praat.vergeet(p);
					g.discard();
				}
				case "z5:aangekomen" -> { // de vlucht aan, de film loopt meteen
					// The first flight must start the arrival film at once; it is then flushed.
					Z5Verhaal.vlieg(p);
					helper.assertTrue(Z5Verhaal.speelt(p, "aankomst"),
							"the first flight plays the arrival film");
					Z5Verhaal.spoel(p);
				}
				case "z5:herinnering", "z5:ontmaskerd", "z5:wolkwal_wakker", "z5:cliffhanger" -> {
					Praat.vergeet(p);
					// Only when no scene is already running does the player step onto the spot
					// that goal's scene waits at: BALKON_OOG, pier_oost, or LAAN for herinnering
					// and ontmaskerd.
					if (!Z5Verhaal.bezig(p))
						op(helper, p, switch (d.doel()) { // de scenes die op een plek luisteren
							case "z5:wolkwal_wakker" -> Z5VerhaalPlekken.BALKON_OOG;
							case "z5:cliffhanger" -> Z5VerhaalPlekken.poi("z5_pier_oost");
							default -> Z5VerhaalPlekken.LAAN;
						});
					// Passes if the goal was counted or its scene is still playing; the flush then
					// finishes the scene.
					helper.assertTrue(Questlog.doelKlaar(p, q, q.doelen().indexOf(d)) || Z5Verhaal.bezig(p),
							d.doel() + ": its scene plays");
					Z5Verhaal.spoel(p);
				}
				// Any other report is passed to NpcApi.meld as prefix and remainder.
				default -> NpcApi.meld(p, s[0], s[1]);
			} }
		}
	}

	/**
	 * Teleports to the block centre (+0.5 on x and z), runs one stap, then puts the player back,
	 * so callers keep their position.
	 */
	private static void op(GameTestHelper helper, ServerPlayer p, BlockPos b) {
		Vec3 was = p.position();
		p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
		nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Haken.stap(p, helper.getLevel());
		p.setPos(was.x, was.y, was.z);
	}

	/**
	 * helper.spawn takes coordinates relative to the test structure. Slots fill a 3x3 grid: x=4
	 * gives (2,1,2), and x=9 wraps back to (1,1,1). stelIn then applies the NPC definition for the
	 * id.
	 */
	private static RijkGuh guh(GameTestHelper helper, String id, int x) {
		RijkGuh g = (RijkGuh) helper.spawn((EntityType) NpcRegistry.GUH.get(),
				new BlockPos(1 + x % 3, 1, 1 + x / 3 % 3));
		g.stelIn(Npcs.van(id));
		return g;
	}
}
