package nl.qualero.guhs.feature.bouwhulp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;

/** The building help as the player uses it: a ghost build to try, the builders hut, and the catalogue of designs (the blueprints). */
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
	void bouwhulpNiveauSetsTheLevelOfTheBuildersHutThePlayerLooksAt() {
		var p = server.player();
		BlockPos keet = BlockPos.containing(p.getEyePosition()).relative(p.getDirection(), 3);
		server.level().setBlockAndUpdate(keet, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
		server.command("/guhs bouwhulp niveau 3");
		assertEquals(BouwNiveau.van(3), ((BouwkeetBlockEntity) server.level().getBlockEntity(keet)).niveau());
		server.level().setBlockAndUpdate(keet, Blocks.AIR.defaultBlockState());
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
