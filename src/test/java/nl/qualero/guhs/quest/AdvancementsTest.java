/*
 * Checks that mod advancements are granted by console commands, reading grant state through a
 * helper that looks each advancement up on the running server. Both tests share one server and its
 * player.
 */
package nl.qualero.guhs.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.Guhs;

/** The mod's advancements, loaded from its data at the start and granted by what the player does. */
class AdvancementsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	/**
	 * A missing advancement id gives false rather than an error, so a misspelt id reads as "not
	 * granted".
	 */
	private static boolean heeft(ServerPlayer p, String id) {
		var holder = server.server().getAdvancements().get(Guhs.id(id));
		return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
	}

	@Test
	void theFtbRecruitStepGivenOnTheConsoleShowsAsDone() {
		// Expects "nog niet" first, so the recruit step must not already have been given in this
		// run; the tests share one player.
		assertTrue(String.join("\n", server.command("/guhs vadsrijk ftb status")).contains("rekruut (hq05_klodderreus): nog niet"));
		server.command("/guhs vadsrijk ftb geef rekruut");
		assertTrue(heeft(server.player(), "quest/vr_ftb_rekruut"));
		assertTrue(String.join("\n", server.command("/guhs vadsrijk ftb status")).contains("rekruut (hq05_klodderreus): af"));
	}

	@Test
	void aMaagwandLayerGivesTheLayersAdvancementsUpToIt() {
		server.command("/guhs maagwand laag 3");
		var p = server.player();
		// Setting layer 3 also grants layer 2, but never the layer above.
		assertTrue(heeft(p, "quest/maagwand_laag2") && heeft(p, "quest/maagwand_laag3"));
		assertFalse(heeft(p, "quest/maagwand_laag4"));
	}
}
