/*
 * Drives the park features through commands, direct item use and block use on a StandInServer
 * shared by the class: the story line set and cleared, a wish hung on a built tree and wiped, a
 * MikaBankje.Weg entry brought back, and crumbs strewn from the hand. Tests read state back
 * through the feature's own static helpers, Park.LIJN, Wensboom, MikaBankje.Weg and DuivenOma,
 * rather than through the world.
 */
package nl.qualero.guhs.feature.park;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.park.plek.DuivenOma;
import nl.qualero.guhs.feature.park.plek.MikaBankje;
import nl.qualero.guhs.feature.park.plek.PlekB;
import nl.qualero.guhs.feature.park.plek.Wensboom;

/** The Knabbelpark as the player uses it: its story line, its wish tree, Mika's bench and the crumbs for the pigeons. */
class ParkCommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void parkStapSetsTheStoryLineAndWisClearsIt() {
		// Sets the line to 3 and then wis must bring it to 0, so later tests start with no step
		// set.
		server.command("/guhs park stap 3");
		assertEquals(3, Park.LIJN.stap(server.player()));
		server.command("/guhs park wis");
		assertEquals(0, Park.LIJN.stap(server.player()));
	}

	@Test
	void parkbWensenWisTakesTheWishesOffTheNearestTree() {
		var level = server.level();
		var p = server.player();
		// The trunk stands at -6, 0, -3 from the player: four WENSSTAM blocks high, with three oak
		// logs along the x axis at its top reaching one to three blocks east, which
		// Wensboom.plekjes later takes as the spots where wishes hang.
		BlockPos stam = p.blockPosition().offset(-6, 0, -3);
		for (int y = 0; y < 4; y++) level.setBlockAndUpdate(stam.above(y), PlekB.WENSSTAM.get().defaultBlockState());
		for (int x = 1; x <= 3; x++) {
			level.setBlockAndUpdate(stam.offset(x, 3, 0), Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
		}
		ItemStack papier = new ItemStack(Items.PAPER);
		// A named sheet of paper is what gets hung on the tree.
		papier.set(DataComponents.CUSTOM_NAME, Component.literal("Meer knabbels!"));
		p.setItemInHand(InteractionHand.MAIN_HAND, papier);
		// The block state's useItemOn is called directly with the paper, and Wensboom.tel then has
		// to count exactly one wish at the trunk.
		level.getBlockState(stam).useItemOn(papier, level, p, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(stam), Direction.WEST, stam, false));
		assertEquals(1, Wensboom.tel(level, stam));
		// After wis the count is 0 and every spot plekjes reports is air again, so no wish block
		// is left behind.
		server.command("/guhs parkb wensen wis");
		assertEquals(0, Wensboom.tel(level, stam));
		assertTrue(Wensboom.plekjes(level, stam).stream().allMatch(b -> level.getBlockState(b).isAir()));
	}

	@Test
	void parkbMikaTerugBringsEveryMikaBack() {
		MikaBankje.Weg weg = MikaBankje.Weg.get(server.level());
		// Marks the test's own key for 3 as gone; terug must clear it so weg answers false.
		weg.zet("parkb_mika_test", 3);
		server.command("/guhs parkb mika terug");
		assertFalse(weg.weg("parkb_mika_test", 3));
	}

	@Test
	void crumbsAreStrewnBeforeThePlayerAndUsedUp() {
		var p = server.player();
		// Three crumbs in hand; one use must use up exactly one, leaving 2.
		ItemStack kruimels = new ItemStack(PlekB.KRUIMELS.get(), 3);
		p.setItemInHand(InteractionHand.MAIN_HAND, kruimels);
		kruimels.use(server.level(), p, InteractionHand.MAIN_HAND);
		assertEquals(2, kruimels.getCount());
		// voerplek with a range of 3 around the player's block must find the strewn crumbs.
		assertTrue(DuivenOma.voerplek(server.level(), p.blockPosition(), 3) != null);
	}
}
