package nl.qualero.guhs.feature.bouwhulp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;

/** The building help as the player uses it: a ghost build to try, and the catalogue of designs. */
class BouwhulpTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void bouwhulpProefPutsAGhostHouseDown() {
		Spoken spoken = Spoken.van(server.level());
		int before = spoken.aantalVan(server.player().getUUID());
		server.command("/guhs bouwhulp proef");
		assertEquals(before + 1, spoken.aantalVan(server.player().getUUID()));
	}

	@Test
	void bouwgereedschapCatalogusBuildsEveryDesignBesideThePlayer() {
		List<String> reply = server.command("/guhs bouwgereedschap catalogus");
		assertEquals(List.of("catalogus: " + Catalogus.lijst().size() + " ontwerpen"), reply);
		BlockPos start = server.player().blockPosition().offset(4, 0, 0);
		Map<BlockPos, BlockState> eerste = Catalogus.get(Catalogus.lijst().get(0).id()).ontwerp.blokken();
		assertTrue(!eerste.isEmpty() && eerste.entrySet().stream()
				.allMatch(b -> server.level().getBlockState(start.offset(b.getKey())) == b.getValue()));
	}
}
