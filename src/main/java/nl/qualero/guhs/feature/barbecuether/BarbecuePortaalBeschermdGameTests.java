/*
 * Game test that places a protected Knabbelgouw structure so that the test room lies in its pit,
 * then has a survival mock player build a Grillkool frame there. It checks which right-click items
 * the protection lets through, lights the portal and breaks one frame block. The static helpers
 * klik and doorgelaten build synthetic block clicks and ask the NeoForge event bus whether a click
 * is allowed. Everything after the structure is set up runs in a try block, so the finally block
 * always clears the structure and removes the mock player.
 */
package nl.qualero.guhs.feature.barbecuether;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.ringh1.Gouw;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class BarbecuePortaalBeschermdGameTests {

	private static final String ROOM = "bbq_testkamer";
	private static final BlockPos IN_DE_PUT = new BlockPos(36, 0, 56);

	private static BlockHitResult klik(BlockPos abs, Direction kant) {
		// Moves from the block centre half a block toward the clicked face, so the hit lands on
		// that face; e.g. (3,0,4) with UP gives (3.5,1.0,4.5), the top face.
		return new BlockHitResult(Vec3.atCenterOf(abs).relative(kant, 0.5), kant, abs, false);
	}

	/**
	 * Puts stack in the player's main hand as a side effect, then posts a right-click event so
	 * every protection listener can veto it.
	 */
	private static boolean doorgelaten(ServerPlayer p, ItemStack stack, BlockPos abs, Direction kant) {
		p.setItemInHand(InteractionHand.MAIN_HAND, stack);
		var event = new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, abs, klik(abs, kant));
		NeoForge.EVENT_BUS.post(event);
		// Allowed only if no listener cancelled the event and none explicitly denied item use;
		// DEFAULT and TRUE both count as allowed.
		return !event.isCanceled() && event.getUseItem() != TriState.FALSE;
	}

	// Een Barbecuether-portaal bouwen en aansteken in de beschermde put van een Knabbelgouw.
	@GuhTest(template = ROOM, batch = "bbq_portaal_beschermd", timeoutTicks = 200)
	public static void bbqPortaalInDeBeschermdePut(GameTestHelper helper) {
		var level = helper.getLevel();

		// Een Knabbelgouw zo neerzetten dat de testkamer in zijn put ligt.
		Structure gouw = Kopieen.structuur(level, "knabbelgouw");
		helper.assertTrue(gouw != null, "the structure guhs:knabbelgouw exists");
		// Room origin minus IN_DE_PUT, two blocks lower, so the room origin lands at
		// structure-local (36,2,56), inside the pit.
		BlockPos hoek = helper.absolutePos(new BlockPos(0, 0, 0)).subtract(IN_DE_PUT).below(2);
		StructurePoolElement element = StructurePoolElement.single("guhs:knabbelgouw").apply(StructureTemplatePool.Projection.RIGID);
		BoundingBox box = element.getBoundingBox(level.getStructureManager(), hoek, Rotation.NONE);
		StructurePiece piece = new PoolElementStructurePiece(level.getStructureManager(), element, hoek, 0,
				Rotation.NONE, box, LiquidSettings.IGNORE_WATERLOGGING);
		// A single-piece StructureStart with reference count 0, anchored in the chunk that
		// contains hoek.
		StructureStart start = new StructureStart(gouw, ChunkPos.containing(hoek), 0, new PiecesContainer(List.of(piece)));

		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		BlockPos staan = helper.absolutePos(new BlockPos(1, 1, 1));
		// Centres the player on block (1,1,1) inside the room.
		p.snapTo(staan.getX() + 0.5, staan.getY(), staan.getZ() + 0.5);

		try {
			Kopieen.test(level, start);
			// A 9x9 stone floor at relative y=0 gives the frame and the frameless lighter check
			// something to click on.
			for (int x = 0; x < 9; x++) {
				for (int z = 0; z < 9; z++) {
					helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				}
			}
			var inPut = helper.absolutePos(new BlockPos(3, 1, 4));
			helper.assertTrue(Bescherming.beschermd(level, inPut) && Protected.at(level, inPut) && Gouw.inPut(level, inPut),
					"the room lies in the pit of a protected Knabbelgouw");

			// A point inside the structure but away from the pit, used to prove the protection
			// still holds there for this player.
			var buiten = hoek.offset(5, 6, 5);
			helper.assertTrue(Bescherming.beschermd(level, buiten) && !Bescherming.mag(p, buiten),
					"outside the pit the Knabbelgouw stays whole");

			// Het Grillkool-kader bouwen in de beschermde put.
			var kool = new ItemStack(BarbecuetherFeature.GRILLKOOL_ITEM.get(), 64);
			p.setItemInHand(InteractionHand.MAIN_HAND, kool);
			// de onderrand (x 2..5, y=1) en de stijlen (x 2/5, y 2..5, z=4)
			for (int i = 0; i < 4; i++) {
				// Clicking the top of floor blocks x 2..5 places Grillkool at y=1; 4 blocks.
				p.gameMode.useItemOn(p, level, kool, InteractionHand.MAIN_HAND, klik(helper.absolutePos(new BlockPos(2 + i, 0, 4)), Direction.UP));
			}
			for (int j = 1; j < 5; j++) {
				for (int x : new int[] { 2, 5 }) {
					// Clicking the top of (x,j) places at j+1, so each pillar grows from y=2 to
					// y=5; 8 blocks, 14 in total with the top edge, well within the stack of 64.
					p.gameMode.useItemOn(p, level, kool, InteractionHand.MAIN_HAND, klik(helper.absolutePos(new BlockPos(x, j, 4)), Direction.UP));
				}
			}
			// de bovenrand (x 3/4, y=5, z=4), tegen de stijlen aan geplaatst
			p.gameMode.useItemOn(p, level, kool, InteractionHand.MAIN_HAND, klik(helper.absolutePos(new BlockPos(2, 5, 4)), Direction.EAST));
			// The east face of (2,5,4) gives (3,5,4) and the west face of (5,5,4) gives (4,5,4),
			// closing the top edge between the pillars.
			p.gameMode.useItemOn(p, level, kool, InteractionHand.MAIN_HAND, klik(helper.absolutePos(new BlockPos(5, 5, 4)), Direction.WEST));
			// het hele kader staat
			for (int j = 1; j <= 5; j++) {
				for (int i = 0; i < 4; i++) {
					// Edge cells of the 4x5 frame: i 0 and 3 are the pillars, j 1 and 5 the bottom
					// and top rows; the 2x3 interior (i 1..2, j 2..4) is not checked here.
					boolean rand = i == 0 || i == 3 || j == 1 || j == 5;
					if (rand) {
						helper.assertBlockPresent(BarbecuetherFeature.GRILLKOOL.get(), new BlockPos(2 + i, j, 4));
					}
				}
			}
			var binnen = helper.absolutePos(new BlockPos(3, 2, 4));
			// The search starts from the empty interior cell (3,2,4), not from a frame block.
			helper.assertTrue(GrillPortalShape.findEmptyShape(level, binnen).isPresent(), "a whole grillkool frame");
			var onderrand = helper.absolutePos(new BlockPos(3, 1, 4));
			// Clicking the top of the bottom edge at (3,1,4) aims into the frame interior.
			helper.assertTrue(doorgelaten(p, new ItemStack(BarbecuetherFeature.AANMAAKBLOKJE.get()), onderrand, Direction.UP),
					"the Aanmaakblokje may light the frame in the protected pit");
			helper.assertTrue(!doorgelaten(p, new ItemStack(Items.FLINT_AND_STEEL), onderrand, Direction.UP),
					"flint and steel is still no fire here");

			var steen = helper.absolutePos(new BlockPos(7, 0, 7));
			// Same item on plain stone at (7,0,7), with no frame next to it, must be refused.
			helper.assertTrue(!doorgelaten(p, new ItemStack(BarbecuetherFeature.AANMAAKBLOKJE.get()), steen, Direction.UP),
					"and an Aanmaakblokje without a frame is a lighter: no fire here either");

			// Het portaal aansteken.
			var shape = GrillPortalShape.findEmptyShape(level, binnen).orElseThrow();
			// Lights through the item's light method directly instead of a simulated click.
			AanmaakblokjeItem.light(level, shape, binnen, p);
			// (3,2,4) and (4,4,4) are opposite corners of the 2x3 interior, so the whole opening
			// is filled.
			helper.assertBlockPresent(BarbecuetherFeature.BARBECUETHER_PORTAAL.get(), new BlockPos(3, 2, 4));
			helper.assertBlockPresent(BarbecuetherFeature.BARBECUETHER_PORTAAL.get(), new BlockPos(4, 4, 4));

			// Een blok van het eigen kader mag weer weg.
			p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// Empty hand and survival mode, so this is a normal block break that the protection
			// must allow for the player's own frame.
			helper.assertTrue(p.gameMode.destroyBlock(helper.absolutePos(new BlockPos(2, 3, 4))), "the own frame block can be broken");
			helper.assertBlockNotPresent(BarbecuetherFeature.GRILLKOOL.get(), new BlockPos(2, 3, 4));
		} finally {
			Kopieen.testWissen(level);
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED); // ook bij een mislukte stap de mock-speler weg
		}
		// Runs after the cleanup and is polled until the 200-tick timeout: the test passes once
		// the broken frame has made the portal block at (3,2,4) disappear.
		helper.succeedWhen(() -> helper.assertBlockNotPresent(BarbecuetherFeature.BARBECUETHER_PORTAAL.get(), new BlockPos(3, 2, 4)));
	}

}
