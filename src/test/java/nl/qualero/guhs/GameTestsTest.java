/*
 * Runs each named game test on a server started once for the class. Every run must print exactly
 * two lines: a PASS line naming the test, then a summary of one passed and zero failed.
 */
package nl.qualero.guhs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.neoforged.fml.loading.StandInServer;

/**
 * Runs the mod's own game tests from the console's test line: one for each kind of job (blocks, a shop,
 * an NPC, a guh entity and its behaviour, a command, a screen's data, a bed event at the world's clock).
 */
class GameTestsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@ParameterizedTest
	@ValueSource(strings = {
			"bouwblokkengametests.platenEnHoekjesDraaien",
			"safarilobbygametests.winkelKoop",
			"vadsrijknpcvloergametests.vastInDeMuurGaatOmhoog",
			"guhspawngametests.vastgezetteGuhStiktNiet",
			"vadsrijkycosmeticagametests.commando",
			"vadsrijktopslaggametests.geenDupeInHetScherm",
			"slaapzorggametests.ontbijtOpBedWektInDeOchtend"})
	void aRegisteredGameTestRunsAndPasses(String name) {
		// Comparing the whole list means any extra, missing or differently worded output line
		// fails the run, not only a failed test.
		assertEquals(List.of("PASS " + name, "1 passed, 0 failed"), server.test(name));
	}
}
