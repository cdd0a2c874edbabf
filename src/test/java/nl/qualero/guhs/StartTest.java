/*
 * Starts a server with the mod once for the class and checks the loaded mod list, the reply to a
 * /guhs command, the refusal of an unknown argument, a payload sent on login and the zone three
 * areas being known after start. The tests share one server and its player, so state a command
 * leaves behind, such as a learned snack recipe, stays there for later tests.
 */
package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcPlekken;

/** Starts the stand-in server with the mod, as the program's start does, and drives it as the player. */
class StartTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void theModIsLoaded() {
		assertTrue(server.mods().stream().anyMatch(m -> m.getModId().equals(Guhs.MODID)));
	}

	@Test
	void aGuhsCommandAnswersThePlayer() {
		// The first recipe of SnackRecepten.ALLE is used, so ALLE must not be empty or get(0)
		// throws.
		String recept = SnackRecepten.ALLE.get(0);
		List<String> reply = server.command("/guhs snack leer " + recept);
		assertEquals(1, reply.size(), "one reply: " + reply);
		// The single reply must both begin with the list prefix and name the recipe just learned.
		assertTrue(reply.get(0).startsWith("Snackrecepten: ") && reply.get(0).contains(recept), reply.get(0));
	}

	@Test
	void aWrongArgumentIsRefused() {
		// 'bestaatniet' is not a snack subcommand, so the reply is the command parser's standard
		// refusal text rather than a feature message.
		List<String> reply = server.command("/guhs snack bestaatniet");
		assertEquals(1, reply.size(), "one reply: " + reply);
		assertTrue(reply.get(0).startsWith("Incorrect argument for command"), reply.get(0));
	}

	@Test
	void aPlayerLoggingInGetsTheBlubFlag() {
		// The login event is posted straight onto the NeoForge bus inside SentPayloads.during, so
		// whatever a handler sends to the player is captured. One BlubSnoes.Vlag among the sent
		// payloads is enough.
		List<CustomPacketPayload> sent = SentPayloads.during(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(server.player())));
		assertTrue(sent.stream().anyMatch(m -> m instanceof BlubSnoes.Vlag), "sent: " + sent);
	}

	@Test
	void theZoneThreeAreasAreKnownOnceTheServerHasStarted() {
		// Gebieden.van returning non-null for the first zone three area's id shows the areas were
		// known by the time start() returned.
		assertNotNull(Gebieden.van(Z3NpcPlekken.GEBIEDEN.get(0).id()));
	}
}
