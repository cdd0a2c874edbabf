/*
 * GameTests in one batch that check the light blocks. They confirm each PER_ID entry is registered
 * as a block and an item with a name, and that each gives light except the wall. They also check a
 * chandelier's and a sconce's light and lack of collision, and that a candle rail joins and lets
 * go of its neighbours.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.binnen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.gametest.GuhTest;

public class Z5LichtGameTests {
    /**
     * Batch name shared by all three tests.
     */
    private static final String B = "vadsrijk_z5licht";

    @GuhTest(template = "empty", batch = B)
    public static void blokken(GameTestHelper helper) {
        Language t = Language.getInstance();
        // This count has to change whenever a reg call is added or removed.
        helper.assertTrue(Z5Licht.PER_ID.size() == 7, "7 light blocks: " + Z5Licht.PER_ID.size());
        for (String id : Z5Licht.PER_ID.keySet()) {
            // The block registry returns air for an unknown id, which is why the next check rules
            // out AIR.
            Block b = BuiltInRegistries.BLOCK.getValue(
                    Identifier.fromNamespaceAndPath("guhs", id));
            helper.assertTrue(b != Blocks.AIR && b == Z5Licht.blok(id),
                    "block " + id + " is registered");
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(
                    Identifier.fromNamespaceAndPath("guhs", id)), "item " + id);
            // Needs the language entry block.guhs.<id> to be loaded.
            helper.assertTrue(t.has("block.guhs." + id), "name of " + id);
            // Een kroonlijst-muur geeft geen licht.
            if (!id.equals("gouden_kroonlijst_muur")) {
                helper.assertTrue(b.defaultBlockState().getLightEmission() > 0,
                        id + " gives light");
            }
        }

        BlockPos p = new BlockPos(1, 3, 1);
        helper.setBlock(p, Z5Licht.blok("kroonluchter"));
        BlockState s = helper.getBlockState(p);
        // noCollision leaves the collision shape empty even though getShape returns a box.
        helper.assertTrue(s.getCollisionShape(helper.getLevel(), helper.absolutePos(p)).isEmpty(),
                "a chandelier has no collision");
        helper.assertTrue(s.getLightEmission() == 15, "a chandelier gives light 15");

        helper.succeed();
    }

    /** De rand sluit aan op een andere rand en op een kroonluchter. */
    @GuhTest(template = "empty", batch = B)
    public static void kaarsenrandVerbindt(GameTestHelper helper) {
        Block rand = Z5Licht.blok("gouden_kaarsenrand");
        BlockPos a = new BlockPos(1, 3, 1);
        BlockPos b = a.east();
        BlockPos k = a.west();

        // setBlock uses the default state and skips placement logic, so the rail's EAST and WEST
        // can only come from updateShape as the chandelier and the second rail are set beside it.
        helper.setBlock(a, rand);
        helper.setBlock(k, Z5Licht.blok("kroonluchter"));
        helper.setBlock(b, rand);

        BlockState sa = helper.getBlockState(a);
        helper.assertTrue(sa.getValue(Z5Licht.Kaarsenrand.EAST),
                "the rail joins the rail to the east");
        helper.assertTrue(sa.getValue(Z5Licht.Kaarsenrand.WEST),
                "and the chandelier to the west");

        // Breek hem weg, en hij laat los.
        helper.setBlock(b, Blocks.AIR);
        helper.assertTrue(!helper.getBlockState(a).getValue(Z5Licht.Kaarsenrand.EAST),
                "and lets go when it is broken");
        // The level is 13 because the default state has KAARS set.
        helper.assertTrue(helper.getBlockState(a).getLightEmission() == 13,
                "a rail with a candle gives light 13");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void wandluchter(GameTestHelper helper) {
        BlockPos p = new BlockPos(1, 2, 1);
        // FACING is set directly, bypassing getStateForPlacement.
        helper.setBlock(p, Z5Licht.blok("gouden_wandluchter").defaultBlockState()
                .setValue(Z5Licht.Wandluchter.FACING, Direction.EAST));
        BlockState s = helper.getBlockState(p);
        helper.assertTrue(s.getCollisionShape(helper.getLevel(), helper.absolutePos(p)).isEmpty(),
                "a sconce has no collision");
        helper.assertTrue(s.getLightEmission() == 14, "a sconce gives light 14");
        helper.succeed();
    }
}
