/*
 * GameTests for the Roze Graan batch, each placed in the same garden template. One test rolls the
 * pink grass's loot many times and checks which seeds it yields. One grows a crop to full age on
 * farmland, has FarmenKlus harvest it and checks that it is replanted. One checks that both
 * creature types accept the bread, that the biscuit counts as a snack, and that the bread is food.
 */
package nl.qualero.guhs.feature.rozegraan;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandEvents;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.klusjes.FarmenKlus;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

/**
 * GameTests for Roze Graan. Batch {@code rozegraan}.
 */
public class RozegraanGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "rozegraan";

    /**
     * The pink grass drops roze zaadjes, never wheat seeds.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void zaadjesUitRozeGras(GameTestHelper helper) {
        // Only the drops are tested, so the grass block is never placed.
        BlockState gras = BuiltInRegistries.BLOCK.getValue(Identifier.parse("guhs:weide_roze_gras")).defaultBlockState();
        // Drop rolls take a world position, so the template-relative position is converted.
        BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));

        int zaadjes = 0;
        // Drops are random, so 300 rolls are used to make a run with no zaadjes at all very
        // unlikely while still checking every roll for wheat seeds.
        for (int i = 0; i < 300; i++) {
            // A null block entity is passed for these rolls.
            List<ItemStack> drops = Block.getDrops(gras, helper.getLevel(), pos, null);
            for (ItemStack drop : drops) {
                helper.assertTrue(!drop.is(Items.WHEAT_SEEDS), "the pink grass never drops wheat seeds");
                if (drop.is(RozegraanFeature.ZAADJES.get())) {
                    zaadjes++;
                }
            }
        }
        helper.assertTrue(zaadjes > 0, "the pink grass drops roze zaadjes (" + zaadjes + " in 300)");
        helper.succeed();
    }

    /**
     * The pink grain grows until ripe, and FarmenKlus harvests it and plants it again.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void graanGroeitEnWordtGeoogst(GameTestHelper helper) {
        BlockPos akker = new BlockPos(2, 1, 2);
        BlockPos plant = akker.above();

        // Farmland goes under the plant as a crop's soil.
        helper.setBlock(akker, Blocks.FARMLAND);

        RozeGraanBlock graan = RozegraanFeature.GRAAN_PLANT.get();
        helper.setBlock(plant, graan.getStateForAge(0));

        // A maximum age of 3 means ages 0 to 3, four stages.
        helper.assertTrue(graan.getMaxAge() == 3 && !graan.isMaxAge(helper.getBlockState(plant)), "four stages, starts small");

        BlockPos abs = helper.absolutePos(plant);
        // Each growCrops call may raise the age by more than one, so the loop stops as soon as the
        // crop is ripe; the cap of 10 ends the loop if growth stalls, and the next assertion then
        // fails.
        for (int i = 0; i < 10 && !graan.isMaxAge(helper.getBlockState(plant)); i++) {
            graan.growCrops(helper.getLevel(), abs, helper.getBlockState(plant));
        }
        helper.assertTrue(graan.isMaxAge(helper.getBlockState(plant)), "it ripens");

        // The harvest works on the world position, not the template-relative one.
        List<ItemStack> oogst = FarmenKlus.oogst(helper.getLevel(), abs, null);
        helper.assertTrue(oogst.stream().anyMatch(stack -> stack.is(RozegraanFeature.GRAAN.get())), "the harvest has roze graan");
        // Replanting means the same block is back at age 0, not air or another crop.
        helper.assertTrue(helper.getBlockState(plant).is(graan) && graan.getAge(helper.getBlockState(plant)) == 0, "and it is planted again");
        helper.succeed();
    }

    /**
     * Guhs and Blubs both take the roze broodje, players can eat it too, and the knabbelkoekje counts as a snack.
     */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void guhsEnBlubsLustenHetBroodje(GameTestHelper helper) {
        ItemStack broodje = new ItemStack(RozegraanFeature.BROODJE.get());

        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 2, 2));
        // The two creatures are spawned at separate positions within the template.
        BlubGuhEntity blub = helper.spawn(BlubFeature.BLUBGUH.get(), new BlockPos(4, 2, 4));

        helper.assertTrue(guh.isFood(broodje), "a guh takes the roze broodje like a kaasknabbel");
        helper.assertTrue(blub.isVoer(broodje), "so does a Blub");

        helper.assertTrue(BandEvents.isSnack(new ItemStack(RozegraanFeature.KOEKJE.get())), "the knabbelkoekje is a snack");
        helper.assertTrue(broodje.has(DataComponents.FOOD), "and you can eat it yourself");

        // Both entities are removed before the test passes, so they do not stay in the test world.
        guh.discard();
        blub.discard();
        helper.succeed();
    }
}
