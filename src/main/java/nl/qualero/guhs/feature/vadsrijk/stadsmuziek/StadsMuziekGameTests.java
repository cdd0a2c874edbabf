package nl.qualero.guhs.feature.vadsrijk.stadsmuziek;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De stadsmuziek-test: plekken geven het juiste deuntje, elk deuntje, bedje en sfeergeluid is
 * geregistreerd, en buiten de steden is het stil.
 */
public class StadsMuziekGameTests {

    private static final String BATCH = "vadsrijk_stadsmuziek";

    @GuhTest(template = "empty", batch = BATCH)
    public static void gebiedNaarDeuntje(GameTestHelper helper) {
        // z0/z1
        var plein = WereldPlekken.ALLE.get("plein");
        var haven = WereldPlekken.ALLE.get("haven_plein");
        var kamp = WereldPlekken.AANKOMST;
        verwacht(helper, plein.getX(), plein.getZ(), "zwamzoet");
        verwacht(helper, haven.getX(), haven.getZ(), "haven");
        verwacht(helper, kamp.getX(), kamp.getZ(), "knuffelkamp");

        // z2: het plein en het dok zijn Kandijkom
        var kplein = Z2WereldPlekken.ALLE.get("plein");
        verwacht(helper, kplein.getX(), kplein.getZ(), "kandijkom");
        verwacht(helper, Z2WereldPlekken.DOK_LANDING.getX(), Z2WereldPlekken.DOK_LANDING.getZ(), "kandijkom");

        // z3: op het plein is het Honingtak
        var dok = Z3WereldPlekken.plek("plein");
        // Z3 is checked with the 3D lookup, at the square's own height.
        helper.assertTrue("honingtak".equals(StadsMuziek.stadOp(dok.getX(), dok.getY(), dok.getZ())),
                "Honingtak Bloesemplein: honingtak");
        // en op hoogte 66 eronder niet
        helper.assertTrue(StadsMuziek.stadOp(dok.getX(), 66.0, dok.getZ()) == null, "under Honingtak: no town music");

        // plekken buiten de steden: stil
        verwacht(helper, 380, 0, null);
        verwacht(helper, -380, 100, null);
        verwacht(helper, -380, -380, null);
        verwacht(helper, 304, -1156, null);

        helper.assertTrue(StadsMuziek.stadVan("z2_kandijkom_dok").equals("kandijkom")
                && StadsMuziek.stadVan("zwamtempel") == null && StadsMuziek.stadVan(null) == null, "stadVan");

        // elke stad: twee geregistreerde liedjes + een bedje + een sfeergeluid
        for (var stad : StadsMuziek.STEDEN) {
            var stukken = StadsMuziek.muziekVan(stad);
            // At least two, so a town with extra tunes still passes.
            helper.assertTrue(stukken.size() >= 2, stad + ": fewer than two tunes");
            for (var stuk : stukken) {
                helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(stuk.getId()), "not registered: " + stuk.getId());
            }
            // A town missing from BED or SFEER fails here with an exception, not an assertion
            // message.
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(StadsMuziek.BED.get(stad).getId()), stad + ": no bed");
            helper.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(StadsMuziek.SFEER.get(stad).getId()), stad + ": no sfeer");
        }

        // buiten de stad is het stil
        helper.assertTrue(StadsMuziek.muziekVan(null).isEmpty(), "music outside a town");
        helper.succeed();
    }

    private static void verwacht(GameTestHelper helper, double x, double z, String stad) {
        var echt = StadsMuziek.stadOp(x, z);
        // `Objects.equals` lets an expected null match a null result. The message truncates
        // coordinates to ints.
        helper.assertTrue(java.util.Objects.equals(stad, echt), "at " + (int) x + "," + (int) z + ": expected " + stad + ", got " + echt);
    }
}
