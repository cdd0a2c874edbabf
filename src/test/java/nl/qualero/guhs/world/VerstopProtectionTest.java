/*
 * Puts a hidden guh beside the player with dirt above it and tries to break that dirt, first in
 * survival and then in creative. Game mode and entity are reset in finally because the server is
 * shared.
 */
package nl.qualero.guhs.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.registry.ModEntities;

/** The protection on the game bus: the blocks around a hidden guh can't be dug away, but in creative they can. */
class VerstopProtectionTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void theBlocksAroundAHiddenGuhStayUnlessThePlayerIsInCreative() {
		var level = server.level();
		var p = server.player();
		// 10 blocks off the player in both x and z.
		BlockPos plek = p.blockPosition().offset(-10, 0, 10);
		GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.COMMAND);
		guh.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, 0, 0);
		// Marks the guh as hidden by this player, which is what the protection looks for.
		guh.setHiddenBy(p.getUUID());
		level.addFreshEntity(guh);
		level.setBlockAndUpdate(plek.above(), Blocks.DIRT.defaultBlockState());
		try {
			// In survival, destroyBlock returns false and the dirt is still there afterwards.
			assertFalse(p.gameMode.destroyBlock(plek.above()));
			assertTrue(level.getBlockState(plek.above()).is(Blocks.DIRT));
			p.setGameMode(GameType.CREATIVE);
			assertTrue(p.gameMode.destroyBlock(plek.above()));
		} finally {
			// Restores survival and removes the guh even if an assertion fails.
			p.setGameMode(GameType.SURVIVAL);
			guh.discard();
		}
	}
}
