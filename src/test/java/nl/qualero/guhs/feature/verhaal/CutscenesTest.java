package nl.qualero.guhs.feature.verhaal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInServer;

/**
 * On a client, a scene waits on its pauses (the last tick of each spoken line) until the player clicks the attack
 * key: the client's clock, its click to the server and the server's clock.
 */
class CutscenesTest {
	private static final String ID = "guhwinter_intocht";
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.startClient();
		server.command("/guhs winter datum 2026-12-01");
	}

	@BeforeEach
	void play() {
		// The exact reply is asserted, so any other answer (another scene, a changed step) fails
		// setup before a test runs.
		assertEquals(List.of("playing intocht for Dev (no step changes)"), server.command("/guhs winter verhaal scene intocht"));
	}

	@Test
	void aSceneWaitsOnEachPauseAndAClickGoesOn() {
		ServerPlayer p = server.player();
		Cutscene s = Cutscene.van(ID);
		int[] pauzes = s.pauzes();
		assertTrue(pauzes.length > 1);
		// Long past its length it still waits on its first pause, having said only the lines up to it.
		List<String> gezegd = new ArrayList<>(server.tick(2 * s.duur()));
		// Counts the lines whose tick t is at or before the first pause; with pauses {40, 90} that
		// is every line with t ≤ 40.
		assertEquals(s.zinnen().stream().filter(z -> z.t() <= pauzes[0]).count(), gezegd.size());
		assertTrue(Cutscenes.bezig(p));
		// Each click goes on to the next pause; after the last, the scene ends having said every line.
		for (int i = 0; i < pauzes.length; i++) {
			gezegd.addAll(server.attack(0));
			gezegd.addAll(server.tick(s.duur()));
			// With three pauses, clicks 1 and 2 leave the scene running and click 3 ends it.
			assertEquals(i + 1 < pauzes.length, Cutscenes.bezig(p), "after click " + (i + 1));
		}
		assertEquals(s.zinnen().size(), gezegd.size());
		assertTrue(Cutscenes.gezien(p, ID));
	}

	@Test
	void holdingTheKeySkipsTheScene() {
		ServerPlayer p = server.player();
		// A hold one tick shorter than HOUD_TICKS must not skip, so the scene is still running
		// five ticks later.
		server.attack(Klikklok.HOUD_TICKS - 1);
		server.tick(5);
		assertTrue(Cutscenes.bezig(p));
		// A hold of exactly HOUD_TICKS skips, and one tick later the scene is over.
		server.attack(Klikklok.HOUD_TICKS);
		server.tick(1);
		assertTrue(!Cutscenes.bezig(p));
	}
}
