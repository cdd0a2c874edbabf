package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.StandInServer;

/** Runs the mod's own game tests from the console's test line. */
class GameTestsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void aRegisteredGameTestRunsAndPasses() {
		assertEquals(List.of("PASS draaigametests.draaiVoorbeelden", "1 passed, 0 failed"),
				server.test("draaigametests.draaiVoorbeelden"));
	}
}
