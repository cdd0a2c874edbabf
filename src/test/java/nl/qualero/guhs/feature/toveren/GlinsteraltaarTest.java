/*
 * Places the glinsteraltaar block beside the player of a shared StandInServer, clicks it with an
 * empty hand, and checks that a GlinsteraltaarMenu opens, stays valid while the block stands and
 * turns invalid once the block is air.
 */
package nl.qualero.guhs.feature.toveren;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

/** The glinsteraltaar as the player uses it: a click opens its own enchanting menu, which stays open while the altar stands. */
class GlinsteraltaarTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void aClickOnTheAltarOpensItsMenu() {
		var level = server.level();
		var p = server.player();
		BlockPos altaar = p.blockPosition().offset(2, 0, 0);
		level.setBlockAndUpdate(altaar, ToverenFeature.GLINSTERALTAAR.get().defaultBlockState());
		p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// The click goes through gameMode with an empty stack on the west face, as a player's use
		// does.
		p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(altaar), Direction.WEST, altaar, false));

		assertTrue(p.containerMenu instanceof GlinsteraltaarMenu, "open: " + p.containerMenu);
		// stillValid is asked before and after the block becomes air; the menu object stays the
		// same, only its answer changes.
		assertTrue(p.containerMenu.stillValid(p), "the altar's menu stays open at the altar");
		level.setBlockAndUpdate(altaar, Blocks.AIR.defaultBlockState());
		assertFalse(p.containerMenu.stillValid(p), "and closes when the altar is gone");
		// Closing the menu keeps it from carrying over into other tests.
		p.closeContainer();
	}
}
