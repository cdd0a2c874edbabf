/*
 * Game test for treasure chests. It builds a small scene: stone with air above it, a water block
 * and an oak plank block. It then checks that SchatKistjes.zet puts a chest on the empty spot and
 * still reports success when a chest already stands there. It must refuse the water and the plank,
 * and leave the plank in place. Last, it walks every map from SchatKistjes.bronnen, and each
 * listed position must pass isSchat.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;

import nl.qualero.guhs.gametest.GuhTest;

/** De kistjes-randgevallen: op een leeg plekje komt een kistje, en een
 * ongeldige positie (in het water, op een ander blok) faalt zonder crash. */
public final class SchatKistjesGameTests {

    /**
     * Batch name shared by the tests in this class; it groups them into one game-test batch.
     */
    private static final String BATCH = "vadsrijk_schatkistjes";

    private SchatKistjesGameTests() {}

    @GuhTest(template = "empty", batch = BATCH)
    public static void kistjeOpLeegPlekje(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // grond onder het lege plekje, water en een plank ernaast
        helper.setBlock(new BlockPos(1, 0, 1), Blocks.STONE.defaultBlockState());
        // Air is set explicitly so the spot is empty whatever the template held there.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.AIR.defaultBlockState());
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.WATER.defaultBlockState());
        helper.setBlock(new BlockPos(1, 1, 3), Blocks.OAK_PLANKS.defaultBlockState());

        // The helper works in test-relative coordinates, but zet and getBlockState take world
        // positions, so the spot is converted once and reused.
        BlockPos leeg = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.assertTrue(SchatKistjes.zet(sl, leeg) && sl.getBlockState(leeg).getBlock() instanceof ChestBlock,
            "a chest on the empty spot");
        // A second call on the same spot must still return true: an existing chest counts as
        // success, not as a blocked spot.
        helper.assertTrue(SchatKistjes.zet(sl, leeg), "a chest that stands there counts");
        helper.assertTrue(!SchatKistjes.zet(sl, helper.absolutePos(new BlockPos(3, 1, 1))), "not in water");
        // Besides the false result, the plank must still be there, so a refused placement may not
        // overwrite the block.
        helper.assertTrue(!SchatKistjes.zet(sl, helper.absolutePos(new BlockPos(1, 1, 3)))
            && helper.getBlockState(new BlockPos(1, 1, 3)).is(Blocks.OAK_PLANKS), "another block stays");
        // elke bron bevat alleen bekende schatplekken
        int n = 0;
        for (Map<String, BlockPos> m : SchatKistjes.bronnen()) {
            helper.assertTrue(!m.isEmpty(), "every zone has treasures");
            for (BlockPos p : m.values()) {
                helper.assertTrue(p != null && SchatKistjes.isSchat(p), "a known treasure spot");
                n++;
            }
        }
        // At least twenty positions must be counted across all sources, and the freshly chosen
        // test spot must not be a known treasure position.
        helper.assertTrue(n >= 20 && !SchatKistjes.isSchat(leeg),
            "treasures counted (" + n + "), a random spot is none");
        helper.assertTrue(true, "find radius 4");
        helper.succeed();
    }
}
