/*
 * Gametests for three parts of the kaaskas feature, each built in the "klusjes_test_tuin"
 * template: the kaaskas pushing crop growth, the kassier job harvesting a kaaskas, and the
 * sorteerder job moving items off a sorteerband into a matching chest. The helpers kas and akker
 * place blocks in test-relative coordinates and read block entities back at absolute positions.
 * The two job tests set up a player, chest, huisje and bewoner through KlusjesGameTests and then
 * leave the rest to the bewoner. Each test ends in succeedWhen, which reruns its assertions until
 * they all pass or timeoutTicks runs out.
 */
package nl.qualero.guhs.feature.kaaskas;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.klusjes.KlusjesGameTests;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.Sauzen;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de kaaskas, de kassier en de sorteerder.
 */
public class KaaskasGameTests {

    private static final String TUIN = "klusjes_test_tuin";

    /**
     * Places a north-facing kaaskas at kern and returns its block entity. helper.setBlock takes
     * test-relative positions, but level.getBlockEntity needs the absolute one, hence absolutePos.
     */
    private static KaaskasBlockEntity kas(GameTestHelper helper, BlockPos kern, boolean kracht) {
        helper.setBlock(kern, KaaskasFeature.KAASKAS.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        // With kracht set, a testbron at KRACHT 5 goes on the west neighbour, so heeftKracht can
        // later hold.
        if (kracht) {
            // Een testbron ernaast zet de kas onder vadskracht.
            helper.setBlock(kern.west(), VadskrachtFeature.TESTBRON.get().defaultBlockState()
                    .setValue((Property) TestbronBlock.KRACHT, Integer.valueOf(5)));
        }
        return (KaaskasBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(kern));
    }

    /**
     * Puts fully moist farmland (moisture 7) under plant and wheat of the given age on it. Age 0
     * is a fresh sprout and 7 is ripe wheat.
     */
    private static void akker(GameTestHelper helper, BlockPos plant, int leeftijd) {
        helper.setBlock(plant.below(), Blocks.FARMLAND.defaultBlockState()
                .setValue((Property) FarmlandBlock.MOISTURE, Integer.valueOf(7)));
        helper.setBlock(plant, ((CropBlock) Blocks.WHEAT).getStateForAge(leeftijd));
    }

    /** Met kaassaus en vadskracht laat de kas zijn planten groeien. */
    @GuhTest(
            template = "klusjes_test_tuin",
            batch = "kaaskas_groei",
            timeoutTicks = 600
    )
    public static void kaaskasLaatGroeienMetSausEnKracht(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos kern = new BlockPos(5, 2, 5);
        KaaskasBlockEntity kas = kas(helper, kern, true);
        // Drie jonge wheat binnen de kas.
        BlockPos[] planten = {new BlockPos(6, 2, 6), new BlockPos(7, 2, 6), new BlockPos(6, 2, 7)};
        for (BlockPos p : planten) {
            akker(helper, p, 0);
        }
        // The kas must find exactly the three wheat blocks as gewassen before any push is tested.
        helper.assertTrue(kas.gewassen(level).size() == planten.length,
                "the kas sees its three plants, saw " + kas.gewassen(level).size());
        // Zonder kaassaus geen duw, met kaassaus wel.
        helper.assertTrue(!kas.duw(level),
                "no push without kaassaus");
        // Fills half the tank: 4000 / 2 = 2000 mB of kaassaus.
        kas.saus().zet(Sauzen.kaassaus(), KaaskasGetallen.TANK / 2);
        helper.assertTrue(kas.duw(level),
                "with kaassaus a plant grows");
        // One successful push takes SAUS_PER_DUW, so the tank should read 2000 - 5 = 1995.
        helper.assertTrue(kas.saus().inhoud() == KaaskasGetallen.TANK / 2 - KaaskasGetallen.SAUS_PER_DUW,
                "a push costs kaassaus");
        // Passes only once every plant has reached age 3 or more. The kas has to push these on its
        // own, within 600 ticks.
        helper.succeedWhen(() -> {
            int groter = 0;
            for (BlockPos p : planten) {
                if (((Integer) helper.getBlockState(p).getValue((Property) CropBlock.AGE)).intValue() >= 3) {
                    groter++;
                }
            }
            // Holds only because kas(…, true) placed the testbron beside it.
            helper.assertTrue(kas.heeftKracht(), "the kas has vadskracht");
            helper.assertTrue(groter == planten.length, "all three plants grew on the kas' own pushes (" + groter + ")");
        });
    }

    /** De kassier plukt de rijpe gewassen, plant ze opnieuw en brengt de oogst naar de kist. */
    @GuhTest(
            template = "klusjes_test_tuin",
            batch = "kaaskas_kassier",
            timeoutTicks = 1600
    )
    public static void kassierPluktDeKas(GameTestHelper helper) {
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        ChestBlockEntity kist = KlusjesGameTests.kist(helper);
        // This kas gets no testbron, so the kassier is tested without vadskracht.
        BlockPos kern = new BlockPos(6, 2, 16);
        KaaskasBlockEntity kas = kas(helper, kern, false);
        // KassierKlus.kas rejects an owned kas whose owner differs from the huisje's owner, so the
        // kas is tied to this player.
        kas.zetEigenaar(p.getUUID());
        // Vier rijpe wheat in de kas.
        BlockPos[] planten = {new BlockPos(5, 2, 15), new BlockPos(7, 2, 15),
                new BlockPos(5, 2, 17), new BlockPos(7, 2, 17)};
        // Age 7 is the ripe wheat stage, so all four are ready to pick.
        for (BlockPos t : planten) {
            akker(helper, t, 7);
        }

        Huisje h = KlusjesGameTests.huisje(helper, p);
        // The bewoner starts at (12, 2, 14) with the kassier job.
        GuhEntity guh = KlusjesGameTests.bewoner(helper, h, p, new BlockPos(12, 2, 14), KassierKlus.ID);
        helper.succeedWhen(() -> {
            for (BlockPos t : planten) {
                // Replanting shows as wheat back below age 7. Air or a ripe crop at t both fail
                // this.
                helper.assertTrue(helper.getBlockState(t).is(Blocks.WHEAT)
                        && ((Integer) helper.getBlockState(t).getValue((Property) CropBlock.AGE)).intValue() < 7,
                        "picked and planted again at " + t + KlusjesGameTests.staat(helper, guh));
            }
            // Four ripe wheat must give at least four wheat items in the chest; extra drops are
            // allowed.
            helper.assertTrue(KlusjesGameTests.telKist(kist, s -> s.is(Items.WHEAT))
                    >= planten.length,
                    "the harvest is in the chest");
            // This runs only after both assertions pass, since a failing assertTrue throws first.
            KlusjesGameTests.weg(helper, h, p);
        });
    }

    /** Spullen op de sorteerband rijden naar het eind en gaan in de kist met hetzelfde ding. */
    @GuhTest(
            template = "klusjes_test_tuin",
            batch = "kaaskas_sorteerder",
            timeoutTicks = 1600
    )
    public static void sorteerderZetHetInDeGoedeKist(GameTestHelper helper) {
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        ChestBlockEntity kist = KlusjesGameTests.kist(helper);
        // De doelkist, met al klei erin, en een band van drie stukken.
        BlockPos doelPlek = new BlockPos(14, 2, 15);
        // The target chest gets one clay ball, so SorteerderKlus.sorteer finds the same item in it
        // and accepts more.
        helper.setBlock(doelPlek, Blocks.CHEST);
        ChestBlockEntity doel = (ChestBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(doelPlek));
        doel.setItem(0, new ItemStack(Items.CLAY_BALL));
        // Three east-facing band pieces at x = 6, 7, 8. Only x = 8 has no band east of it.
        for (int x = 6; x <= 8; x++) {
            helper.setBlock(new BlockPos(x, 2, 15),
                    KaaskasFeature.SORTEERBAND.get().defaultBlockState()
                            .setValue(SorteerbandBlock.FACING, Direction.EAST));
        }
        helper.assertTrue(SorteerbandBlock.isEind(helper.getLevel(), helper.absolutePos(new BlockPos(8, 2, 15)))
                && !SorteerbandBlock.isEind(helper.getLevel(), helper.absolutePos(new BlockPos(7, 2, 15))),
                "only the last piece is the end");
        // Klei op het eerste stuk: de band rijdt, niet jij.
        ServerLevel level = helper.getLevel();
        BlockPos start = helper.absolutePos(new BlockPos(6, 2, 15));
        // Spawned 0.3 above the band block, inside the 0.2 to 0.6 height band where
        // SorteerbandBlock.entityInside moves entities.
        ItemEntity klei =
                new ItemEntity(level,
                        start.getX() + 0.5, start.getY() + 0.3, start.getZ() + 0.5,
                        new ItemStack(Items.CLAY_BALL, 5));
        level.addFreshEntity(klei);

        Huisje h = KlusjesGameTests.huisje(helper, p);
        GuhEntity guh = KlusjesGameTests.bewoner(helper, h, p, new BlockPos(12, 2, 14), SorteerderKlus.ID);
        helper.succeedWhen(() -> {
            // The seeded ball plus the 5 clay gives exactly 6. Any clay lost or left on the band
            // fails this.
            helper.assertTrue(KlusjesGameTests.telKist(doel, s -> s.is(Items.CLAY_BALL)) == 6,
                    "the clay rode to the end and went into the chest with clay"
                            + KlusjesGameTests.staat(helper, guh));
            // The house chest from KlusjesGameTests.kist holds no clay to begin with, so sorteer
            // must skip it.
            helper.assertTrue(KlusjesGameTests.telKist(kist, s -> s.is(Items.CLAY_BALL)) == 0,
                    "not into the other chest");
            KlusjesGameTests.weg(helper, h, p);
        });
    }
}
