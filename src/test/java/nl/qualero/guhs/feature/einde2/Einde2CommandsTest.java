/*
 * Drives the Einde2 commands through one shared server, started once for the class, and judges
 * each command by what it leaves behind: entity counts, entities of a class near the player, reply
 * lines, story and audio state, and payloads sent. Every test acts on the same level and the same
 * player. So tests that set entities out, move the player or advance a story line undo that in a
 * finally block, and later tests start from the same counts and positions. all() and
 * takeAwayAfter() work as a pair for this: a snapshot of the entities first, then discarding
 * whatever is new. Replies are matched by prefix or substring, so text after the checked part is
 * free to vary.
 */
package nl.qualero.guhs.feature.einde2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.campingmarkt.CampingmarktFeature;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.biomeguhs.Korstbal;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.castschurk.Wezens;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.MeneerKrabguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.vetbootje.Heteluchtballon;
import nl.qualero.guhs.feature.einde2.vetbootje.Vetbootje;
import nl.qualero.guhs.feature.einde2.vetbootje.VetbootjeEntity;
import nl.qualero.guhs.feature.einde2.zwevers.KruimelkwalEntity;
import nl.qualero.guhs.feature.einde2.zwevers.OtterPinguinguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.Walviszicht;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verteller;
import nl.qualero.guhs.registry.ModBlocks;

/** The Einde2 commands as the player types them: its guhs, creatures, cast, music, builds and story. */
class Einde2CommandsTest {
	/**
	 * Shared by every test, so the player and level are the same object in each test, which is why
	 * tests restore what they change.
	 */
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// The game directory property is set before the server starts, so its run files go under
		// target/run.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	/**
	 * Entities of the given class in the player's bounding box grown by 64 blocks on every side;
	 * anything a command sets out farther away is not found.
	 */
	private static <T extends Entity> List<T> near(Class<T> type) {
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(64));
	}

	/**
	 * Snapshot of the entity objects now in the level, kept as a set so takeAwayAfter can test
	 * membership for each entity.
	 */
	private static Set<Entity> all() {
		Set<Entity> all = new HashSet<>();
		server.level().getAllEntities().forEach(all::add);
		return all;
	}

	/** Takes away the entities that came after {@code before}; gives their simple class names. */
	private static List<String> takeAwayAfter(Set<Entity> before) {
		List<Entity> added = new ArrayList<>();
		// The player is skipped even though he is in no snapshot taken before he was tracked, so a
		// cleanup never discards the player the tests run as.
		for (Entity e : server.level().getAllEntities()) if (!before.contains(e) && e != server.player()) added.add(e);
		// Every new entity is discarded, not only the one a test looks for, so mounts, helpers and
		// followers a command set out go too.
		added.forEach(Entity::discard);
		// Simple names let tests compare against plain strings such as VetbootjeEntity without
		// importing each class.
		return added.stream().map(e -> e.getClass().getSimpleName()).toList();
	}

	/** Runs the command; gives the simple class names of the entities it set out, and takes those away again. */
	private static List<String> setsOut(String command) {
		// Snapshot, then command, then cleanup: taking the snapshot after the command would count
		// nothing as added.
		Set<Entity> before = all();
		server.command(command);
		return takeAwayAfter(before);
	}

	private static String reply(String command) {
		// All reply lines are joined with newlines, so startsWith checks see the first line and
		// contains checks see every line.
		return String.join("\n", server.command(command));
	}

	/**
	 * Counts by walking the Iterable from getAllEntities; the player is in the count, which
	 * cancels out because tests only compare counts before and after.
	 */
	private static int entities() {
		int n = 0;
		for (Entity e : server.level().getAllEntities()) n++;
		return n;
	}

	@Test
	void biomeguhsZetPutsTheOuterGuhDown() {
		// korstguh is accepted here, while the next test shows sponsguh is refused.
		server.command("/guhs einde2 biomeguhs zet korstguh");
		assertTrue(near(GuhEntity.class).stream().anyMatch(g -> g.getVariant() == GuhVariant.KORSTGUH));
	}

	@Test
	void biomeguhsZetRefusesAGuhFromInside() {
		int before = entities();
		// The refusal is the single reply line, a translation key, and the entity count must not
		// change.
		assertEquals(List.of("gui.guhs.einde2_biomeguhs.commando.niets"), server.command("/guhs einde2 biomeguhs zet sponsguh"));
		assertEquals(before, entities());
	}

	@Test
	void castSchurkToonSetsTheCastOutAndWegTakesItAway() {
		int before = entities();
		List<String> reply = server.command("/guhs einde2 cast_schurk toon");
		// The number of creatures set out is read from word index 2 of the first reply line, e.g.
		// a third word of 12 gives n = 12, and the level must then hold exactly 12 more entities.
		int n = Integer.parseInt(reply.get(0).split(" ")[2]);
		// n > 0 rules out a reply that sets nothing out, which would also leave the count
		// unchanged.
		assertTrue(n > 0 && entities() == before + n, reply + ": " + (entities() - before));
		server.command("/guhs einde2 cast_schurk weg");
		// weg must take away exactly what toon added, no more and no fewer.
		assertEquals(before, entities());
	}

	@Test
	void aWalkingCastCreatureStrollsAndAFishDoesNotLook() {
		// Both creatures are created but never added to the level, so nothing needs discarding
		// afterwards.
		CastWezen bosco = E2CastSchurkFeature.type(Wezens.BOSCO).create(server.level(), EntitySpawnReason.COMMAND);
		CastWezen vis = E2CastSchurkFeature.type(Wezens.MAANVIS).create(server.level(), EntitySpawnReason.COMMAND);
		assertTrue(bosco.goalSelector.getAvailableGoals().stream().anyMatch(w -> w.getGoal() instanceof WaterAvoidingRandomStrollGoal));
		// An empty goal list means the MAANVIS creature gets no goals at all, not only no stroll.
		assertTrue(vis.goalSelector.getAvailableGoals().isEmpty());
	}

	@Test
	void toonAllesSetsEveryCreatureOutAndWegTakesThemAway() {
		int before = entities();
		List<String> reply = server.command("/guhs einde2 toon alles");
		// Here the count is word index 3 of the first reply line, one word further than in the
		// cast_schurk test.
		int n = Integer.parseInt(reply.get(0).split(" ")[3]);
		assertTrue(n > 0 && entities() == before + n, reply + ": " + (entities() - before));
		server.command("/guhs einde2 toon weg");
		assertEquals(before, entities());
	}

	@Test
	void vetbootjeGeefGivesThePlayerTheBoat() {
		server.command("/guhs einde2 vetbootje geef");
		assertEquals(1, near(VetbootjeEntity.class).size());
	}

	@Test
	void sponsguhWezensGeefGivesThePlayerSponsguh() {
		server.command("/guhs einde2 sponsguh_wezens geef sponsguh");
		assertEquals(1, near(SponsguhEntity.class).size());
	}

	@Test
	void appaGeefGivesTheWhistleAndCallsAppa() {
		server.command("/guhs einde2 appa geef");
		// geef must both put APPA_FLUITJE in the inventory and have exactly one AppaGuhEntity
		// within range.
		assertTrue(server.player().getInventory().contains(s -> s.is(E2AppaFeature.APPA_FLUITJE.get())));
		assertEquals(1, near(AppaGuhEntity.class).size());
	}

	@Test
	void zweversZwermLetsJellyfishFloatAboveThePlayer() {
		int before = near(KruimelkwalEntity.class).size();
		server.command("/guhs einde2 zwevers zwerm");
		// The count before is taken so jellyfish from earlier runs are not counted; at least four
		// new ones must be in range.
		assertTrue(near(KruimelkwalEntity.class).size() >= before + 4);
	}

	@Test
	void bouwLuchtDeurOpensTheWorkshopForEverybodyAndCloses() {
		server.command("/guhs einde2 bouw_lucht deur 1");
		// WERKPLAATS_OPEN is tested as a predicate on the player; deur 1 and deur 0 must switch it
		// both ways for the same player.
		assertTrue(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
		server.command("/guhs einde2 bouw_lucht deur 0");
		assertFalse(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
	}

	@Test
	void audioSpeelPlaysALongPieceAndStopEndsIt() {
		server.command("/guhs einde2 audio speel muziek.lucht_1");
		// E2Audio.moment gives the id of the piece playing for the player, and null once audio
		// stop has run.
		assertEquals("muziek.lucht_1", E2Audio.moment(server.player()));
		server.command("/guhs einde2 audio stop");
		assertNull(E2Audio.moment(server.player()));
	}

	@Test
	void verhaalZetMovesAStoryLineOn() {
		server.command("/guhs einde2 verhaal zet vetbootje 2");
		// Story progress reads back as step/total, so zet vetbootje 2 shows up as 2/3.
		assertTrue(server.command("/guhs einde2 verhaal stand").contains("  vetbootje: 2/3"));
	}

	@Test
	void h1GaKaasbolPutsThePlayerInTheGuheinde() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		// The finally wipes the h1 line and brings the player back to his saved spot in
		// server.level(), even when the dimension check fails.
		try {
			server.command("/guhs einde2 h1 ga kaasbol");
			// p.level() is read after the command, because teleporting into another dimension
			// changes it.
			assertEquals(GuheindeFeature.GUHEINDE, p.level().dimension());
		} finally {
			server.command("/guhs einde2 h1 wis");
			// Teleports into the main level at the saved coordinates, with no relative flags and
			// zero yaw and pitch.
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 hier|einde2 hier ",
			"/guhs einde2 audio lijst|muziek: [lucht_1] [lucht_2]",
			"/guhs einde2 audio lied|Miroh's lied, 81 s",
			"/guhs einde2 sponsguh audio lijst|muziek: [bikinibodem_1] [bikinibodem_2]",
			"/guhs einde2 sponsguh audio lied guhfy_guhber|guhfy_guhber: 1088 ticks (54.4 s)",
			"/guhs einde2 h2 stand|guhvatar_water: step ",
			"/guhs einde2 geestspel stand|geest_witte_lotus: ",
			"/guhs einde2 ballon stand|vredesballon: step ",
			"/guhs einde2 sponsguh d1stad stand|d1stad: step ",
			"/guhs einde2 sponsguh d1recept stand|d1recept: step ",
			"/guhs einde2 sponsguh zij stand|sp_zij: open=",
			"/guhs einde2 sponsguh poort|Sponsguh gate: open=",
			"/guhs einde2 sponsguh poort uitleg|gui.guhs.einde2_sp_verhaal.poort.1",
			"/guhs einde2 verhaal open ba_sing_guh|ba_sing_guh: unlocked " })
	void commandsThatAnswerWithText(String command, String answer) {
		// The expected text is only a prefix, so whatever follows it, such as the rest after step
		// or open=, depends on state and is not checked.
		assertTrue(reply(command).startsWith(answer), command + ": " + reply(command));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"/guhs einde2 h3 ga kamp|/guhs einde2 verhaal stand|guhvatar_aarde: 9/15|/guhs einde2 h3 wis|guhvatar_aarde: 0/15",
			"/guhs einde2 h4 ga kamp|/guhs einde2 verhaal stand|guhvatar_vuur: 6/12|/guhs einde2 h4 wis|guhvatar_vuur: 0/12",
			"/guhs einde2 verhaal zet mika_kok 3|/guhs einde2 verhaal stand|mika_kok: 3/5|/guhs einde2 verhaal wis mika_kok|mika_kok: 0/5",
			"/guhs einde2 trap5 ga bestel|/guhs einde2 trap5 stand|werktuigguh 3/9|/guhs einde2 trap5 wis|werktuigguh 0/9",
			"/guhs einde2 geestspel ga bumi|/guhs einde2 geestspel stand|geest_witte_lotus: 2/6|/guhs einde2 geestspel wis|geest_witte_lotus: 0/6",
			"/guhs einde2 sponsguh ga sponsguh_kroon 3|/guhs einde2 sponsguh stand|sponsguh_kroon: stap 3/12|/guhs einde2 sponsguh wis|sponsguh_kroon: stap 0/12",
			"/guhs einde2 verhaal zet guhvatar_water 5|/guhs einde2 h2 stand|guhvatar_water: step 5 |/guhs einde2 h2 wis|guhvatar_water: step 0 ",
			"/guhs einde2 verhaal zet omashguh 2|/guhs einde2 verhaal stand|omashguh: 2/5|/guhs einde2 zij wis|omashguh: 0/5",
			"/guhs einde2 verhaal zet leegtewalvis 2|/guhs einde2 verhaal stand|leegtewalvis: 2/4|/guhs einde2 reizen wis|leegtewalvis: 0/4",
			"/guhs einde2 verhaal zet vredesballon 3|/guhs einde2 ballon stand|vredesballon: step 3/7|/guhs einde2 ballon wis|vredesballon: step 0/7" })
	void gaSetsAStepAndWisForgetsIt(String ga, String stand, String after, String wis, String wiped) {
		// Each row gives a command that sets a step, a command that reads the state, the text
		// expected then, a command that wipes it and the text expected after that; e.g. h4 ga kamp
		// reads back guhvatar_vuur: 6/12 and h4 wis brings it to 0/12.
		Set<Entity> before = all();
		try {
			server.command(ga);
			assertTrue(reply(stand).contains(after), ga + ": " + reply(stand));
			server.command(wis);
			assertTrue(reply(stand).contains(wiped), wis + ": " + reply(stand));
		} finally {
			// wis alles and takeAwayAfter clear the story state and any creatures the ga command
			// set out, so the next row starts fresh.
			server.command("/guhs einde2 verhaal wis alles");
			takeAwayAfter(before);
		}
	}

	@Test
	void h4WinWinsTheStepAtHand() {
		Set<Entity> before = all();
		try {
			server.command("/guhs einde2 h4 ga kamp");
			server.command("/guhs einde2 h4 win");
			// ga kamp puts guhvatar_vuur at 6/12, as in the table above; win must move it exactly
			// one step, to 7/12.
			assertTrue(reply("/guhs einde2 verhaal stand").contains("guhvatar_vuur: 7/12"), reply("/guhs einde2 verhaal stand"));
		} finally {
			server.command("/guhs einde2 verhaal wis alles");
			takeAwayAfter(before);
		}
	}

	@Test
	void trap5ProjectSetsAProjectAndWisForgetsIt() {
		server.command("/guhs einde2 trap5 project p_aarde");
		// The project is listed under projecten by its id; after trap5 wis the id must be gone
		// from the whole reply.
		assertTrue(reply("/guhs einde2 trap5 stand").contains("projecten: p_aarde"));
		server.command("/guhs einde2 trap5 wis");
		assertFalse(reply("/guhs einde2 trap5 stand").contains("p_aarde"));
	}

	@Test
	void verhaalVlagSetsAndClearsAFlag() {
		server.command("/guhs einde2 verhaal vlag omashguh geleerd aan");
		// A set flag shows in brackets after the step count, here 0/5 [geleerd]; after uit that
		// exact text must be gone.
		assertTrue(reply("/guhs einde2 verhaal stand").contains("omashguh: 0/5 [geleerd]"));
		server.command("/guhs einde2 verhaal vlag omashguh geleerd uit");
		assertFalse(reply("/guhs einde2 verhaal stand").contains("omashguh: 0/5 [geleerd]"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 audio plek aarde|/guhs einde2 audio plek|/guhs einde2 audio wis",
			"/guhs einde2 sponsguh audio plek schelpenstad|/guhs einde2 sponsguh audio plek|/guhs einde2 sponsguh audio plek wereld" })
	void audioPlekForcesAMusicArea(String zet, String vraag, String los) {
		// The area is the last word of the zet command, e.g. aarde or schelpenstad.
		String gebied = zet.substring(zet.lastIndexOf(' ') + 1);
		server.command(zet);
		// The reply shows the forced area next to what the world itself says, and the world says
		// geen at the player's spot, so only the forced part moves.
		assertTrue(reply(vraag).contains("gebied: " + gebied + " (de wereld zegt: geen)"), reply(vraag));
		// Each row has its own release command: audio wis for the first row, plek wereld for the
		// sponsguh row.
		server.command(los);
		assertTrue(reply(vraag).contains("gebied: geen (de wereld zegt: geen)"), reply(vraag));
	}

	@Test
	void sponsguhAudioSpeelPlaysAMomentAndStopEndsIt() {
		server.command("/guhs einde2 sponsguh audio speel moment.cycloop");
		// SpAudio.moment mirrors E2Audio.moment for the sponsguh audio: the id while playing, null
		// after stop.
		assertEquals("moment.cycloop", SpAudio.moment(server.player()));
		server.command("/guhs einde2 sponsguh audio stop");
		assertNull(SpAudio.moment(server.player()));
	}

	@Test
	void zweversWalviszichtTurnsTheWhaleSightOnAndOff() {
		server.command("/guhs einde2 zwevers walviszicht aan");
		assertTrue(Walviszicht.ziet(server.player()));
		server.command("/guhs einde2 zwevers walviszicht uit");
		assertFalse(Walviszicht.ziet(server.player()));
	}

	@Test
	void trap5DeurOpensTheWorkshopAndGivesItBackToTheStory() {
		server.command("/guhs einde2 trap5 deur aan");
		// trap5 deur aan and uit drive the same WERKPLAATS_OPEN check as bouw_lucht deur 1 and 0.
		assertTrue(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
		server.command("/guhs einde2 trap5 deur uit");
		assertFalse(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 mikas toon|EnderMikaEntity",
			"/guhs einde2 zwevers rij|OtterPinguinguhEntity",
			"/guhs einde2 vetbootje leen|VetbootjeEntity",
			"/guhs einde2 sponsguh_wezens draag|DavidHasselguhEntity",
			"/guhs einde2 sponsguh_wezens cast|MeneerKrabguhEntity",
			"/guhs einde2 sponsguh d1start brief|Interaction" })
	void commandsThatSetACreatureOut(String command, String creature) {
		// setsOut also discards everything the command set out, so rows leave no creatures behind.
		List<String> out = setsOut(command);
		assertTrue(out.contains(creature), command + ": " + out);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 cast_volk toon|/guhs einde2 cast_volk weg",
			"/guhs einde2 cast_team toon|/guhs einde2 cast_team weg",
			"/guhs einde2 geestwezens ga wan|/guhs einde2 geestwezens wis",
			"/guhs einde2 sponsguh cast rij|/guhs einde2 sponsguh cast weg" })
	void castRowsComeAndGo(String toon, String weg) {
		int before = entities();
		server.command(toon);
		// toon only has to raise the count, but weg must bring it back to exactly the count
		// before.
		assertTrue(entities() > before, toon);
		server.command(weg);
		assertEquals(before, entities(), weg);
	}

	@Test
	void zweversWalvisSetsAWhaleOutAhead() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		// The player is raised to y 250 before the command, and the finally puts him back at the
		// saved height.
		p.teleportTo(server.level(), x, 250, z, Set.of(), 0, 0, false);
		try {
			assertTrue(setsOut("/guhs einde2 zwevers walvis").contains("LeegtewalvisguhEntity"));
		} finally {
			p.teleportTo(server.level(), x, y, z, Set.of(), 0, 0, false);
		}
	}

	@Test
	void zweversSleeLetsTheNearestOtterRide() {
		Set<Entity> before = all();
		server.command("/guhs einde2 zwevers rij");
		// get(0) throws if rij set no otter out within range, failing the test before slee runs.
		OtterPinguinguhEntity otter = near(OtterPinguinguhEntity.class).get(0);
		try {
			server.command("/guhs einde2 zwevers slee");
			assertTrue(otter.isSlee());
		} finally {
			// Removes the otter and anything else rij set out, so later tests do not find it.
			takeAwayAfter(before);
		}
	}

	@Test
	void sponsguhWezensAnimatieAndVlagWorkOnTheNearestCastMember() {
		MeneerKrabguhEntity krab = (MeneerKrabguhEntity) E2SponsguhFeature.type(Cast.MENEER_KRABGUH).create(server.level(), EntitySpawnReason.COMMAND);
		// at the player's own spot, nearer than a cast member that an earlier job set out on the ground beside the player
		krab.snapTo(server.player().getX(), server.player().getY(), server.player().getZ(), 0, 0);
		// The crab is added to the level so the commands can find it; it is discarded in the
		// finally because it is in no before snapshot.
		server.level().addFreshEntity(krab);
		try {
			server.command("/guhs einde2 sponsguh_wezens animatie tel_geld");
			assertEquals("tel_geld", krab.animatie());
			// vlag true is read back through isBevroren on the same entity.
			server.command("/guhs einde2 sponsguh_wezens vlag true");
			assertTrue(krab.isBevroren());
		} finally {
			krab.discard();
		}
	}

	@Test
	void vetbootjeStelPaintsTheBoat() {
		server.command("/guhs einde2 vetbootje geef");
		server.command("/guhs einde2 vetbootje stel blue ster");
		// Vetbootje.geladen gives the player's boat; stel blue ster must set its dye colour to
		// BLUE and its sail id to ster.
		VetbootjeEntity boot = Vetbootje.geladen(server.player());
		assertEquals(DyeColor.BLUE, boot.kleur());
		assertEquals("ster", boot.zeil().id());
	}

	@Test
	void audioBoekGivesTheMusicBooklet() {
		server.command("/guhs einde2 audio boek");
		assertTrue(server.player().getInventory().contains(s -> s.is(Items.WRITTEN_BOOK)));
	}

	@Test
	void vetbootjeBallonGivesTheBalloon() {
		server.command("/guhs einde2 vetbootje ballon");
		assertTrue(Heteluchtballon.heeft(server.player()));
	}

	@Test
	void ballonZakjeMakesTodaysBagReady() {
		try {
			// vredesballon is put at step 7 first, and after zakje the stand must report the bag
			// ready.
			server.command("/guhs einde2 verhaal zet vredesballon 7");
			server.command("/guhs einde2 ballon zakje");
			assertTrue(reply("/guhs einde2 ballon stand").contains("bag ready true"));
		} finally {
			server.command("/guhs einde2 ballon wis");
		}
	}

	@Test
	void d2finaleKlaarEndsPartTwoWithItsRewards() {
		Set<Entity> before = all();
		try {
			// The reply is a list of lines, and one of them must equal the done message exactly.
			List<String> reply = server.command("/guhs einde2 sponsguh d2finale klaar");
			assertTrue(reply.contains("d2finale: part 2 done, rewards given"), reply.toString());
			// After klaar the sponsguh_kroon line stands at its last step, 12 of 12, marked begun
			// and DONE.
			assertTrue(reply("/guhs einde2 sponsguh stand").contains("sponsguh_kroon: stap 12/12 begun DONE"));
		} finally {
			// Both the sponsguh wipe and the full story wipe run, then any rewards set out as
			// entities are taken away.
			server.command("/guhs einde2 sponsguh wis");
			server.command("/guhs einde2 verhaal wis alles");
			takeAwayAfter(before);
		}
	}

	@Test
	void geestwezensAnimLetsTheSpiritsRoundThePlayerPlay() {
		try {
			server.command("/guhs einde2 geestwezens ga echo");
			// The whole reply must be this one line, its number 11 included, after ga echo.
			assertEquals(List.of("einde2 geestwezens anim praat: 11"), server.command("/guhs einde2 geestwezens anim praat"));
		} finally {
			server.command("/guhs einde2 geestwezens wis");
		}
	}

	@Test
	void appaMomoGivesMomoAndThuisLeavesHerAtHome() {
		server.command("/guhs einde2 appa momo");
		assertTrue(Momo.heeft(server.player()));
		server.command("/guhs einde2 appa thuis true");
		// thuis true sets Momo's place to THUIS; thuis false must move it off THUIS, to whatever
		// place that is.
		assertEquals(Momo.THUIS, Momo.plek(server.player()));
		server.command("/guhs einde2 appa thuis false");
		assertFalse(Momo.THUIS.equals(Momo.plek(server.player())));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 vetbootje geef|/guhs einde2 vetbootje roep|VetbootjeEntity",
			"/guhs einde2 sponsguh_wezens geef gerrit|/guhs einde2 sponsguh_wezens roep gerrit|GerritEntity",
			"/guhs einde2 appa geef|/guhs einde2 appa roep|AppaGuhEntity" })
	void roepBringsTheOwnCompanionBack(String geef, String roep, String creature) {
		server.command(geef);
		// The companion is found by simple class name among all entities in range; orElseThrow
		// fails the test if geef set none out.
		Entity maatje = near(Entity.class).stream().filter(e -> e.getClass().getSimpleName().equals(creature)).findFirst().orElseThrow();
		// Moved 40 blocks along x, so being within 10 blocks afterwards can only come from roep.
		maatje.teleportTo(server.player().getX() + 40, server.player().getY(), server.player().getZ());
		server.command(roep);
		assertTrue(maatje.distanceTo(server.player()) < 10, creature + " " + maatje.distanceTo(server.player()));
	}

	@Test
	void sponsguhWezensMobielSetsTheBurgerMobileOutAndRuimopTakesItAway() {
		server.command("/guhs einde2 sponsguh_wezens mobiel");
		// Found by simple class name, since the class is not imported; after ruimop none may be
		// left in range.
		assertTrue(near(Entity.class).stream().anyMatch(e -> e.getClass().getSimpleName().equals("KnabbelburgermobielEntity")));
		server.command("/guhs einde2 sponsguh_wezens ruimop");
		assertTrue(near(Entity.class).stream().noneMatch(e -> e.getClass().getSimpleName().equals("KnabbelburgermobielEntity")));
	}

	@Test
	void biomeguhsTrucRollsTheOwnKorstguhUp() {
		server.command("/guhs einde2 biomeguhs zet korstguh");
		server.command("/guhs einde2 biomeguhs truc");
		// Takes the nearest KORSTGUH owned by this player, so a korstguh set out by another test
		// or owned by someone else is not picked.
		GuhEntity guh = near(GuhEntity.class).stream().filter(g -> g.getVariant() == GuhVariant.KORSTGUH && g.isOwnedBy(server.player()))
				.min(java.util.Comparator.comparingDouble(g -> g.distanceToSqr(server.player()))).orElseThrow();
		assertTrue(Korstbal.opgerold(guh));
	}

	@Test
	void d1stadKwalCatchesAJellyInTheGame() {
		Set<Entity> before = all();
		try {
			server.command("/guhs einde2 sponsguh d1stad spel kwallen");
			server.command("/guhs einde2 sponsguh d1stad kwal");
			// One kwal after starting the kwallen game reads back as 1 of 8.
			assertTrue(reply("/guhs einde2 sponsguh d1stad stand").contains("kwallen=1/8"), reply("/guhs einde2 sponsguh d1stad stand"));
		} finally {
			server.command("/guhs einde2 sponsguh wis");
			server.command("/guhs einde2 verhaal wis alles");
			takeAwayAfter(before);
		}
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 h3 paisho|H3Payloads$Stand", "/guhs einde2 reizen ga fluit|E2ReizenPayloads$Bestemmingen" })
	void commandsThatOpenAScreen(String command, String payload) {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		Set<Entity> before = all();
		List<CustomPacketPayload> sent;
		try {
			// SentPayloads.during collects what is sent while the command runs; the finally then
			// undoes riding, new entities, position and story before anything is checked.
			sent = SentPayloads.during(() -> server.command(command));
		} finally {
			// The player is taken off any mount before takeAwayAfter discards the entities the
			// command set out.
			p.stopRiding();
			takeAwayAfter(before);
			p.teleportTo(server.level(), x, y, z, Set.of(), 0, 0, false);
			server.command("/guhs einde2 verhaal wis alles");
		}
		// Matched on the end of the full class name, e.g. .H3Payloads$Stand for a nested class,
		// since these payload classes are not imported.
		assertTrue(sent.stream().anyMatch(m -> m.getClass().getName().endsWith("." + payload)), sent.toString());
	}

	@ParameterizedTest
	@CsvSource({ "/guhs einde2 zij scene gedicht", "/guhs einde2 reizen scene walvis" })
	void sceneCommandsPlayTheirScene(String command) {
		server.command(command);
		assertTrue(Cutscenes.bezig(server.player()), command);
		// the player has no client to show it: the scene ends on the next tick
		server.tick(1);
		assertTrue(!Cutscenes.bezig(server.player()), command);
	}

	@Test
	void d1startKaartShowsTheStoryCard() {
		server.command("/guhs einde2 sponsguh d1start kaart");
		assertTrue(Verteller.bezig(server.player()));
		// Ticks in steps of 20, at most 50 times or 1000 ticks in all, until the story card ends,
		// so it is not left running for later tests; the loop asserts nothing.
		for (int i = 0; i < 50 && Verteller.bezig(server.player()); i++) server.tick(20);
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs einde2 deco toon kasteel|geen bouwsel kasteel",
			"/guhs einde2 vesting stuk kasteel|Geen stuk einde2_vesting/kasteel",
			"/guhs einde2 audio plek kasteel|Onbekend gebied kasteel",
			"/guhs einde2 sponsguh audio speel kasteel|Geen geluid kasteel (zie /guhs einde2 sponsguh audio lijst)",
			"/guhs einde2 sponsguh d1start scene kasteel|d1start: no scene kasteel (" })
	void unknownNamesAreRefused(String command, String answer) {
		// Each reply must start with a refusal naming kasteel; the d1start row stops at the
		// opening bracket, so the rest of that line is not checked.
		assertTrue(reply(command).startsWith(answer), command + ": " + reply(command));
	}

	@Test
	void appaVliegFliesAppaAndStopHaltsHer() {
		server.command("/guhs einde2 appa geef");
		try {
			// The target ~10 ~ ~ is relative: ten blocks along x from the command source.
			server.command("/guhs einde2 appa vlieg ~10 ~ ~");
			assertTrue(Appa.vliegt(server.player()));
			server.command("/guhs einde2 appa stop");
			assertFalse(Appa.vliegt(server.player()));
		} finally {
			// The player is dismounted whatever the checks gave, in case vlieg left him riding.
			server.player().stopRiding();
		}
	}

	@Test
	void appaWegSendsAppaAwayAndRoepCallsHerBack() {
		server.command("/guhs einde2 appa geef");
		server.command("/guhs einde2 appa weg true");
		// weg true leaves no Appa within range; after weg false, roep must bring exactly one back.
		assertEquals(0, near(AppaGuhEntity.class).size());
		server.command("/guhs einde2 appa weg false");
		server.command("/guhs einde2 appa roep");
		assertEquals(1, near(AppaGuhEntity.class).size());
	}

	@Test
	void sponsguhPoortOpenOpensTheGate() {
		try {
			server.command("/guhs einde2 sponsguh poort open");
			assertTrue(SpVerhaal.open(server.player()));
		} finally {
			server.command("/guhs einde2 verhaal wis alles");
		}
	}

	@Test
	void ballonVulPutsTheWireAndClothOfTheStageInTheBag() {
		var p = server.player();
		int before = p.getInventory().countItem(ModBlocks.GUH_WIRE.get().asItem());
		// Counts before are kept for the wire and for TENTDOEKEN entry 2, the yellow cloth, so
		// stock from earlier tests does not matter.
		Item geel = CampingmarktFeature.TENTDOEKEN.get(2).get();
		int doekVoor = p.getInventory().countItem(geel);
		try {
			server.command("/guhs einde2 verhaal zet vredesballon 1");
			server.command("/guhs einde2 ballon vul");
			// At stage 1, vul must add exactly 64 wire and 128 yellow cloth to what the player
			// already held.
			assertEquals(before + 64, p.getInventory().countItem(ModBlocks.GUH_WIRE.get().asItem()));
			assertEquals(doekVoor + 128, p.getInventory().countItem(geel), "the yellow tent cloth");
		} finally {
			server.command("/guhs einde2 ballon wis");
		}
	}

	@Test
	void sponsguhCastLookAndAnimWorkOnTheCharacterLookedAt() {
		var p = server.player();
		// Yaw 0 and pitch 0 face the player along +z, where patguh stands 3 blocks away turned 180
		// to face back, so it is the character looked at.
		p.setYRot(0);
		p.setXRot(0);
		SponsguhWezen patguh = E2SponsguhFeature.type(Cast.PATGUH).create(server.level(), EntitySpawnReason.COMMAND);
		patguh.snapTo(p.getX(), p.getY(), p.getZ() + 3, 180, 0);
		server.level().addFreshEntity(patguh);
		try {
			server.command("/guhs einde2 sponsguh cast look snor aan");
			// look snor aan and anim zing find patguh only through the player's line of sight,
			// which the rotation above sets.
			assertTrue(patguh.heeftLook("snor"));
			server.command("/guhs einde2 sponsguh cast anim zing");
			assertEquals("zing", patguh.animatie());
		} finally {
			patguh.discard();
		}
	}
}
