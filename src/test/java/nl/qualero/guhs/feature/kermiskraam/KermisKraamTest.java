/*
 * Drives a server started once for the class through two stall clicks, each made with an empty
 * main hand on a freshly placed stall block. The first puts a churros stall three blocks east of
 * the player and checks that the stall's guh is trading with that player and offers one trade per
 * ware. The second puts the can-throwing stall three blocks west, lets 20 ticks pass and checks
 * the prize paid in kermisbonnen. The stalls stand on opposite sides of the player, so neither
 * test places its block where the other test placed its own.
 */
package nl.qualero.guhs.feature.kermiskraam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModItems;

/** A kermis food stall as the player uses it: a click on the stall opens its guh's shop. */
class KermisKraamTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		// Points the game directory at target/run before the server is started.
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void aClickOnAFoodStallOpensTheShopWithTheStallsWaren() {
		var level = server.level();
		var p = server.player();
		BlockPos kraam = p.blockPosition().offset(3, 0, 0);
		level.setBlockAndUpdate(kraam, KermisKraamFeature.KRAMEN.get(Kraam.CHURROS).get().defaultBlockState());
		p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(kraam), Direction.WEST, kraam, false));

		// The guh is fetched only after the click; the asserts below pass only if this is the guh
		// whose shop the click opened.
		GuhNpcEntity guh = KermisKraam.zorgVoorGuh(level, kraam);
		assertSame(p, guh.getTradingPlayer(), "the stall guh's shop is open");
		var offers = guh.getOffers();
		// One offer per ware of the stall, so adding a ware to CHURROS changes the expected count.
		assertEquals(Kraam.CHURROS.waren.size(), offers.size());
		// The first offer must cost KAAS_KNABBELS and yield the churros item; the result's text
		// becomes the failure message.
		assertTrue(offers.get(0).getBaseCostA().is(ModItems.KAAS_KNABBELS.get())
				&& offers.get(0).getResult().is(KermisKraamFeature.CHURROS.get()), offers.get(0).getResult().toString());
	}

	@Test
	void aPerfectCanGameFinishedInOneSecondPaysTheTopPrize() {
		var level = server.level();
		var p = server.player();
		BlockPos kraam = p.blockPosition().offset(-3, 0, 0);
		level.setBlockAndUpdate(kraam, KermisKraamFeature.KRAMEN.get(Kraam.BLIKKEN).get().defaultBlockState());
		// Emptied so the bon count below holds only what this game paid.
		p.getInventory().clearContent();
		p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(kraam), Direction.EAST, kraam, false));
		// The seed is read right after the click, before any ticks pass, and is handed to klaar
		// together with the stall's top score.
		long seed = KraamSpel.seed(p);
		// Two throws with the pointer in the middle knock over all six cans; the second can come 20 ticks after the first.
		server.tick(20);

		assertEquals(new KraamSpel.Prijs(2, 0), KraamSpel.klaar(p, seed, Kraam.BLIKKEN.hoogste));
		// Prijs(2, 0) above goes with exactly two kermisbonnen in the player's inventory.
		assertEquals(2, p.getInventory().countItem(ModItems.KERMISBON.get()));
	}
}
