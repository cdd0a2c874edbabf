package nl.qualero.guhs.feature.vadsrijk.puzzels;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Test WELKE cellen de herstel-pas van /zandherstel aanraakt, zonder een echte wereld.
 */
public final class ZandHerstelGameTests {

    private ZandHerstelGameTests() {}

    @GuhTest(template = "empty", batch = "vadsrijk_zandherstel")
    public static void alleenGevallenZand(GameTestHelper helper) {
        // Concrete powder is a FallingBlock, so it counts as falling sand.
        var poeder = Blocks.PINK_CONCRETE_POWDER.defaultBlockState();
        var lucht = Blocks.AIR.defaultBlockState();
        helper.assertTrue(ZandHerstel.moetTerug(lucht, poeder), "a hole where the beach was");
        helper.assertTrue(ZandHerstel.moetTerug(poeder, lucht), "a pile where it landed");
        // Hardened concrete where the plan has water is a pile: concrete now, no concrete in the
        // plan.
        helper.assertTrue(ZandHerstel.moetTerug(Blocks.PINK_CONCRETE.defaultBlockState(),
                Blocks.WATER.defaultBlockState()), "powder that set in water");
        // Identical states are skipped before any block check.
        helper.assertTrue(!ZandHerstel.moetTerug(poeder, poeder) && !ZandHerstel.moetTerug(lucht, lucht),
                "unchanged cells stay");
        // Een kist is geen vallend blok en geen beton: die blijft staan.
        helper.assertTrue(!ZandHerstel.moetTerug(Blocks.CHEST.defaultBlockState(), lucht),
                "a player's / treasure chest stays");
        // Een brandend kampvuur tegenover een gedoofd kampvuur in het plan blijft ook staan.
        helper.assertTrue(!ZandHerstel.moetTerug(
                        Blocks.CAMPFIRE.defaultBlockState(),
                        Blocks.CAMPFIRE.defaultBlockState()
                                .setValue(CampfireBlock.LIT, false)),
                "a lit campfire stays lit");
        // Reached only if every moetTerug assertion above holds.
        helper.succeed();
    }
}
