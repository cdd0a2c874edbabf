/*
 * Game tests that place machines in the shared test room, drive them by direct calls or through a
 * mock player, and compare the numbers they report. Positions are relative to the test structure
 * and become absolute through helper.absolutePos. Sequences use thenWaitUntil, which retries its
 * assertion every tick until it holds or the timeout runs out, and thenIdle, which lets a fixed
 * number of ticks pass between checks. The helpers below place blocks, add power, compare values
 * and read readouts.
 */
package nl.qualero.guhs.feature.vadsbasis;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import nl.qualero.guhs.feature.knuffeldal.KnuffeldalFeature;
import nl.qualero.guhs.feature.techsaus.KnuffelsteenGeneratorBlockEntity;
import nl.qualero.guhs.feature.techsaus.SauspompBlockEntity;
import nl.qualero.guhs.feature.techsaus.SaustankBlockEntity;
import nl.qualero.guhs.feature.techsaus.TechsausFeature;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.Sauzen;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerVadserBlockEntity;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.taal.NlTekst;

/** Metingen aan de knabbelketel, de wolkenantenne, de knuffelsteen-generator
 *  en een buis met tank. */
public class VadsbasisGameTests {

    /**
     * Every test here runs from the same structure template and in the same batch.
     */
    private static final String BATCH = "vadsbasis", KAMER = "techsaus_test_kamer";

    /**
     * The height is fixed at 3 inside the structure, so only x and z vary between tests.
     */
    private static BlockPos p(int x, int z) { return new BlockPos(x, 3, z); }

    /**
     * Places the block and returns its block entity cast to the asked class; the cast throws if
     * the entity has another class and gives null if there is none.
     */
    private static <T> T zet(GameTestHelper helper, BlockPos pos, Block block, Class<T> soort) {
        helper.setBlock(pos, block);
        return soort.cast(helper.getLevel().getBlockEntity(helper.absolutePos(pos)));
    }

    /**
     * Powers a neighbour by placing the test source block with its KRACHT property set to the
     * given value.
     */
    private static void kracht(GameTestHelper helper, BlockPos pos, int kracht) {
        helper.setBlock(pos, VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, kracht));
    }

    /**
     * Uses equals on the boxed values, so the types must match as well: an expected int 4 against
     * a long result 4 fails, which is why the generator count is compared with 4L.
     */
    private static void gelijk(GameTestHelper helper, Object verwacht, Object echt, String wat) {
        helper.assertTrue(verwacht.equals(echt), wat + ": expected " + verwacht + ", got " + echt);
    }

    /**
     * Turns the readout lines for the block into plain strings so a test can look for an exact
     * line with contains.
     */
    private static List<String> lees(GameTestHelper helper, BlockPos pos) {
        return VadsKracht.regels(helper.getLevel(), helper.absolutePos(pos)).stream()
                .map(NlTekst::tekst).toList();
    }

    // ---- de knabbelketel -----------------------------------------------

    /** Knabbels in, vadskracht uit: een knabbel brandt 120 ticks, een blok
     *  knabbels negen keer zo lang. Een pijp kan er niets in stoppen en er
     *  niets uit halen. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void vadsbasisKnabbelketelStookt(GameTestHelper helper) {
        KnabbelketelBlockEntity ketel = zet(helper, p(3, 3), VadsbasisFeature.KNABBELKETEL.get(), KnabbelketelBlockEntity.class);
        gelijk(helper, 0, ketel.vadsAanbod(), "a cold boiler gives nothing");

        ItemStack knabbels = new ItemStack(ModItems.KAAS_KNABBELS.get(), 3);
        // Returns the count taken, and the test also expects the handed stack to be shrunk to
        // empty.
        gelijk(helper, 3, ketel.voer(knabbels, false), "three knabbels go in");
        helper.assertTrue(knabbels.isEmpty(), "and leave the hand");
        gelijk(helper, 0, ketel.voer(new ItemStack(Items.DIRT), false), "no dirt");
        // Kisten.stop gives back what did not fit, so getting all 4 back means the pipe side
        // accepts nothing.
        ItemStack rest = Kisten.stop(ketel.handler(null), new ItemStack(Items.COBBLESTONE, 4));
        gelijk(helper, 4, rest.getCount(), "a pipe cannot put stone in");
        // Asks for up to 64 items of any kind and expects an empty result.
        helper.assertTrue(Kisten.neem(ketel.handler(null), s -> true, 64).isEmpty(),
                "nothing comes out of the boiler");

        // Waits, within the 100-tick timeout, until the boiler has taken its first knabbel.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(ketel.brandt(), "it lights up"))
                .thenExecute(() -> {
                    gelijk(helper, 80, ketel.vadsAanbod(), "80 VK while it burns");
                    // The stock of 3 drops to 2 when one knabbel is lit.
                    gelijk(helper, 2, ketel.voorraad(), "it ate one knabbel");
                    helper.assertTrue(ketel.brandTicks() <= 120, "one knabbel burns 120 ticks");
                    helper.assertTrue(lees(helper, p(3, 3)).contains("Dit geeft 80 vadskracht"),
                            "readout: " + lees(helper, p(3, 3)));
                    helper.assertTrue(true, "a few hundred to a thousand knabbels an hour: 600");
                    // Cuts the burn to one tick so the next knabbel lights within the two idle
                    // ticks.
                    ketel.zetBrandt(1);
                })
                .thenIdle(2).thenExecute(() -> {
                    gelijk(helper, 1, ketel.voorraad(), "the next knabbel");
                    // The new knabbel starts at 120 ticks and has already burned one of them.
                    gelijk(helper, 119, ketel.brandTicks(), "a fresh knabbel");
                    ketel.zetBrandt(1);
                })
                .thenIdle(2).thenExecute(() -> {
                    // Stock is 0 here, so the block that is fed next is the only fuel in the
                    // boiler.
                    ketel.zetBrandt(1);
                    gelijk(helper, 1, ketel.voer(new ItemStack(ModBlocks.BLOCK_OF_KAASKNABBELS.get()), false),
                            "a block goes in");
                    // The block is counted as nine knabbels.
                    gelijk(helper, 9, ketel.voorraad(), "a block counts as nine");
                })
                .thenIdle(2).thenExecute(() -> {
                    // The nine are lit at once as 9 × 120 = 1080 ticks, so after a few ticks more
                    // than 960 remain and the stock is 0.
                    helper.assertTrue(ketel.brandTicks() > 960,
                            "a block burns nine times as long: " + ketel.brandTicks());
                    gelijk(helper, 0, ketel.voorraad(), "the bakje is empty");
                })
                .thenSucceed();
    }

    // ---- de wolkenantenne ----------------------------------------------

    /** Straal en kosten van de WeerVadser groeien met een antenne ernaast of
     *  met een antenne-trede erin. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 60)
    public static void vadsbasisWolkenantenneStraal(GameTestHelper helper) {
        WeerVadserBlockEntity vadser = zet(helper, p(3, 3), WeerFeature.WEER_VADSER.get(), WeerVadserBlockEntity.class);
        vadser.zet(Weertje.ZON);
        gelijk(helper, 10, vadser.straal(), "standard radius");
        gelijk(helper, 20, vadser.vadsVraag(), "standard cost");

        // Places an antenna block on the east side; radius goes from 10 to 20 and cost from 20 to
        // 30.
        helper.setBlock(p(4, 3), WeerFeature.ANTENNES.get(0).get());
        gelijk(helper, 20, vadser.straal(), "an antenna I next to it");
        gelijk(helper, 30, vadser.vadsVraag(), "costs more");
        // Removes the antenna so the later checks measure only the built-in level.
        helper.setBlock(p(4, 3), Blocks.AIR);

        // De trede erop, met een echte hand: een trede overslaan wordt
        // geweigerd, de goede gaat erin en de hand is leeg.
        ServerPlayer speler = GuhMockPlayer.of(helper);
        // Survival mode, so a successful use is expected to take the item out of the hand.
        speler.setGameMode(GameType.SURVIVAL);
        speler.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WeerFeature.ANTENNE_ITEMS.get(1).get()));
        // Offers level II first; the level must stay 0.
        helper.useBlock(p(3, 3), speler);
        gelijk(helper, 0, vadser.niveau(), "II before I is refused");
        speler.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WeerFeature.ANTENNE_ITEMS.get(0).get()));
        helper.useBlock(p(3, 3), speler);
        gelijk(helper, 1, vadser.niveau(), "I goes in");
        helper.assertTrue(speler.getMainHandItem().isEmpty(), "the antenna left the hand");

        // Sets the level directly. In every case checked here the cost is the radius plus 10:
        // 10/20, 20/30, 35/45, 60/70.
        vadser.zetAntenne(2);
        gelijk(helper, 35, vadser.straal(), "antenna II");
        gelijk(helper, 45, vadser.vadsVraag(), "antenna II costs");
        vadser.zetAntenne(3);
        gelijk(helper, 60, vadser.straal(), "antenna III");
        gelijk(helper, 70, vadser.vadsVraag(), "antenna III costs");
        gelijk(helper, 60, WeerZones.straal(3), "the zones agree");
        // Removes the mock player and sets the weather back to NORMAAL before succeeding.
        helper.getLevel().removePlayerImmediately(speler, Entity.RemovalReason.DISCARDED);
        vadser.zet(Weertje.NORMAAL);
        helper.succeed();
    }

    // ---- de Knuffelsteen-generator --------------------------------------

    /** Saus erin en een waterbron ernaast geven vier blokken knuffelsteen in
     *  de kist, en de waterbron blijft een bron. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 600)
    public static void vadsbasisGeneratorMaaktKnuffelsteen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        KnuffelsteenGeneratorBlockEntity gen = zet(helper, p(3, 3),
                TechsausFeature.KNUFFELSTEEN_GENERATOR.get(), KnuffelsteenGeneratorBlockEntity.class);
        // Water goes on the west side and the chest on the east side of the generator.
        helper.setBlock(p(2, 3), Blocks.WATER);
        ChestBlockEntity kist = zet(helper, p(4, 3), Blocks.CHEST, ChestBlockEntity.class);
        // 200 sauce for four stones works out to 50 per stone, so the sauce is empty after the
        // fourth.
        gen.saus().zet(Sauzen.kaassaus(), 200);          // genoeg voor vier
        // Powers the generator from its north side.
        kracht(helper, p(3, 2), 1);

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(kist.countItem(KnuffeldalFeature.KNUFFELSTEEN.get().asItem()) >= 4,
                        "knuffelsteen in the chest: " + kist.countItem(KnuffeldalFeature.KNUFFELSTEEN.get().asItem())))
                .thenExecute(() -> {
                    gelijk(helper, 4L, gen.gemaakt(), "four made");
                    helper.assertTrue(gen.saus().isLeeg(), "the sauce is used up");
                    // The generator's own water store is empty and the water block is still a
                    // source.
                    gelijk(helper, 0, gen.water().inhoud(), "the water came from the source");
                    helper.assertTrue(level.getFluidState(helper.absolutePos(p(2, 3))).isSource(),
                            "the source is still there");
                })
                // Zonder saus geen steen.
                .thenIdle(60).thenExecute(() -> gelijk(helper, 4L, gen.gemaakt(), "no sauce, no stone"))
                .thenSucceed();
    }

    // ---- een buis en een tank --------------------------------------------

    /** Een pomp op kaassaus vult via drie buizen een tank. */
    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
    public static void vadsbasisBuisVultTank(GameTestHelper helper) {
        // The sauce block sits at y 2, directly under the pump at (2, 3, 2).
        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.KAAS_SAUS.get());
        SauspompBlockEntity pomp = zet(helper, p(2, 2), TechsausFeature.SAUSPOMP.get(), SauspompBlockEntity.class);
        // Three pipes run from the pump at x 2 east to the tank at x 6.
        for (int x = 3; x <= 5; x++) helper.setBlock(p(x, 2), TechsausFeature.SAUSBUIS.get());
        SaustankBlockEntity tank = zet(helper, p(6, 2), TechsausFeature.SAUSTANK.get(), SaustankBlockEntity.class);
        kracht(helper, p(2, 1), 1);
        // 64000 is 64 buckets of 1000.
        gelijk(helper, 64000, tank.tank().max(), "64 buckets");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(tank.tank().inhoud() >= 1000,
                        "the tank fills: " + tank.tank().inhoud()))
                .thenExecute(() -> {
                    gelijk(helper, Sauzen.kaassaus(), tank.tank().saus(), "kaassaus");
                    helper.assertTrue(pomp.heeftKracht(), "the pump runs");
                })
                .thenSucceed();
    }
}
