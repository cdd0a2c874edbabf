/*
 * Game tests for the frying pan. Each one places a pan at a fixed spot in a shared template, sets
 * its fat charges, and simulates a player right-clicking it with a held stack. They cover the free
 * frying chain and its fat cost, that a learnable recipe only fries once learned, and the Vetste
 * Hap combination with its eat counter. Each test builds its own pan and mock player, so the tests
 * share only the template and batch names.
 */
package nl.qualero.guhs.feature.frituur;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.block.entity.FryingPanBlockEntity;
import nl.qualero.guhs.feature.knus.KnusVoortgang;
import nl.qualero.guhs.feature.techsaus.Frituur;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;

public class FrituurGameTests {

    private static final String TUIN = "landdiertjes_test_tuin";
    private static final String BATCH = "frituur";
    private static final BlockPos PAN = new BlockPos(2, 2, 2);

    /**
     * Places a fresh pan and sets its fat directly, so each test starts from a known charge count.
     */
    private static FryingPanBlockEntity pan(GameTestHelper helper, int vet) {
        helper.setBlock(PAN, ModBlocks.FRYING_PAN.get());
        FryingPanBlockEntity pan = helper.getBlockEntity(PAN, FryingPanBlockEntity.class);
        pan.setCharges(vet);
        return pan;
    }

    /** Klik de pan met een hele stapel in de hand. */
    private static void klik(GameTestHelper helper, ServerPlayer p, ItemStack hand) {
        // The same stack object goes into the main hand and into useItemOn, so a caller can read
        // its count afterwards. The hit is on the top face at the block centre. Results are
        // checked in the inventory, not in the hand.
        BlockPos abs = helper.absolutePos(PAN);
        BlockState state = helper.getLevel().getBlockState(abs);
        p.setItemInHand(InteractionHand.MAIN_HAND, hand);
        state.useItemOn(hand, helper.getLevel(), p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false));
    }

    /** De pan frituurt wat geen recept nodig heeft, één vet per stuk. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void panFrituurtDoor(GameTestHelper helper) {
        FryingPanBlockEntity pan = pan(helper, 64);
        ServerPlayer p = GuhMockPlayer.of(helper);

        klik(helper, p, new ItemStack(ModItems.KAAS_KNABBELS.get(), 1));
        helper.assertTrue(p.getInventory().countItem(ModItems.GEFRITUURDE_KAASKNABBELS.get()) == 1,
                "knabbels still become fried knabbels");

        // Opnieuw frituren: elke keer een graad krakeriger.
        pan.setCharges(64);
        // Fat trace: the first knabbel took the pan to 63, and this refill resets it to 64. Three
        // fried knabbels, two dubbel and two potatoes then take seven, giving the 57 asserted
        // below.
        klik(helper, p, new ItemStack(ModItems.GEFRITUURDE_KAASKNABBELS.get(), 3));
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.DUBBEL.get()) == 3,
                "fried becomes double fried");
        klik(helper, p, new ItemStack(FrituurFeature.DUBBEL.get(), 2));
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.DRIEDUBBEL.get()) == 2,
                "double becomes triple fried");

        klik(helper, p, new ItemStack(Items.POTATO, 2));
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.PATATJE_KAASSAUS.get()) == 2,
                "a potato becomes patat");

        // Na het bijvullen: drie dubbele, twee driedubbele en twee patat.
        helper.assertTrue(pan.getCharges() == 64 - 7, "each one takes one fat: " + pan.getCharges());

        // Frituur.resultaat is checked without a pan. Potato has a free result, while porkchop,
        // which only a learnable recipe accepts, must give an empty stack.
        helper.assertTrue(Frituur.resultaat(new ItemStack(Items.POTATO)).is(FrituurFeature.PATATJE_KAASSAUS.get())
                && Frituur.resultaat(new ItemStack(Items.PORKCHOP)).isEmpty(), "the machine fries only what needs no recipe");
        helper.succeed();
    }

    /** Een leerbaar recept werkt pas nadat de speler het kent. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void receptEerstLeren(GameTestHelper helper) {
        FryingPanBlockEntity pan = pan(helper, 64);
        ServerPlayer p = GuhMockPlayer.of(helper);

        // The stack is kept in a variable so the assert can see it was not shrunk; the fat also
        // stays at 64.
        ItemStack vlees = new ItemStack(Items.PORKCHOP, 2);
        klik(helper, p, vlees);
        helper.assertTrue(vlees.getCount() == 2 && pan.getCharges() == 64
                && !SnackRecepten.kent(p, "frikandel_guhspeciaal"), "an unknown recipe does nothing");

        // Dubbel geleerd telt maar één keer; onbekende id's tellen niet.
        SnackRecepten.leer(p, "frikandel_guhspeciaal");
        // The repeat call and the unknown id must not raise the frituur.recepten counter, so it
        // equals the size of the known set, 1.
        SnackRecepten.leer(p, "frikandel_guhspeciaal");
        SnackRecepten.leer(p, "bestaat_niet");
        helper.assertTrue(SnackRecepten.kent(p, "frikandel_guhspeciaal")
                && SnackRecepten.bekend(p).size() == 1
                && KnusVoortgang.teller(p, "frituur.recepten") == 1, "learned once, nonsense ignored");

        klik(helper, p, new ItemStack(Items.PORKCHOP, 2));
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.FRIKANDEL.get()) == 2, "now it fries");

        // Eight of the thirteen entries in FrituurRecepten.ALLE are learnable. Adding one changes
        // this count and the milestone target derived from it.
        helper.assertTrue(SnackRecepten.ALLE.size() == 8, "eight recipes to learn: " + SnackRecepten.ALLE);
        helper.succeed();
    }

    /** De Vetste Hap kost 16 driedubbele, 4 kroketten, 4 frikandellen en 16 vet. */
    @GuhTest(template = TUIN, batch = BATCH)
    public static void vetsteHapEnFeestje(GameTestHelper helper) {
        FryingPanBlockEntity pan = pan(helper, 64);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // In survival, instabuild is off, so maakVetsteHap really takes the ingredients that the
        // counts below check.
        p.setGameMode(GameType.SURVIVAL);

        SnackRecepten.leer(p, "vetste_hap");

        // Zonder kroketten en frikandellen lukt het niet.
        klik(helper, p, new ItemStack(FrituurFeature.DRIEDUBBEL.get(), 16));
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.VETSTE_HAP.get()) == 0,
                "not without croquettes and frikandels");

        // Five croquettes leave one over after four are taken; the four frikandellen are used up
        // exactly.
        p.getInventory().add(new ItemStack(FrituurFeature.KAASKROKET.get(), 5));
        p.getInventory().add(new ItemStack(FrituurFeature.FRIKANDEL.get(), 4));

        // The hand holds seventeen so one remains (17 − 16 = 1), and the fat drops from 64 to 48.
        ItemStack hand = new ItemStack(FrituurFeature.DRIEDUBBEL.get(), 17);
        klik(helper, p, hand);
        helper.assertTrue(p.getInventory().countItem(FrituurFeature.VETSTE_HAP.get()) == 1
                && hand.getCount() == 1 && p.getInventory().countItem(FrituurFeature.KAASKROKET.get()) == 1
                && p.getInventory().countItem(FrituurFeature.FRIKANDEL.get()) == 0
                && pan.getCharges() == 48, "De Vetste Hap takes everything once");

        // Opeten telt mee in de voortgang.
        ItemStack hap = new ItemStack(FrituurFeature.VETSTE_HAP.get());
        // finishUsingItem is called directly instead of eating over ticks. The test expects it to
        // raise frituur.vetste_hap, SnackRecepten's TELLER_HAP.
        hap.getItem().finishUsingItem(hap, helper.getLevel(), p);
        helper.assertTrue(KnusVoortgang.teller(p, "frituur.vetste_hap") == 1, "eaten and counted");
        helper.succeed();
    }
}
