package nl.qualero.guhs.feature.safari;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/** The safari's commands as the player types them: its coins and its quests. */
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
		assertEquals("gevonden", SafariSpeler.quest(server.server(), server.player().getUUID(), "vermomde_guh"));
		server.command("/guhs safari quest vermomde_guh leeg");
		assertEquals("", SafariSpeler.quest(server.server(), server.player().getUUID(), "vermomde_guh"));
	}

	@Test
	void safariTakesThePlayerToTheParkAndTerugBack() {
		var p = server.player();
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
}
