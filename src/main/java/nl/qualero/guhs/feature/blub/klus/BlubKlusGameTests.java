/*
 * Game tests for the four Blub chores: bubbles, delivery, singing and the bath. Each test gets a
 * player and a huisje from the KlusjesGameTests helpers, spawns a tame Blub limited to the chore
 * under test, checks with alleenBlub that only a Blub qualifies, and asserts the chore's stand is
 * JA. Bubbles is then checked by calling its effect directly. The other three tests wait in
 * succeedWhen for the effect to show, and call KlusjesGameTests.weg only once their assertions
 * pass. All BlockPos values are relative to the TUIN template.
 */
package nl.qualero.guhs.feature.blub.klus;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.HuisjeGoal;
import nl.qualero.guhs.feature.huisje.Klus;
import nl.qualero.guhs.feature.huisje.KlusStand;
import nl.qualero.guhs.feature.huisje.Klusjes;
import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.klusjes.KlusjesGameTests;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** De GameTests van de Blub-klusjes. */
public class BlubKlusGameTests {

    /**
     * Structure template shared by every test here; the relative positions below, such as the
     * player at (21, 2, 21), assume its layout.
     */
    private static final String TUIN = "klusjes_test_tuin";

    /** Een getemde Blub met vaste waarden, alleen op deze klus gezet. */
    static BlubGuhEntity blub(GameTestHelper helper, Huisje h,
                              ServerPlayer owner, BlockPos at, String klus) {
        BlubGuhEntity b = helper.spawn(BlubFeature.BLUBGUH.get(), at);
        // Fixed Waarden, so the test does not depend on whatever values a freshly spawned Blub
        // would get.
        b.zetWaarden(new BlubTrekking.Waarden(40, BlubTrekking.Soort.BLAUW, 0, 1f));
        b.tame(owner);
        KlusjesGameTests.alleen(helper, h, b, klus);
        return b;
    }

    /** Alleen een Blub kan de klus doen, een gewone guh niet. */
    static void alleenBlub(GameTestHelper helper, String id, BlubGuhEntity b) {
        Klus k = Klusjes.van(id);
        // A plain guh as the counterexample, spawned at (3, 2, 3) away from the other test
        // positions, and discarded right after the check so it does not stay around for the rest
        // of the test.
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(3, 2, 3));
        // The null check comes first so an unregistered id fails the assertion instead of
        // throwing; after that the chore must accept the Blub, refuse the guh and report "blub" as
        // its doers.
        helper.assertTrue(k != null && k.kan(b) && !k.kan(guh) && "blub".equals(k.doeners()),
                id + ": only a Blub (\"alleen Blubs\")");
        guh.discard();
    }

    // ---- Bellen blazen ------------------------------------------------------

    /** Een groeiend gewas: de bellen laten het een beetje groeien. */
    @GuhTest(template = TUIN, batch = "blub_klus_bellen")
    public static void blubKlusBellen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        Huisje h = KlusjesGameTests.huisje(helper, p);

        BlockPos gewas = new BlockPos(15, 2, 15);
        // Farmland under the wheat keeps the crop in place, and freshly placed wheat is not at its
        // maximum age, so it counts as a growing crop.
        helper.setBlock(gewas.below(), Blocks.FARMLAND);
        helper.setBlock(gewas, Blocks.WHEAT);

        BlubGuhEntity b = blub(helper, h, p, new BlockPos(13, 2, 13), "blub_bellen");
        alleenBlub(helper, "blub_bellen", b);
        KlusStand stand = Klusjes.van("blub_bellen").stand(level, h);
        helper.assertTrue(stand.staat() == KlusStand.Staat.JA,
                "a growing crop to sprinkle: " + stand);

        // besproei and level.getBlockState work in world coordinates, so the template-relative
        // position is converted first.
        BlockPos abs = helper.absolutePos(gewas);
        // The age is read only if besproei returned true; newly placed wheat starts below age 1,
        // so an age of at least 1 means it grew at least one stage.
        helper.assertTrue(BellenKlus.besproei(level, abs, 100)
                        && ((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(abs)) >= 1,
                "the bubbles make it grow a little");

        KlusjesGameTests.weg(helper, h, p);
        helper.succeed();
    }

    // ---- Bezorgen -----------------------------------------------------------

    /** Knabbels in de kist en een getemde guh: de Blub brengt er één. */
    @GuhTest(template = TUIN, batch = "blub_klus_bezorgen", timeoutTicks = 1200)
    public static void blubKlusBezorgen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        Huisje h = KlusjesGameTests.huisje(helper, p);

        ChestBlockEntity kist = KlusjesGameTests.kist(helper);
        // Five knabbels go in slot 0; after one delivery, 5 - 1 = 4 must remain.
        kist.setItem(0, new ItemStack(ModItems.KAAS_KNABBELS.get(), 5));

        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(16, 2, 15));
        guh.tame(p);
        // The tame guh is told to sit so it stays near the chest as the delivery target.
        guh.setOrderedToSit(true);

        BlubGuhEntity b = blub(helper, h, p, new BlockPos(13, 2, 13), "blub_bezorgen");
        alleenBlub(helper, "blub_bezorgen", b);
        helper.assertTrue(Klusjes.van("blub_bezorgen").stand(level, h).staat() == KlusStand.Staat.JA,
                "knabbels in the chest and a tame guh");

        // succeedWhen reruns this check every tick until no assertion fails or the 1200-tick
        // timeout ends the test.
        helper.succeedWhen(() -> {
            // The key holds a game time until which the guh counts as fed; a missing key reads as
            // 0, so the check only passes once a future time has been written.
            helper.assertTrue(guh.getPersistentData().getLongOr("guhs_blub_gevoerd_tot", 0L) > level.getGameTime(),
                    "the guh got a knabbel");

            int over = 0;   // precies één knabbel uit de kist genomen
            // Every slot is summed, because the knabbels that go back into the chest need not land
            // in slot 0 again.
            for (int i = 0; i < kist.getContainerSize(); i++) {
                over += kist.getItem(i).is(ModItems.KAAS_KNABBELS.get())
                        ? kist.getItem(i).getCount() : 0;
            }
            helper.assertTrue(over == 4, "one knabbel from the chest (the rest back): " + over);

            KlusjesGameTests.weg(helper, h, p);
        });
    }

    // ---- Zingen -------------------------------------------------------------

    /**
     * 's Avonds een liedje voor de bewoners van haar huisje: daarna zijn
     * ze uitgerust.
     */
    @GuhTest(template = TUIN, batch = "blub_klus_zingen", timeoutTicks = 1600)
    public static void blubKlusZingen(GameTestHelper helper) {
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        Huisje h = KlusjesGameTests.huisje(helper, p);
        // ZingKlus.stand and zoek both need the huisje's dagdeel to be AVOND; this entry is keyed
        // by the huisje's position.
        HuisjeGoal.TEST_DAGDEEL.put(h.pos(), Dagdeel.AVOND);

        // The guh is made a resident of this huisje, because uitrusten only affects guhs listed in
        // huisje.bewoners().
        GuhEntity guh = KlusjesGameTests.bewoner(helper, h, p, new BlockPos(8, 2, 13), "blub_zingen");
        BlubGuhEntity b = blub(helper, h, p, new BlockPos(13, 2, 13), "blub_zingen");
        alleenBlub(helper, "blub_zingen", b);
        helper.assertTrue(Klusjes.van("blub_zingen").stand(helper.getLevel(), h).staat()
                        == KlusStand.Staat.JA,
                "evening: time to sing");

        helper.succeedWhen(() -> {
            helper.assertTrue(guh.hasEffect(KamperenFeature.UITGERUST), "the huisje's guh is uitgerust");
            // The key defaults to -1 when absent, so a value of 0 or more means the final step
            // stored the day the Blub sang.
            helper.assertTrue(b.getPersistentData().getLongOr(ZingKlus.GEZONGEN_DAG, -1L) >= 0,
                    "sung once today");
            KlusjesGameTests.weg(helper, h, p);
        });
    }

    // ---- Het bad ------------------------------------------------------------

    /**
     * Een badje zonder schuim: de Blub laat het schuimen, en een guh die
     * erin badt wordt fris en blij.
     */
    @GuhTest(template = TUIN, batch = "blub_klus_bad", timeoutTicks = 1000)
    public static void blubKlusBad(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = KlusjesGameTests.speler(helper, new BlockPos(21, 2, 21));
        Huisje h = KlusjesGameTests.huisje(helper, p);

        BlockPos badje = new BlockPos(15, 2, 15);
        // The freshly placed bath has no foam, which the stand check on the next lines expects.
        helper.setBlock(badje, BlubFeature.BADJE.get());

        BlubGuhEntity b = blub(helper, h, p, new BlockPos(13, 2, 13), "blub_bad");
        alleenBlub(helper, "blub_bad", b);
        helper.assertTrue(Klusjes.van("blub_bad").stand(level, h).staat() == KlusStand.Staat.JA,
                "a bath without foam");

        helper.succeedWhen(() -> {
            // SCHUIM turns true once the Blub has finished foaming the bath.
            helper.assertTrue(level.getBlockState(helper.absolutePos(badje))
                            .getValue(BlubBadjeBlock.SCHUIM),
                    "the Blub foamed up the bath");

            // The bather is spawned only after the foam is confirmed, and badderen is called
            // directly instead of waiting for the guh to step in.
            GuhEntity guh = helper.spawn(ModEntities.GUH.get(), badje);
            guh.tame(p);
            BlubBadjeBlock.badderen(level, helper.absolutePos(badje), guh);
            helper.assertTrue(guh.hasEffect(BlubFeature.FRIS_EN_BLIJ),
                    "a guh in the foam: fris en blij");

            KlusjesGameTests.weg(helper, h, p);
        });
    }
}
