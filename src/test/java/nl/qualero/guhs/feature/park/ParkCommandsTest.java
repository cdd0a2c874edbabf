package nl.qualero.guhs.feature.park;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.StandInServer;

/** The Knabbelpark's commands as the player types them: its story line. */
class ParkCommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void parkStapSetsTheStoryLineAndWisClearsIt() {
		server.command("/guhs park stap 3");
		assertEquals(3, Park.LIJN.stap(server.player()));
		server.command("/guhs park wis");
		assertEquals(0, Park.LIJN.stap(server.player()));
	}
}
