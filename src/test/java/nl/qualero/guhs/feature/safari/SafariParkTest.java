/*
 * Types the safari commands on a StandInServer shared by the class and checks their effect on
 * SafariMunten, SafariSpeler, SafariOpslag and the safari level, and fires the camera at a placed
 * SafariDier. The tests share one SafariOpslag and one player, so those that move the player or
 * switch debug state put it back in finally blocks. bouwPark lets the server tick until the
 * builder reports done, and the animal test builds only when the saved build is older than
 * ParkData's version.
 */
package nl.qualero.guhs.feature.safari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/** The safari's commands as the player types them (its coins, quests, park, animals and debug), and its camera. */
class SafariParkTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void safariMuntenSetsTheBalanceAndWisClearsIt() {
		server.command("/guhs safari munten 35");
		assertEquals(35, SafariMunten.saldo(server.player()));
		server.command("/guhs safari wis");
		assertEquals(0, SafariMunten.saldo(server.player()));
	}

	@Test
	void safariQuestSetsAQuestAndLeegClearsIt() {
		server.command("/guhs safari quest vermomde_guh gevonden");
		// After leeg the quest reads as an empty string, not null.
		assertEquals("gevonden", SafariSpeler.quest(server.server(), server.player().getUUID(), "vermomde_guh"));
		server.command("/guhs safari quest vermomde_guh leeg");
		assertEquals("", SafariSpeler.quest(server.server(), server.player().getUUID(), "vermomde_guh"));
	}

	@Test
	void safariTakesThePlayerToTheParkAndTerugBack() {
		var p = server.player();
		// The position is kept so the finally block can bring the player back to the overworld
		// spot even when an assertion fails.
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			server.command("/guhs safari");
			assertEquals(Safari.DIM, p.level().dimension());
			server.command("/guhs safari terug");
			assertEquals(server.level(), p.level());
		} finally {
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	/** Builds the park (the test plateau while no park.json takes over) until the builder is done. */
	private static void bouwPark() {
		// Ticks in batches of 20 while bezig is not 0, for at most 200 batches, which is 4000
		// ticks; it never fails itself, so an unfinished build shows up in the callers'
		// assertions.
		SafariOpslag s = SafariOpslag.get(server.server());
		for (int i = 0; i < 200 && s.bezig != 0; i++) server.tick(20);
	}

	@Test
	void safariHerbouwBuildsTheParkAgain() {
		SafariOpslag s = SafariOpslag.get(server.server());
		server.command("/guhs safari herbouw");
		// Right after herbouw, bezig holds the ParkData version being built and dierenVoor is 0;
		// once built, bezig is 0 and gebouwd has caught up with the version.
		assertEquals(List.of(ParkData.get().versie, 0), List.of(s.bezig, s.dierenVoor));
		bouwPark();
		assertEquals(List.of(0, ParkData.get().versie), List.of(s.bezig, s.gebouwd));
	}

	@Test
	void safariDierenFillsTheHomesAndDebugNuCountsTheAnimals() {
		SafariOpslag s = SafariOpslag.get(server.server());
		// Builds only when gebouwd lags behind the version, so a park left by an earlier test is
		// reused.
		if (s.gebouwd < ParkData.get().versie) server.command("/guhs safari herbouw");
		bouwPark();
		int generatie = s.generatie;
		server.command("/guhs safari dieren");
		// One batch of 20 ticks after the command must raise generatie by exactly one.
		server.tick(20);
		assertEquals(generatie + 1, s.generatie);
		var dieren = new java.util.ArrayList<SafariDier>();
		Safari.level(server.server()).getAllEntities().forEach(e -> { if (e instanceof SafariDier d && d.isAlive()) dieren.add(d); });
		// Every entry in plekken must be filled by at least one living SafariDier in the safari
		// level.
		assertTrue(dieren.size() >= ParkData.get().plekken.size(), dieren.size() + " dieren");
		server.command("/guhs safari debug meet");
		try {
			server.tick(20);
			List<String> nu = server.command("/guhs safari debug nu");
			// Each line must be a name, spaces, then n= and a count, for example "zebra  n=3 ...";
			// an empty answer fails too.
			assertTrue(!nu.isEmpty() && nu.stream().allMatch(r -> r.matches("\\S+ +n=\\d+ .*")), nu.toString());
		} finally {
			// The wis in finally switches measuring off even when the check above fails.
			server.command("/guhs safari debug wis");
		}
	}

	@Test
	void safariDebugWaarnemerKeepsChunksLoadedUntilWis() {
		var level = Safari.level(server.server());
		server.command("/guhs safari debug waarnemer 0 64 0 1");
		// Nine forced chunks while the observer is on; wis answers with a single line and must
		// release all of them.
		assertEquals(9, level.getForcedChunks().size());
		assertEquals(List.of("Safari debug uit"), server.command("/guhs safari debug wis"));
		assertTrue(level.getForcedChunks().isEmpty());
	}

	@Test
	void safariDebugDierenSwitchesTheLabels() {
		// The same command switches the labels on and then off, so the test ends with them as it
		// found them.
		assertEquals(List.of("Safari debug labels: aan"), server.command("/guhs safari debug dieren"));
		assertEquals(List.of("Safari debug labels: uit"), server.command("/guhs safari debug dieren"));
	}

	@ParameterizedTest
	@CsvSource({
			"/guhs safari status, commands.guhs.safari.status",
			"/guhs safari ritten, commands.guhs.safari.ritten",
			"/guhs safari quests, commands.guhs.safari.quests"})
	void safariReportsAnswerWithTheirText(String command, String reply) {
		// Each report answers with exactly one line, its translation key.
		assertEquals(List.of(reply), server.command(command));
	}

	@Test
	void safariSchemaListsTheDaysMoments() {
		List<String> schema = server.command("/guhs safari schema");
		// One line that begins with the title key and a line break, and contains the voeder key.
		assertTrue(schema.size() == 1 && schema.get(0).startsWith("gui.guhs.safari.schema.titel\n")
				&& schema.get(0).contains("gui.guhs.safari.schema.voeder"), schema.toString());
	}

	@Test
	void theSafariCameraPaysCoinsForTheFirstPhotoOfAnAnimal() {
		var p = server.player();
		var level = server.level();
		SafariDier zebra = SafariFeature.DIER.get().create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
		// The zebra is set to the player's block, then fixed five blocks ahead along the look
		// direction at the player's feet height, so the camera points at it.
		zebra.zet("zebra", "", p.blockPosition(), 8, 0, 0, 0);
		net.minecraft.world.phys.Vec3 voor = p.getEyePosition().add(p.getLookAngle().scale(5));
		zebra.zetVast(new net.minecraft.world.phys.Vec3(voor.x, p.getY(), voor.z));
		level.addFreshEntity(zebra);
		int munten = nl.qualero.guhs.feature.safari.kern.SafariMunten.saldo(p);
		var camera = new net.minecraft.world.item.ItemStack(nl.qualero.guhs.feature.safari.camera.CameraFeature.CAMERA.get());
		p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, camera);
		try {
			// releaseUsing with 0 as the last argument ends a camera use; the balance must then be
			// higher than before.
			camera.getItem().releaseUsing(camera, level, p, 0);
			assertTrue(nl.qualero.guhs.feature.safari.kern.SafariMunten.saldo(p) > munten);
		} finally {
			// Discarded in finally so the zebra does not stay in the level for other tests.
			zebra.discard();
		}
	}
}
