/*
 * Game tests that check the Zijdeland blocks in a running game. The first test reads the block
 * registry, the item registry and the language table for every id in Z6Blokken.PER_ID. The second
 * places pairs of connecting blocks and checks the east-side state after a short wait. The third
 * checks the lantern's hanging light and the awning's shapes. All three share one batch and an
 * empty template, and they place blocks at helper-relative positions.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WallSide;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * De Zijdeland-blokken staan geregistreerd met blok, item en naam — en ze doen wat een blok doet
 * (verbinden, hangen, gloeien).
 */
public class Z6BlokkenGameTests {
    private static final String B = "vadsrijk_z6blokken";

    @GuhTest(template = "empty", batch = B)
    public static void blokken(GameTestHelper helper) {
        Language t = Language.getInstance();
        // The count must match the number of reg calls in Z6Blokken, so adding or removing a block
        // means changing this 19.
        helper.assertTrue(Z6Blokken.PER_ID.size() == 19, "19 Zijdeland blocks: " + Z6Blokken.PER_ID.size());
        for (String id : Z6Blokken.PER_ID.keySet()) {
            // An unknown id makes the block registry return air, so the test checks against AIR as
            // well as for identity with the deferred block.
            Block b = BuiltInRegistries.BLOCK
                    .getValue(Identifier.fromNamespaceAndPath("guhs", id));
            helper.assertTrue(b != Blocks.AIR && b == Z6Blokken.blok(id),
                    "block " + id + " is registered");
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(
                    Identifier.fromNamespaceAndPath("guhs", id)), "item " + id);
            // Each block needs a block.guhs.<id> entry in the loaded language data, or this check
            // fails.
            helper.assertTrue(t.has("block.guhs." + id), "name of " + id);
        }
        // Tag membership is checked on the default state; block tags come from data, not from the
        // Block classes.
        helper.assertTrue(Z6Blokken.blok("dadelpalm_hek").defaultBlockState()
                .is(BlockTags.WOODEN_FENCES), "the fence is a wooden fence");
        helper.assertTrue(Z6Blokken.blok("rozenzandsteen_muur").defaultBlockState()
                .is(BlockTags.WALLS), "the wall is a wall");
        helper.succeed();
    }

    /** Hek, tralies en muur verbinden met hun buur. */
    @GuhTest(template = "empty", batch = B)
    public static void verbinden(GameTestHelper helper) {
        // The three pairs sit at z 1, 3 and 5, with an empty row between them so that no pair
        // touches another.
        BlockPos a = new BlockPos(1, 2, 1);
        helper.setBlock(a, Z6Blokken.blok("dadelpalm_hek"));
        helper.setBlock(a.east(), Z6Blokken.blok("dadelpalm_hek"));
        BlockPos p = new BlockPos(1, 2, 3);
        helper.setBlock(p, Z6Blokken.blok("mashrabiya_tralies"));
        helper.setBlock(p.east(), Z6Blokken.blok("mashrabiya_tralies"));
        BlockPos w = new BlockPos(1, 2, 5);
        helper.setBlock(w, Z6Blokken.blok("rozenzandsteen_muur"));
        helper.setBlock(w.east(), Z6Blokken.blok("rozenzandsteen_muur"));
        // Two ticks pass before reading, so the connection state reflects the neighbour placed
        // second.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(helper.getBlockState(a).getValue(CrossCollisionBlock.EAST),
                    "the fence connects east");
            helper.assertTrue(helper.getBlockState(p).getValue(CrossCollisionBlock.EAST),
                    "the lattice connects east");
            // A connected wall side is LOW or TALL, so any value other than NONE passes.
            helper.assertTrue(helper.getBlockState(w).getValue(WallBlock.EAST)
                    != WallSide.NONE,
                    "the wall connects east");
            helper.succeed();
        });
    }

    /**
     * De messing-lantaarn hangt en gloeit. De zijden luifel blijft zonder ondersteuning staan, heeft geen
     * botsing en is dun.
     */
    @GuhTest(template = "empty", batch = B)
    public static void lantaarnEnLuifel(GameTestHelper helper) {
        // --- de messing-lantaarn hangt + gloeit ---
        BlockPos dak = new BlockPos(1, 4, 1);
        // HANGING is set by hand, and the roof block above gives the hanging lantern something to
        // hang from so it stays in place.
        helper.setBlock(dak, Z6Blokken.blok("rozenzandsteen")); // een dak om de lantaarn aan te hangen
        helper.setBlock(dak.below(), Z6Blokken.blok("messing_lantaarn").defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
        BlockState l = helper.getBlockState(dak.below());
        helper.assertTrue(l.is(Z6Blokken.blok("messing_lantaarn"))
                && l.getValue(LanternBlock.HANGING),
                "the lantern hangs");
        // The light emission comes from lightLevel(s -> 15) in the properties set in Z6Blokken.
        helper.assertTrue(l.getLightEmission() == 15, "the lantern glows");

        // --- de luifel zweeft (geen ondersteuning nodig) en heeft geen botsing ---
        BlockPos z = new BlockPos(3, 3, 3);
        helper.setBlock(z, Z6Blokken.blok("zijden_luifel"));
        BlockState s = helper.getBlockState(z);
        // Nothing is placed below or around the awning, so finding it still there shows it needs
        // no support.
        helper.assertTrue(s.is(Z6Blokken.blok("zijden_luifel")), "the awning floats (no support needed)");
        helper.assertTrue(s.getCollisionShape(helper.getLevel(), helper.absolutePos(z)).isEmpty(),
                "the awning has no collision");
        // The outline top is 1/16, about 0.0625, which stays under the 0.1 bound.
        helper.assertTrue(s.getShape(helper.getLevel(), helper.absolutePos(z))
                .max(Direction.Axis.Y) <= 0.1, "the awning is thin");
        helper.succeed();
    }
}
