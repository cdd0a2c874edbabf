/*
 * In-game tests, run in an empty template, check the custom building blocks registered by
 * BouwBlokken. They check that every id in BouwLijst.ALLE is registered with a translated name and
 * an item, and that placed blocks get the expected shapes, connections and neighbour-driven state.
 * Each test places blocks at positions relative to the test structure, reads back states or shape
 * bounds, and ends with succeed, while a failed assertion ends it early. Several tests depend on
 * neighbour updates that fire as blocks are set, so the order of the setBlock calls matters.
 */
package nl.qualero.guhs.feature.bouwhulp.blokken;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Speeltesten voor de bouwstenen, die in Minecraft zelf draaien.
 */
public class BouwBlokkenGameTests {

    /**
     * Absolute margin for comparing shape coordinates, far below the 1/16 steps the shapes use
     * (0.8125 is 13/16).
     */
    private static final double TOLERANTIE = 1.0E-6;

    /** De vorm van een blok op een vaste plek, als een vak van nullen tot eentjes. */
    private static AABB vorm(GameTestHelper helper, BlockPos pos) {
        // The shape is asked for at the absolute world position because helper positions are
        // relative to the test structure; bounds() merges all boxes into one enclosing box, so the
        // tests see only the outer extent.
        return helper.getBlockState(pos).getShape(helper.getLevel(), helper.absolutePos(pos)).bounds();
    }

    /** Komt <i>a</i> ongeveer uit op <i>b</i>? */
    private static boolean is(double a, double b) {
        // Example: is(0.8125000001, 0.8125) is true, while is(0.81, 0.8125) is false because the
        // difference is 0.0025.
        return Math.abs(a - b) < TOLERANTIE;
    }

    @GuhTest(template = "empty")
    public static void allesHeeftNaamEnItem(GameTestHelper helper) {
        // Comparing counts catches registered blocks absent from the list, or list entries that
        // collapse onto one id, which the per-id loop below would not notice.
        helper.assertTrue(BouwBlokken.PER_ID.size() == BouwLijst.ALLE.length,
                "registered " + BouwBlokken.PER_ID.size() + " of " + BouwLijst.ALLE.length);
        for (String id : BouwLijst.ALLE) {
            Block blok = BouwBlokken.blok(id);
            // A missing language key would show the raw description id in game.
            helper.assertTrue(Language.getInstance().has(blok.getDescriptionId()), "name of " + id);
            // A block without its own item maps to air, so this catches blocks that cannot be held
            // in the hand.
            helper.assertTrue(blok.asItem() != Items.AIR, "item of " + id);
        }
        helper.assertTrue(Language.getInstance().has("itemGroup.guhs.bouwen"), "name of the Bouwen tab");
        helper.succeed();
    }

    @GuhTest(template = "empty")
    public static void platenEnHoekjesDraaien(GameTestHelper helper) {
        // One position is reused throughout, and each setBlock replaces the block tested before
        // it.
        BlockPos pos = new BlockPos(1, 1, 1);

        // Verticale plank naar het oosten = de OOSTELIJKE helft, niet de zuidelijke.
        helper.setBlock(pos, BouwBlokken.blok("eiken_vplaat").defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        AABB vorm = vorm(helper, pos);
        // For an east-facing slab the expected box is x from 0.5 to 1 with the full depth in z.
        helper.assertTrue(is(vorm.minX, 0.5) && is(vorm.maxX, 1.0) && is(vorm.minZ, 0.0) && is(vorm.maxZ, 1.0),
                "vertical slab east = the east half, got " + vorm);

        // Hoekje naar het zuiden = de OOST-zuid-KWART.
        helper.setBlock(pos, BouwBlokken.blok("pleister_roze_hoekje").defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH));
        vorm = vorm(helper, pos);
        // Facing south puts the corner at x and z from 0.5, and it keeps the full height.
        helper.assertTrue(is(vorm.minX, 0.5) && is(vorm.minZ, 0.5) && is(vorm.maxY, 1.0),
                "corner south = the south-east quarter, got " + vorm);

        // Luik dicht = tegen de muur.
        helper.setBlock(pos, BouwBlokken.blok("guh_luik_roze").defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
        vorm = vorm(helper, pos);
        // Facing north, the closed shutter starts at z = 13/16, a thin plate along the south edge,
        // and reaches the east edge in x.
        helper.assertTrue(is(vorm.minZ, 0.8125) && is(vorm.maxX, 1.0),
                "shutter closed: against the wall at the south, got " + vorm);

        // Luik open op het oostelijke scharnier.
        helper.setBlock(pos, helper.getBlockState(pos)
                .setValue(DetailBlokken.Luik.OPEN, true)
                .setValue(DetailBlokken.Luik.KANT, DetailBlokken.Kant.RECHTS));
        // The new state is built from the state just read, so FACING stays north and only OPEN and
        // KANT change; on the RECHTS hinge the plate swings to x from 13/16 and spans z from 0.
        vorm = vorm(helper, pos);
        helper.assertTrue(is(vorm.minX, 0.8125) && is(vorm.minZ, 0.0),
                "shutter open on its east hinge, got " + vorm);
        helper.succeed();
    }

    @GuhTest(template = "empty")
    public static void palenEnBalkenVerbinden(GameTestHelper helper) {
        // The casts require these ids to be registered as PaalBalk blocks, otherwise the test
        // fails with a ClassCastException.
        VormBlokken.PaalBalk balk = (VormBlokken.PaalBalk) BouwBlokken.blok("eiken_balk");
        VormBlokken.PaalBalk paal = (VormBlokken.PaalBalk) BouwBlokken.blok("sparren_paal");
        BlockPos eerste = new BlockPos(1, 2, 1);
        BlockPos tweede = new BlockPos(2, 2, 1);

        // Een losse balk staat rechtop ...
        helper.setBlock(eerste, balk.verbonden(helper.getLevel(), helper.absolutePos(eerste)));
        // verbonden works out the arms from the neighbours at the absolute position before
        // placing, so a beam with no neighbours gets only the up and down arms.
        BlockState los = helper.getBlockState(eerste);
        helper.assertTrue(los.getValue(VormBlokken.PaalBalk.ARM.get(Direction.UP))
                && los.getValue(VormBlokken.PaalBalk.ARM.get(Direction.DOWN))
                && !los.getValue(VormBlokken.PaalBalk.ARM.get(Direction.EAST)), "a lone beam stands upright");

        // ... en knoopt aan het oosten zodra er een daar ligt: vanaf BEIDE kanten.
        helper.setBlock(tweede, balk.verbonden(helper.getLevel(), helper.absolutePos(tweede)));
        // The first beam's state is read again: its east arm can only come from the neighbour
        // update fired when the second beam was set.
        BlockState knoop = helper.getBlockState(eerste);
        helper.assertTrue(knoop.getValue(VormBlokken.PaalBalk.ARM.get(Direction.EAST)),
                "beam joins the beam next to it");
        helper.assertTrue(helper.getBlockState(tweede).getValue(VormBlokken.PaalBalk.ARM.get(Direction.WEST)),
                "and the other way round");
        // Once a horizontal arm exists, the vertical arms are dropped.
        helper.assertTrue(!knoop.getValue(VormBlokken.PaalBalk.ARM.get(Direction.UP)),
                "two joined beams lie flat");

        // Een paal knoopt niet aan een stenen muur vast.
        BlockPos temmer = new BlockPos(3, 2, 3);
        // Stone is set first, so verbonden already finds it east of the post when the post is
        // placed.
        BlockPos muur = new BlockPos(4, 2, 3);
        helper.setBlock(muur, Blocks.STONE);
        helper.setBlock(temmer, paal.verbonden(helper.getLevel(), helper.absolutePos(temmer)));
        BlockState geen = helper.getBlockState(temmer);
        helper.assertTrue(!geen.getValue(VormBlokken.PaalBalk.ARM.get(Direction.EAST))
                && geen.getValue(VormBlokken.PaalBalk.ARM.get(Direction.UP)),
                "a post does not reach into a wall and stays upright");

        helper.succeed();
    }

    @GuhTest(template = "empty")
    public static void dakdelenStapelen(GameTestHelper helper) {
        VormBlokken.DakHalf half = (VormBlokken.DakHalf) BouwBlokken.blok("eiken_dak_half");
        BlockPos pos = new BlockPos(1, 2, 2);
        helper.setBlock(pos, half.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));

        // Boven deel 0 op de helling komt deel 1.
        int deel = half.deelVoor(helper.getLevel(), helper.absolutePos(pos.north()), Direction.NORTH);
        // deelVoor gives the part number for a new block north of the placed one, which is up the
        // slope for a north-facing piece; after part 0 it returns 1.
        helper.assertTrue(deel == 1, "the next part up the slope is part 1, got " + deel);
        // A half slope takes two parts per block of height, so part 0 tops out at 0.5.
        helper.assertTrue(is(vorm(helper, pos).maxY, 0.5),
                "part 0 of a half slope rises to half a block");

        // Na het laatste kwart begint het weer bij deel 0.
        VormBlokken.DakKwart kwart = (VormBlokken.DakKwart) BouwBlokken.blok("dakpan_roze_dak_kwart");
        helper.setBlock(pos, kwart.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(VormBlokken.DakKwart.DEEL, 3));
        deel = kwart.deelVoor(helper.getLevel(), helper.absolutePos(pos.north()), Direction.NORTH);
        // Quarter parts run from 0 to 3, which is four steps per block of height, and the count
        // wraps after 3.
        helper.assertTrue(deel == 0, "after the last quarter part comes part 0 again, got " + deel);
        // Het laatste deel reikt tot de top.
        helper.assertTrue(is(vorm(helper, pos).maxY, 1.0), "the last quarter part reaches the top");

        helper.succeed();
    }

    @GuhTest(template = "empty")
    public static void behangKrijgtPlint(GameTestHelper helper) {
        BlockPos boven = new BlockPos(1, 3, 1);
        BlockPos onder = new BlockPos(1, 2, 1);

        // Twee lagen behang: de onderste heeft een plint, de bovenste mag hem niet nog
        // een keer laten zien.
        helper.setBlock(boven, BouwBlokken.blok("behang_bloemetjes_roze"));
        helper.setBlock(onder, BouwBlokken.blok("behang_guhtjes_mint"));

        // The upper sheet was set while only air was below it, so this checks that setting the
        // lower sheet updated it; differing patterns and colours still count as wallpaper.
        helper.assertTrue(!helper.getBlockState(boven).getValue(DetailBlokken.Behang.PLINT),
                "wallpaper on wallpaper: no skirting");
        helper.assertTrue(helper.getBlockState(onder).getValue(DetailBlokken.Behang.PLINT),
                "the bottom row has a skirting");

        // Haal de onderste weg: nu wordt de bovenste WEL de onderste laag, en krijgt
        // zelf de plint.
        helper.setBlock(onder, Blocks.AIR);
        // Only the neighbour update from removing the lower sheet can turn the skirting back on
        // here.
        helper.assertTrue(helper.getBlockState(boven).getValue(DetailBlokken.Behang.PLINT),
                "now the bottom row again: skirting");

        helper.succeed();
    }

    @GuhTest(template = "empty")
    public static void hekjesEnLantaarnpaal(GameTestHelper helper) {
        BlockPos links = new BlockPos(1, 2, 1);
        BlockPos rechts = new BlockPos(2, 2, 1);
        helper.setBlock(links, BouwBlokken.blok("guh_hekje_roze"));
        helper.setBlock(rechts, BouwBlokken.blok("guh_hekje_mint"));
        // Fences of different colours connect; only the east side of the left fence is checked.
        helper.assertTrue(helper.getBlockState(links).getValue(FenceBlock.EAST),
                "guh fences join each other");

        DetailBlokken.Lantaarnpaal lantaarn = (DetailBlokken.Lantaarnpaal) BouwBlokken.blok("guh_lantaarnpaal");
        BlockPos paal = new BlockPos(3, 1, 3);
        // zet places the post in the world at the absolute position, and the checks below find
        // both halves there through relative positions.
        lantaarn.zet(helper.getLevel(), helper.absolutePos(paal));

        helper.assertTrue(helper.getBlockState(paal.above()).is(lantaarn)
                && helper.getBlockState(paal.above()).getValue(DetailBlokken.Lantaarnpaal.HALF)
                        == DoubleBlockHalf.UPPER, "the lamp sits on the post");
        // Light level 15 comes only from the upper half, and the lower half gives off none.
        helper.assertTrue(helper.getBlockState(paal.above()).getLightEmission() == 15
                && helper.getBlockState(paal).getLightEmission() == 0, "only the lamp shines");

        // Weg met de paal, weg met de lamp.
        helper.setBlock(paal, Blocks.AIR);
        // Removing the lower half must also clear the upper half through the neighbour update.
        helper.assertTrue(helper.getBlockState(paal.above()).isAir(), "no lamp without its post");

        helper.succeed();
    }
}
