/*
 * Drives the /guhs winter subcommands as the player through server.command, then checks the reply
 * lines, the payloads sent, and the player's inventory, entities or blocks. All tests share one
 * server, so its state carries over from test to test. Most tests first pin a dev date with "/guhs
 * winter datum", and echteDatum switches back to "datum echt" after each one. Tests that change
 * lootjes, the NPC phase, the player's position, blocks or a static field undo that in a finally
 * block, so a failed assertion does not leak state into the next test.
 */
package nl.qualero.guhs.feature.guhwinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.feature.guhwinter.hoentjes.Hoentje;
import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesData;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.npc.WinterGuh;
import nl.qualero.guhs.feature.guhwinter.spellen.Schaatsrondje;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.guhwinter.tekenen.KerstboomTekeningen;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenenFeature;

/** The /guhs winter commands that FeatureCommandsTest leaves out, as the player types them. */
class GuhwinterCommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	/**
	 * Runs after every test, so a dev date set by one test never shapes another test's answers.
	 */
	@AfterEach
	void echteDatum() {
		server.command("/guhs winter datum echt");
	}

	private static boolean has(Item item) {
		return server.player().getInventory().contains(s -> s.is(item));
	}

	/** The payloads the player gets while the command runs. */
	private static List<CustomPacketPayload> payloads(String command) {
		return SentPayloads.during(() -> server.command(command));
	}

	/**
	 * Each row gives a date, a command and the expected start of the first reply line. Some
	 * expected answers are translation keys such as gui.guhs.guhwinter_spellen.olie.nog_niet,
	 * compared just as server.command returns them.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"2026-12-01|/guhs winter waar|guhwinter.kern.cmd.waar",
			"2026-12-01|/guhs winter status|guhwinter.kern.cmd.status",
			"2026-12-01|/guhs winter lootjes lijst|[winter lootjes] fase SINT",
			"2026-12-01|/guhs winter tekenen lijst|0 tekeningen, 0 in de kerstboom; tijd 2026-12-01 00:00 (dev)",
			"2026-12-01|/guhs winter verhaal toon|Guhwinter story of Dev (phase SINT)",
			"2026-12-01|/guhs winter verhaal kaartjes|prikbord: 0 card(s)",
			"2026-12-01|/guhs winter verhaal wandeling stop|no kerstwandeling running",
			"2026-12-01|/guhs winter npc|Guhwinter NPC-fase: SINT",
			"2026-12-01|/guhs winter hoentje noway|Hoentjes-afkoeltijden vergeten.",
			"2026-12-01|/guhs winter spellen ankers|[winter spellen] geen ankers.json: terugvalplekken; fase SINT",
			"2026-12-01|/guhs winter spellen kraam|gui.guhs.guhwinter_spellen.olie.nog_niet",
			"2026-12-01|/guhs winter verhaal kaartje wis Dev|no card of Dev"})
	void reportsAnswerWithTheStateOfTheWinter(String datum, String command, String answer) {
		server.command("/guhs winter datum " + datum);
		// Only the prefix of the first line is compared, so trailing detail does not break the
		// row. The command text is the failure message.
		assertTrue(server.command(command).get(0).startsWith(answer), command);
	}

	@Test
	void momentOpnieuwForgetsThatAMomentFired() {
		server.command("/guhs winter datum 2026-12-20");
		// Twenty ticks pass on the pinned date before the command. The first "moment opnieuw" then
		// gets the opnieuw key, and the second, with nothing left to forget, gets the nooit key.
		server.tick(20);
		assertEquals(List.of("guhwinter.kern.cmd.moment.opnieuw"), server.command("/guhs winter moment opnieuw pakjesavond:kern"));
		assertEquals(List.of("guhwinter.kern.cmd.moment.nooit"), server.command("/guhs winter moment opnieuw pakjesavond:kern"));
	}

	@Test
	void lootjesTrekGivesEachNameALotAndZakACopyOfTheBag() {
		server.command("/guhs winter datum 2026-11-20");
		var p = server.player();
		try {
			// Reset first so the signup list holds only what this test adds.
			server.command("/guhs winter lootjes reset");
			server.command("/guhs winter lootjes nep Anna");
			server.command("/guhs winter lootjes nep Bert");
			// With the two nep names plus the player added by erbij, three are signed up, which is
			// the 3 asserted below.
			server.command("/guhs winter lootjes erbij");
			server.command("/guhs winter lootjes trek");
			LootjesData data = LootjesData.get(server.server());
			assertEquals(3, data.ingeschreven().size());
			// After trek every signed-up entry must have a lot; the entry's naam is the failure
			// message.
			for (var d : data.ingeschreven()) assertNotNull(data.lootjeVan(d.id()), d.naam());
			// Clearing first means a non-empty inventory can only come from zak.
			p.getInventory().clearContent();
			server.command("/guhs winter lootjes zak");
			assertTrue(!p.getInventory().isEmpty());
		} finally {
			server.command("/guhs winter lootjes reset");
			p.getInventory().clearContent();
		}
	}

	@Test
	void lootjesBezorgHandsTheBagsToThePlayersOnline() {
		server.command("/guhs winter datum 2026-11-20");
		var p = server.player();
		try {
			server.command("/guhs winter lootjes reset");
			server.command("/guhs winter lootjes nep Anna");
			server.command("/guhs winter lootjes erbij");
			server.command("/guhs winter lootjes trek");
			p.getInventory().clearContent();
			// Only the last reply line is checked. The two bags are Anna's and the player's, and
			// the one online player is the test player.
			assertEquals(List.of("[winter lootjes] 2 zakken klaar, 1 spelers online krijgen hem nu"), tail(server.command("/guhs winter lootjes bezorg")));
			// The inventory is checked only after 40 ticks, so a bag handed over on a later tick
			// still counts.
			server.tick(40);
			assertTrue(!p.getInventory().isEmpty());
		} finally {
			server.command("/guhs winter lootjes reset");
			p.getInventory().clearContent();
		}
	}

	/**
	 * Returns a one-element view of the last line. An empty list makes subList(-1, 0) throw
	 * IndexOutOfBoundsException.
	 */
	private static List<String> tail(List<String> lines) {
		return lines.subList(lines.size() - 1, lines.size());
	}

	@Test
	void npcFaseSetsTheDevPhaseAndEchtClearsIt() {
		assertEquals(List.of("NPC-fase: KERST"), server.command("/guhs winter npc fase kerst"));
		assertEquals("Guhwinter NPC-fase: KERST (dev)", server.command("/guhs winter npc").get(0));
		server.command("/guhs winter npc fase echt");
		// After "fase echt" the phase report must no longer carry the "(dev)" suffix that "fase
		// kerst" added.
		assertTrue(!server.command("/guhs winter npc").get(0).endsWith("(dev)"));
	}

	@Test
	void npcZorgvoorPutsTheNpcsOfThePhaseOnTheSquareAndTpAndWegFindThem() {
		var p = server.player();
		var guhmension = GuhwinterNpcs.level(server.server());
		// The start position is saved so the finally block can put the player back in
		// server.level().
		double x = p.getX(), y = p.getY(), z = p.getZ();
		server.command("/guhs winter npc fase sint");
		try {
			// "npc zorgvoor" runs with the player at this spot in the level GuhwinterNpcs.level
			// returns. It must leave an NPC named sint there.
			p.teleportTo(guhmension, -313, 31, -698, java.util.Set.of(), 0, 0, false);
			server.command("/guhs winter npc zorgvoor");
			assertNotNull(GuhwinterNpcs.get(guhmension, "sint"));
			// Moving the player away first gives "npc tp sint" a real distance to close;
			// afterwards the player must be within one block of the NPC.
			p.teleportTo(guhmension, -313, 31, -640, java.util.Set.of(), 0, 0, false);
			server.command("/guhs winter npc tp sint");
			assertTrue(p.distanceTo(GuhwinterNpcs.get(guhmension, "sint")) < 1);
			assertTrue(server.command("/guhs winter npc zeg sint hallo daar").stream().anyMatch(l -> l.contains("hallo daar")));
			// A reply that does not start with "0 " means weg removed at least one NPC, and sint
			// must then be gone.
			assertTrue(!server.command("/guhs winter npc weg").get(0).startsWith("0 "));
			assertNull(GuhwinterNpcs.get(guhmension, "sint"));
		} finally {
			server.command("/guhs winter npc fase echt");
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void hoentjeSceneLetsAHenCrossBeforeThePlayer() {
		// Counts Hoentje entities near the player before the scene, so the check needs exactly one
		// more afterwards whatever earlier tests left.
		int voor = near(Hoentje.class).size();
		assertEquals(List.of("Daar gaat een waterhoen! (scène)"), server.command("/guhs winter hoentje scene waterhoen"));
		assertEquals(voor + 1, near(Hoentje.class).size());
	}

	private static <T extends Entity> List<T> near(Class<T> type) {
		// Searches the player's bounding box grown by 32 blocks on every side.
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(32));
	}

	/**
	 * The second column is the simple class name of the payload the command must send. Both
	 * tekenen rows expect a class named Open.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"/guhs winter spellen race open|RaceOpen",
			"/guhs winter spellen winkel|WinkelOpen",
			"/guhs winter spellen olie|OlieOpen",
			"/guhs winter tekenen kerstboom|Open",
			"/guhs winter tekenen lootje|Open"})
	void spellenOpenTheirGameOnThePlayersScreen(String command, String payload) {
		server.command("/guhs winter datum 2026-12-01");
		// Matching on getSimpleName avoids importing the payload classes, and anyMatch lets the
		// command send other payloads as well.
		assertTrue(payloads(command).stream().anyMatch(m -> m.getClass().getSimpleName().equals(payload)), command);
	}

	@Test
	void spellenRaceScoreCountsARunAndWisClearsTheBoard() {
		server.command("/guhs winter datum 2026-12-01");
		// Clearing the race board first makes the first score of 100 take place 1 as a record. The
		// lower 50 then ends in "plaats 0", and after a second wis the same 50 is again place 1
		// and a record.
		server.command("/guhs winter spellen wis race");
		assertTrue(tail(server.command("/guhs winter spellen race score 100 5")).get(0).endsWith("plaats 1, RECORD"));
		assertTrue(tail(server.command("/guhs winter spellen race score 50 5")).get(0).endsWith("plaats 0"));
		server.command("/guhs winter spellen wis race");
		assertTrue(tail(server.command("/guhs winter spellen race score 50 5")).get(0).endsWith("plaats 1, RECORD"));
		// Clears the first-time flags these scores set, which
		// spellenVergeetForgetsThePlayersFirstTimes relies on.
		server.command("/guhs winter spellen vergeet");
	}

	@Test
	void spellenLetterGivesAChocolateLetter() {
		var p = server.player();
		// Clearing before the command means a non-empty inventory proves letter gave an item;
		// clearing after keeps it out of later tests.
		p.getInventory().clearContent();
		server.command("/guhs winter spellen letter Piet");
		assertTrue(!p.getInventory().isEmpty());
		p.getInventory().clearContent();
	}

	@Test
	void tekenenAlbumGivesTheChristmasAlbum() {
		var p = server.player();
		p.getInventory().clearContent();
		server.command("/guhs winter tekenen album");
		assertTrue(has(TekenenFeature.KERSTALBUM.get()));
		p.getInventory().clearContent();
	}

	@Test
	void tekenenKaartjesSetsHowManyCardsHangInTheTree() {
		// KAARTJES_MAX is a mutable static, so its value is saved and put back in finally,
		// whatever the command did.
		int was = KerstboomTekeningen.KAARTJES_MAX;
		try {
			server.command("/guhs winter tekenen kaartjes 3");
			assertEquals(3, KerstboomTekeningen.KAARTJES_MAX);
		} finally {
			KerstboomTekeningen.KAARTJES_MAX = was;
		}
	}

	@Test
	void tekenenItemGivesTheDrawingOfTheIdAndWantsAUuid() {
		var p = server.player();
		p.getInventory().clearContent();
		java.util.UUID id = java.util.UUID.randomUUID();
		server.command("/guhs winter tekenen item " + id);
		// The drawing must carry a TEKENING_REF component whose id equals the random UUID passed
		// in.
		assertTrue(p.getInventory().contains(s -> s.is(TekenenFeature.TEKENING.get()) && id.equals(s.get(TekenenFeature.TEKENING_REF.get()).id())));
		// A non-UUID argument gives this single reply line.
		assertEquals(List.of("Geen geldige UUID"), server.command("/guhs winter tekenen item abc"));
		p.getInventory().clearContent();
	}

	@Test
	void npcLosReleasesTheNpcAndLoopLetsHimWalkToThePlayer() {
		// Tries each name from namen() with "npc hier" until one spawns as a WinterGuh. The stream
		// is lazy, so it stops at the first match, and orElseThrow fails the test if no name gives
		// one.
		String naam = GuhwinterNpcs.namen().stream()
				.filter(n -> { server.command("/guhs winter npc hier " + n); return GuhwinterNpcs.get(server.level(), n) instanceof WinterGuh; })
				.findFirst().orElseThrow();
		WinterGuh npc = (WinterGuh) GuhwinterNpcs.get(server.level(), naam);
		// Right after "npc hier" the NPC is vast; los clears that, and loop sets it again.
		assertTrue(npc.isVast());
		server.command("/guhs winter npc los " + naam);
		assertTrue(!npc.isVast());
		server.command("/guhs winter npc loop " + naam);
		assertTrue(npc.isVast());
		npc.discard();
	}

	@Test
	void verhaalStapSetsTheChapterStepAndResetGoesBack() {
		server.command("/guhs winter datum 2026-12-01");
		// Step 2 of 6 is set for Dev in the sint chapter and then shows up in toon. After reset,
		// the second toon line (the first is the heading) starts at step 0/6.
		assertEquals(List.of("sint of Dev is now at step 2/6"), server.command("/guhs winter verhaal stap Dev sint 2"));
		assertTrue(server.command("/guhs winter verhaal toon Dev").contains("  sint: step 2/6 (2)"));
		server.command("/guhs winter verhaal reset Dev");
		assertTrue(server.command("/guhs winter verhaal toon Dev").get(1).startsWith("  sint: step 0/6"));
	}

	@Test
	void verhaalSchoenNachtLetsANightPass() {
		assertEquals(List.of("schoentje: a night passed for Dev"), server.command("/guhs winter verhaal schoen nacht Dev"));
	}

	/**
	 * Sets blok on every block in the layer of midden whose larger x or z distance from midden is
	 * at least binnen and at most buiten. With binnen 14 and buiten 48, an offset of (20, 3) is
	 * set, while (5, 10) has distance 10 and is left alone, so a 27 by 27 square around midden
	 * stays as it was.
	 */
	private static void vloer(BlockPos midden, int binnen, int buiten, BlockState blok) {
		for (BlockPos b : BlockPos.betweenClosed(midden.offset(-buiten, 0, -buiten), midden.offset(buiten, 0, buiten))) {
			if (Math.max(Math.abs(b.getX() - midden.getX()), Math.abs(b.getZ() - midden.getZ())) >= binnen) server.level().setBlockAndUpdate(b, blok);
		}
	}

	@Test
	void hoentjeZoekPutsAnAlpineHenOnSnowAroundThePlayer() {
		// The ring is laid one block below the player's feet.
		BlockPos onder = server.player().blockPosition().below();
		vloer(onder, 14, 48, Blocks.SNOW_BLOCK.defaultBlockState());
		try {
			int voor = server.level().getEntitiesOfClass(Hoentje.class, server.player().getBoundingBox().inflate(64)).size();
			assertTrue(server.command("/guhs winter hoentje zoek").get(0).startsWith("Een alpinehoen op "));
			// Compares against the count taken before the command, inside a 64-block box, so it
			// asks for exactly one new hen.
			assertEquals(voor + 1, server.level().getEntitiesOfClass(Hoentje.class, server.player().getBoundingBox().inflate(64)).size());
		} finally {
			// The ring is set to air in cleanup, not to whatever blocks were there before.
			vloer(onder, 14, 48, Blocks.AIR.defaultBlockState());
		}
	}

	@Test
	void lootjesTekenOpensTheDrawingForTheLotWhileBuildingIsOpen() {
		server.command("/guhs winter datum 2026-11-20");
		try {
			server.command("/guhs winter lootjes reset");
			server.command("/guhs winter lootjes nep Anna");
			server.command("/guhs winter lootjes erbij");
			server.command("/guhs winter lootjes trek");
			// Just after trek, on the November date, teken answers with the dicht key. Once the
			// date moves into December the same command sends an Open payload.
			assertEquals(List.of("guhwinter.lootjes.teken.dicht"), server.command("/guhs winter lootjes teken"));
			server.command("/guhs winter datum 2026-12-02");
			assertTrue(payloads("/guhs winter lootjes teken").stream().anyMatch(m -> m.getClass().getSimpleName().equals("Open")));
		} finally {
			server.command("/guhs winter lootjes reset");
		}
	}

	@Test
	void spellenPlaatsSetsTheGamesOnTheSquareAndWegTakesThemAway() {
		server.command("/guhs winter datum 2026-12-01");
		// The patterns need a count with no leading zero, so a reply of 0 blokken fails both
		// checks.
		assertTrue(server.command("/guhs winter spellen plaats").get(0).matches("\\[winter spellen\\] .*[1-9][0-9]* blokken gezet"));
		assertTrue(server.command("/guhs winter spellen weg").get(0).matches("\\[winter spellen\\] [1-9][0-9]* blokken weggehaald"));
	}

	@Test
	void spellenSchaatsStartLendsSkatesAndStartsTheRoundAndASecondStartStops() {
		server.command("/guhs winter datum 2026-12-01");
		var p = server.player();
		p.getInventory().clearContent();
		server.command("/guhs winter spellen schaats start");
		// The first start lends skates, so the inventory is no longer empty, and begins the round;
		// a second start toggles the round off.
		assertTrue(Schaatsrondje.bezig(p) && !p.getInventory().isEmpty());
		server.command("/guhs winter spellen schaats start");
		assertTrue(!Schaatsrondje.bezig(p));
		p.getInventory().clearContent();
	}

	@Test
	void spellenSchaatsTijdPaysPepernotenForARound() {
		server.command("/guhs winter datum 2026-12-01");
		String regel = tail(server.command("/guhs winter spellen schaats tijd 200")).get(0);
		// The pattern demands a positive pepernoten count with no leading zero.
		assertTrue(regel.matches("\\[winter spellen\\] schaats: [1-9][0-9]* pepernoten"), regel);
	}

	@Test
	void spellenVergeetForgetsThePlayersFirstTimes() {
		server.command("/guhs winter datum 2026-12-01");
		server.command("/guhs winter spellen race score 10 1");
		// The second score must not repeat the first-time key. After vergeet the key comes back,
		// and the closing vergeet leaves the flags clear for later tests.
		assertTrue(!server.command("/guhs winter spellen race score 10 1").contains("gui.guhs.guhwinter_spellen.race.eerste"));
		server.command("/guhs winter spellen vergeet");
		assertTrue(server.command("/guhs winter spellen race score 10 1").contains("gui.guhs.guhwinter_spellen.race.eerste"));
		server.command("/guhs winter spellen vergeet");
	}

	@Test
	void verhaalScenePlaysTheSceneToItsEnd() {
		server.command("/guhs winter datum 2026-12-01");
		var p = server.player();
		assertEquals(List.of("playing intocht for Dev (no step changes)"), server.command("/guhs winter verhaal scene intocht"));
		// The scene is running right after the command.
		assertTrue(Cutscenes.bezig(p));
		// the player has no client to show it: the scene ends on the next tick, as seen
		server.tick(1);
		assertTrue(!Cutscenes.bezig(p) && Cutscenes.gezien(p, "guhwinter_intocht"));
	}
}
