/*
 * Checks that a LanceerplatformBlockEntity keeps a delivery count for requirement index 5 through
 * saveWithFullMetadata and BlockEntity.loadStatic with the server's registries. The block entity
 * is made at BlockPos.ZERO without being placed in a level.
 */
package nl.qualero.guhs.feature.raket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInServer;

/** The launch platform's saved data, as a world save and reload treat it. */
class LanceerplatformTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void deliveriesPastTheFourthRequirementSurviveAReload() {
		BlockState state = RaketFeature.LANCEERPLATFORM.get().defaultBlockState();
		var platform = new LanceerplatformBlockEntity(BlockPos.ZERO, state);
		// Index 5 with 7 delivered, past the first four requirements the test name speaks of.
		platform.zetBinnen(5, 7);
		var registries = server.server().registryAccess();
		// loadStatic builds a new block entity from the saved tag; the cast holds only if the
		// tag's type maps back to LanceerplatformBlockEntity, and binnen(5) must then read 7.
		BlockEntity terug = BlockEntity.loadStatic(BlockPos.ZERO, state, platform.saveWithFullMetadata(registries), registries);
		assertEquals(7, ((LanceerplatformBlockEntity) terug).binnen(5));
	}
}
