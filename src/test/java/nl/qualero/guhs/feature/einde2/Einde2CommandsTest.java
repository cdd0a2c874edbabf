package nl.qualero.guhs.feature.einde2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhEntity;
import nl.qualero.guhs.feature.einde2.vetbootje.VetbootjeEntity;
import nl.qualero.guhs.feature.einde2.zwevers.KruimelkwalEntity;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;

/** The Einde2 commands as the player types them: its guhs, creatures, cast, music, builds and story. */
class Einde2CommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static <T extends Entity> List<T> near(Class<T> type) {
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(64));
	}

	private static int entities() {
		int n = 0;
		for (Entity e : server.level().getAllEntities()) n++;
		return n;
	}

	@Test
	void biomeguhsZetPutsTheOuterGuhDown() {
		server.command("/guhs einde2 biomeguhs zet korstguh");
		assertTrue(near(GuhEntity.class).stream().anyMatch(g -> g.getVariant() == GuhVariant.KORSTGUH));
	}

	@Test
	void biomeguhsZetRefusesAGuhFromInside() {
		int before = entities();
		assertEquals(List.of("gui.guhs.einde2_biomeguhs.commando.niets"), server.command("/guhs einde2 biomeguhs zet sponsguh"));
		assertEquals(before, entities());
	}

	@Test
	void castSchurkToonSetsTheCastOutAndWegTakesItAway() {
		int before = entities();
		List<String> reply = server.command("/guhs einde2 cast_schurk toon");
		int n = Integer.parseInt(reply.get(0).split(" ")[2]);
		assertTrue(n > 0 && entities() == before + n, reply + ": " + (entities() - before));
		server.command("/guhs einde2 cast_schurk weg");
		assertEquals(before, entities());
	}

	@Test
	void toonAllesSetsEveryCreatureOutAndWegTakesThemAway() {
		int before = entities();
		List<String> reply = server.command("/guhs einde2 toon alles");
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
		assertTrue(server.player().getInventory().contains(s -> s.is(E2AppaFeature.APPA_FLUITJE.get())));
		assertEquals(1, near(AppaGuhEntity.class).size());
	}

	@Test
	void zweversZwermLetsJellyfishFloatAboveThePlayer() {
		int before = near(KruimelkwalEntity.class).size();
		server.command("/guhs einde2 zwevers zwerm");
		assertTrue(near(KruimelkwalEntity.class).size() >= before + 4);
	}

	@Test
	void bouwLuchtDeurOpensTheWorkshopForEverybodyAndCloses() {
		server.command("/guhs einde2 bouw_lucht deur 1");
		assertTrue(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
		server.command("/guhs einde2 bouw_lucht deur 0");
		assertFalse(Einde2Haken.WERKPLAATS_OPEN.test(server.player()));
	}

	@Test
	void audioSpeelPlaysALongPieceAndStopEndsIt() {
		server.command("/guhs einde2 audio speel muziek.lucht_1");
		assertEquals("muziek.lucht_1", E2Audio.moment(server.player()));
		server.command("/guhs einde2 audio stop");
		assertNull(E2Audio.moment(server.player()));
	}

	@Test
	void verhaalZetMovesAStoryLineOn() {
		server.command("/guhs einde2 verhaal zet vetbootje 2");
		assertTrue(server.command("/guhs einde2 verhaal stand").contains("  vetbootje: 2/3"));
	}

	@Test
	void h1GaKaasbolPutsThePlayerInTheGuheinde() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			server.command("/guhs einde2 h1 ga kaasbol");
			assertEquals(GuheindeFeature.GUHEINDE, p.level().dimension());
		} finally {
			server.command("/guhs einde2 h1 wis");
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}
}
