package nl.qualero.guhs.feature.vadsrijk.verbind;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WallSide;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Test of {@link Verbind} hekken, tralies en muren met hun buren verbindt.
 */
public class VadsrijkVerbindGameTests {
    private static final String BATCH = "vadsrijk_verbind";

    @GuhTest(template = "empty", batch = BATCH)
    public static void hekLijnVerbonden(GameTestHelper helper) {
        // Vier hekken op een rij: elk verbindt met zijn buren, de uiteinden alleen naar binnen.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
        for (int x = 1; x <= 4; x++) {
            Verbind.zet(helper.getLevel(), helper.absolutePos(new BlockPos(x, 1, 2)),
                Blocks.SPRUCE_FENCE.defaultBlockState(), flags);
        }
        for (int x = 1; x <= 4; x++) {
            BlockState s = helper.getBlockState(new BlockPos(x, 1, 2));
            // Expected links: east everywhere except the last fence (x = 4), and west everywhere
            // except the first (x = 1).
            helper.assertTrue(s.getValue(CrossCollisionBlock.EAST) == (x < 4), "fence " + x + " east: " + s);
            helper.assertTrue(s.getValue(CrossCollisionBlock.WEST) == (x > 1), "fence " + x + " west: " + s);
        }
        // Drie tralies op een rij, elk met de vorm van dat moment geplaatst: de middelste verbindt naar
        // beide kanten.
        for (int z = 4; z <= 6; z++) {
            BlockPos p = helper.absolutePos(new BlockPos(1, 1, z));
            // Flag 2 leaves out UPDATE_KNOWN_SHAPE, so the level itself updates the neighbour
            // shapes. That is how the middle bar gains its south link once the third bar is
            // placed.
            helper.getLevel().setBlock(p, Verbind.vorm(helper.getLevel(), p, Blocks.IRON_BARS.defaultBlockState()), 2);
        }
        BlockState tralie = helper.getBlockState(new BlockPos(1, 1, 5));
        helper.assertTrue(tralie.getValue(CrossCollisionBlock.NORTH) && tralie.getValue(CrossCollisionBlock.SOUTH),
            "bars: " + tralie);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void muurEnGebied(GameTestHelper helper) {
        // Drie muren op een rij, zonder vormupdate geplaatst.
        for (int x = 1; x <= 3; x++) {
            // UPDATE_KNOWN_SHAPE suppresses shape updates, so the walls stay in their unconnected
            // default state.
            helper.getLevel().setBlock(helper.absolutePos(new BlockPos(x, 1, 1)),
                Blocks.COBBLESTONE_WALL.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Het gebied achteraf bijwerken moet ze verbinden.
        int gewijzigd = Verbind.gebied(helper.getLevel(),
            helper.absolutePos(new BlockPos(0, 0, 0)), helper.absolutePos(new BlockPos(4, 2, 2)));
        // All three walls start unconnected, so each one must change.
        helper.assertTrue(gewijzigd >= 3, "gebied changed " + gewijzigd);
        BlockState midden = helper.getBlockState(new BlockPos(2, 1, 1));
        // In a straight run, the middle wall has low sides and no post.
        helper.assertTrue(midden.getValue(WallBlock.EAST) == WallSide.LOW
            && midden.getValue(WallBlock.WEST) == WallSide.LOW
            && !midden.getValue(WallBlock.UP), "middle wall: " + midden);
        helper.succeed();
    }
}
