/*
 * Runs the building help's commands and items against one shared server and player. It checks
 * their effect through the per-level ghost store Spoken, the builders hut's block entity and the
 * blocks placed in the level. Ghost counts are taken as the difference from a count read before
 * the action, because ghosts left by other tests for the same player stay in the level. The roof
 * shape is tested without the level, directly on the block map Daken returns.
 */
package nl.qualero.guhs.feature.bouwhulp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.BlauwdrukItem;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwkeetBlockEntity;
import nl.qualero.guhs.feature.bouwhulp.kern.Spook;
import nl.qualero.guhs.feature.bouwhulp.kern.Spookbouw;
import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Daken;

/** The building help as the player uses it: a ghost build to try and undo, the builders hut, the catalogue of designs, the blueprints and the shape staff. */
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
		// Read first: other tests leave ghosts for the same player, so only the increase of one is
		// checked.
		int before = spoken.aantalVan(server.player().getUUID());
		server.command("/guhs bouwhulp proef");
		assertEquals(before + 1, spoken.aantalVan(server.player().getUUID()));
	}

	@Test
	void bouwhulpNiveauSetsTheLevelOfTheBuildersHutThePlayerLooksAt() {
		var p = server.player();
		// Three blocks from the eye position in the player's facing direction, where the command
		// is expected to find the hut the player looks at.
		BlockPos keet = BlockPos.containing(p.getEyePosition()).relative(p.getDirection(), 3);
		server.level().setBlockAndUpdate(keet, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
		server.command("/guhs bouwhulp niveau 3");
		// The level stored in the hut's block entity must equal BouwNiveau.van(3).
		assertEquals(BouwNiveau.van(3), ((BouwkeetBlockEntity) server.level().getBlockEntity(keet)).niveau());
		server.level().setBlockAndUpdate(keet, Blocks.AIR.defaultBlockState());
	}

	@Test
	void bouwgereedschapCatalogusBuildsEveryDesignBesideThePlayer() {
		List<String> reply = server.command("/guhs bouwgereedschap catalogus");
		// The reply must be exactly one line giving the catalogue size; the designs are expected
		// to be built starting four blocks east of the player.
		assertEquals(List.of("catalogus: " + Catalogus.lijst().size() + " ontwerpen"), reply);
		BlockPos start = server.player().blockPosition().offset(4, 0, 0);
		// Only the first design is checked: each relative position, offset from start, must hold
		// the same state; == works because block states are shared instances. The non-empty check
		// keeps an empty design from passing trivially.
		Map<BlockPos, BlockState> eerste = Catalogus.get(Catalogus.lijst().get(0).id()).ontwerp.blokken();
		assertTrue(!eerste.isEmpty() && eerste.entrySet().stream()
				.allMatch(b -> server.level().getBlockState(start.offset(b.getKey())) == b.getValue()));
	}

	@Test
	void bouwhulpTerugUndoesTheLastBuildStep() {
		var p = server.player();
		Spoken spoken = Spoken.van(server.level());
		server.command("/guhs bouwhulp proef");
		// The player's newest ghost is the last in this list.
		List<Spook> eigen = spoken.van(p.getUUID());
		Spook s = eigen.get(eigen.size() - 1);
		// Creative mode for the build; it is set back to survival in the finally.
		p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
		try {
			Spookbouw.bouw(p, s, true);
			// Polls at most 100 times five ticks, 500 ticks, and stops as soon as one step is
			// done.
			for (int i = 0; i < 100 && s.gedaan() == 0; i++) server.tick(5);
			assertTrue(s.status() == Spook.Status.BOUWT && s.gedaan() > 0, s.status() + " " + s.gedaan());
			server.command("/guhs bouwhulp terug");
			// Undoing must put the ghost back to SPOOK with zero steps done.
			assertEquals(List.of(Spook.Status.SPOOK, 0), List.of(s.status(), s.gedaan()));
		} finally {
			p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
			// Cancelled in any case so the ghost and its blocks don't remain for later tests.
			Spookbouw.annuleer(server.level(), s);
		}
	}

	@Test
	void aTentRoofCarriesItsSpireAndRodOnItsTopLayer() {
		// A 7 by 7 tent roof; orElseThrow fails the test if the map holds no lightning rod, and
		// the block two below the rod must belong to the roof.
		Map<BlockPos, BlockState> tent = Daken.blokken(Daken.Dak.TENT, 7, 7, 0, false,
				Blocks.OAK_PLANKS, Blocks.WHITE_WOOL, Blocks.PINK_WOOL);
		BlockPos staaf = tent.entrySet().stream().filter(e -> e.getValue().is(Blocks.LIGHTNING_ROD))
				.findFirst().orElseThrow().getKey();
		assertTrue(tent.containsKey(staaf.below(2)), "the spire rests on the roof: " + staaf);
	}

	/** Uses the stack on the top of the block at pos, as a right click of the player. */
	private static InteractionResult gebruikOp(ItemStack stack, BlockPos pos) {
		// The stack goes into the main hand first, since the context names the player and that
		// hand; the hit is the centre of the top face, and useOn's result is returned.
		server.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
		return stack.useOn(new UseOnContext(server.player(), InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
	}

	@Test
	void aBlueprintPutsItsDesignDownAsAGhostAndABlankOneSaysItIsLost() {
		var p = server.player();
		BlockPos grond = p.blockPosition().offset(6, -1, 6);
		server.level().setBlockAndUpdate(grond, Blocks.GRASS_BLOCK.defaultBlockState());
		Spoken spoken = Spoken.van(server.level());
		int before = spoken.aantalVan(p.getUUID());
		// A blueprint filled from the first catalogue design succeeds and adds one ghost; a blank
		// BLAUWDRUK stack fails and adds none, so the count stays at before + 1.
		assertEquals(InteractionResult.SUCCESS, gebruikOp(BlauwdrukItem.catalogus(Catalogus.lijst().get(0).id()), grond));
		assertEquals(before + 1, spoken.aantalVan(p.getUUID()));
		assertEquals(InteractionResult.FAIL, gebruikOp(new ItemStack(GereedschapFeature.BLAUWDRUK.get()), grond));
		assertEquals(before + 1, spoken.aantalVan(p.getUUID()));
		// Cancels every ghost of the player, including ones left by earlier tests.
		spoken.van(p.getUUID()).forEach(s -> Spookbouw.annuleer(server.level(), s));
	}

	@Test
	void theVormstafPutsAShapeDownAndSneakingCouplesItToABuildersHut() {
		var p = server.player();
		BlockPos grond = p.blockPosition().offset(-6, -1, 6);
		server.level().setBlockAndUpdate(grond, Blocks.GRASS_BLOCK.defaultBlockState());
		Spoken spoken = Spoken.van(server.level());
		int before = spoken.aantalVan(p.getUUID());
		ItemStack staf = new ItemStack(GereedschapFeature.VORMSTAF.get());
		// A use without sneaking puts a shape down as one new ghost, which is cancelled straight
		// after.
		gebruikOp(staf, grond);
		assertEquals(before + 1, spoken.aantalVan(p.getUUID()));
		spoken.van(p.getUUID()).forEach(s -> Spookbouw.annuleer(server.level(), s));
		BlockPos keet = grond.above();
		server.level().setBlockAndUpdate(keet, BouwhulpFeature.BOUWKEET.get().defaultBlockState());
		// Sneaking switches the staff's use from placing a shape to coupling it to the hut
		// clicked.
		p.setShiftKeyDown(true);
		try {
			gebruikOp(staf, keet);
			// The coupled hut is stored in the staff's custom data under Keet as the packed long
			// of its position; getLongOr gives 0 when the key is missing.
			assertEquals(keet.asLong(), staf.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag().getLongOr("Keet", 0L));
		} finally {
			p.setShiftKeyDown(false);
			server.level().setBlockAndUpdate(keet, Blocks.AIR.defaultBlockState());
		}
	}
}
