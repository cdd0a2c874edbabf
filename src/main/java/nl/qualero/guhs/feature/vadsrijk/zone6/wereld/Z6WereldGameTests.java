/*
 * GameTests for the zone-6 map, all run in one batch on the empty template. One test checks that
 * each required spot exists and lies in zone 6, and that the mounts include the three kinds.
 * Another checks biome lookups, language keys and the 60-70 level range, and checks that
 * Gebieden.op resolves a town and open land. That test calls Z6Wereld.gebieden itself, which adds
 * entries to the shared Gebieden list and runs NA_GEBIEDEN. A third checks zone assignment and the
 * barriers around the Zijdeland.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;

import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone 6 in the world: spots on the map, gebieden and biomes, barriers and zone layout.
 */
public class Z6WereldGameTests {

    /**
     * The batch name shared by all three tests, so they run together.
     */
    private static final String B = "vadsrijk_z6wereld";

    /** Spots that must be on the zone-6 map. */
    static final String[] GEVRAAGD = {
            "haven_z6_z5_vertrek", "rozenkloof_aankomst", "rozenkloof_plein",
            "rozenkloof_schatkamer", "rozenkloof_siq_top", "rozenkloof_luchthaven",
            "rozenkloof_havenmeester", "rozenkloof_stal", "rozenkloof_tapijtwinkel",
            "rozenkloof_bank", "rozenkloof_post", "rozenkloof_karavaan",
            "rozenkloof_fontein", "rozenkloof_zeemond", "rozenkloof_tuin_1",
            "saffraanpoort_plein", "saffraanpoort_paleis", "saffraanpoort_spiegelzaal",
            "spiegelzaal_troon", "saffraanpoort_bazaar", "saffraanpoort_poort_west",
            "saffraanpoort_karavanserai", "saffraanpoort_sterrenwacht",
            "saffraanpoort_paradijstuin", "saffraanpoort_saffraanbrug",
            "saffraanpoort_bank", "karavanserai_keuken", "sterrenwacht_brouwerij",
            "paleis_iwan", "kanaalwijk", "noria_1", "noria_2", "noria_3",
            "palmbaken", "duinbaken", "zoutbaken", "ruinebaken", "oasebaken",
            "verzonken_sterrenwacht", "zoutgrot", "zoutgrot_schat", "wormelien",
            "moederoase", "toren_voet", "toren_top", "zoutvlakte_ziedershuisje",
            "zoutvlakte_ziedershuisje_huis", "zoutvlakte_kamp", "zoutvlakte_mikakamp",
            "duinen_tent", "duinen_rustplek", "duinen_kam", "ruinedal_kamp",
            "ruinedal_tafelmesa", "oase_tenten", "oase_tent_1", "palmenkloven_monding",
            "palmenkloven_waterval_onder", "palmenkloven_palmenbos", "palmenkloven_moerbei",
            "oostroute_luchtspiegeling", "zoutgrot_kristallen", "duinen_bobbeltje",
            "geheim_knuffel_1", "geheim_knuffel_8", "geheim_schat_1", "geheim_schat_3",
            "kampvuur_rozenkloof", "kampvuur_saffraanpoort", "kampvuur_duinen",
            "kampvuur_palmenkloven", "kampvuur_zoutvlakte", "kampvuur_ruinedal",
            "kampvuur_moederoase",
            "z6_burger_6", "z6_wacht_6", "waterval_3", "rozenkloof_tuin_3", "dak_2",
            "z6w_mobs_duinen_1", "z6w_mobs_moederoase_3",
            "z6w_zout_nacht", "z6w_leider_oorschelp", "z6w_leider_brie",
            "z6w_veilig_rozenkloof", "z6w_veilig_toren", "z6w_wormelien",
            "z6w_wormelien_deur", "z6w_wormelien_bord", "z6w_zoutkolos",
            "z6w_zoutkolos_deur", "z6w_zoutkolos_bord", "z6w_sterrenwacht_ingang",
            "z6w_zoutgrot_elite",
            "raid_toren_poort", "raid_toren_buiten", "raid_toren_binnen",
    };

    @GuhTest(template = "empty", batch = B)
    public static void gevraagdePlekken(final GameTestHelper helper) {
        // GameTestHelper.assertTrue throws on failure, so this first loop stops at the first
        // missing id, and the second loop only reaches ids whose spot is non-null.
        for (final String id : GEVRAAGD) {
            helper.assertTrue(Z6WereldPlekken.plek(id) != null, "zone-6 spot " + id + " is on the map");
        }
        for (final String id : GEVRAAGD) {
            final BlockPos p = Z6WereldPlekken.plek(id);
            // Checks each spot's block column with inZone6, which uses the spot's x and z only.
            helper.assertTrue(Z6WereldPlekken.inZone6(p.getX(), p.getZ()), id + " lies in zone 6");
        }
        helper.assertTrue(!Z6WereldPlekken.KAMPVUREN.isEmpty()
                && !Z6WereldPlekken.RIJDIEREN.isEmpty(), "campfires and mounts");
        // The flags are OR-ed, so one mount of each kind is enough and the list order does not
        // matter.
        boolean bult = false, tapijt = false, pluim = false;
        for (final Z6WereldPlekken.Rijdier r : Z6WereldPlekken.RIJDIEREN) {
            bult |= r.soort().equals("bultguh");
            tapijt |= r.soort().equals("tapijt");
            pluim |= r.soort().equals("pluimguh");
        }
        helper.assertTrue(bult && tapijt && pluim, "all three mounts (bultguh, flying carpet, Pluimguh) stand somewhere");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void gebiedenEnBiomen(final GameTestHelper helper) {
        final Language t = Language.getInstance();
        final BlockPos plein = Z6WereldPlekken.plek("rozenkloof_plein");
        // Calling equals on the constant keeps a null biome (outside zone 6) a failed assertion
        // instead of a NullPointerException.
        helper.assertTrue("zijdeland_rozenkloof".equals(Z6Wereld.biome(plein.getX(), plein.getZ())), "Rozenkloof biome");
        // VadsrijkBiomen.id gets the full block position and must give the same id as
        // Z6Wereld.biome.
        helper.assertTrue(VadsrijkBiomen.id(plein.getX(), plein.getY(), plein.getZ())
                .equals("zijdeland_rozenkloof"), "VadsrijkBiomen asks zone 6");

        final BlockPos paleis = Z6WereldPlekken.plek("saffraanpoort_plein");
        helper.assertTrue("zijdeland_saffraanpoort".equals(Z6Wereld.biome(paleis.getX(), paleis.getZ())), "Saffraanpoort biome");

        final BlockPos zout = Z6WereldPlekken.plek("zoutbaken");
        helper.assertTrue("zijdeland_zoutvlakte".equals(Z6Wereld.biome(zout.getX(), zout.getZ())),
                "the Zoutbaken is on the salt flat");

        final BlockPos toren = Z6WereldPlekken.plek("toren_voet");
        helper.assertTrue(Z6Wereld.biome(toren.getX(), toren.getZ()) != null, "the tower area");
        // Column (2000, -500) must give null; per the message, it lies in zone 4.
        helper.assertTrue(Z6Wereld.biome(2000, -500) == null, "zone 4 is not zone 6");

        // Every biome is in the dataset, names stand in the language files.
        for (final Z6WereldPlekken.Gebied g : Z6WereldPlekken.GEBIEDEN) {
            helper.assertTrue(VadsrijkBiomen.IDS.contains(g.biome()), "biome id " + g.biome());
            // The key is the biome id with a prefix: biome "zijdeland_rozenkloof" needs
            // "biome.guhs.vadsrijk_zijdeland_rozenkloof". The gebied's own name key must exist as
            // well.
            helper.assertTrue(t.has("biome.guhs.vadsrijk_" + g.biome())
                    && t.has(g.naamKey()), "names of " + g.id());
            // Each gebied must lie inside 60..70; a range of 58-65, for example, fails on its
            // minimum.
            helper.assertTrue(g.minLevel() >= 60 && g.maxLevel() <= 70,
                    "levels 60-70: " + g.id());
        }

        // Register the gebieden so Gebieden.op finds them.
        Z6Wereld.gebieden();
        // Adding 0.5 queries the block centre, the same convention that Z6Wereld.biome uses.
        final Gebieden.Gebied stad = Gebieden.op(plein.getX() + 0.5, plein.getY(), plein.getZ() + 0.5);
        helper.assertTrue(stad != null && stad.id().equals("z6_rozenkloof") && stad.stad()
                && stad.minLevel() == 60, "Rozenkloof is a lv-60 town");
        // The dunes are open land, not a town.
        final Gebieden.Gebied duin = Gebieden.op(3660.5, 80.0, -640.5);
        // The fixed point (3660.5, 80, -640.5) must resolve to the dunes gebied and must not be
        // flagged as a town.
        helper.assertTrue(duin != null && duin.id().equals("z6_roze_duinen") && !duin.stad(),
                "the dunes are open land: " + (duin == null ? "-" : duin.id()));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void barriereEnIndeling(final GameTestHelper helper) {
        // Zone assignment for the Saffraanpoort coordinates.
        helper.assertTrue(VadsrijkZones.zoneVan(3762.0, -846.0) == VadsrijkZones.Zone.Z6, "Saffraanpoort is zone 6");
        // Both city points, one in Saffraanpoort and one at (3400, 70, -714), must pass the
        // barrier check.
        helper.assertTrue(Barrieres.vrij(3762.0, 71.0, -846.0)
                && Barrieres.vrij(3400.0, 70.0, -714.0), "the cities are free land");
        // At least one closed column between Hoogvads and the Zijdeland.
        boolean dicht = false;
        // Samples 51 columns at x = 3130, 3132, …, 3230 with y 63 and z -700; a single closed
        // column makes the assertion pass.
        for (int x = 3130; x <= 3230; x += 2) {
            dicht |= !Barrieres.vrij(x, 63.0, -700.0);
        }
        helper.assertTrue(dicht, "nobody swims from Hoogvads to the Zijdeland: no closed column in x 3130..3230");
        // The east stays closed behind fog.
        helper.assertTrue(!Barrieres.vrij(4900.0, 63.0, -740.0)
                && Barrieres.soort(4900.0, 63.0, -740.0, false).equals("nevel"),
                "the closed east: " + Barrieres.soort(4900.0, 63.0, -740.0, false));
        // The barrier text key must exist in the loaded language.
        helper.assertTrue(net.minecraft.locale.Language.getInstance()
                .has("vadsrijk.indeling.barriere.zijdewind"), "barrier text");
        helper.succeed();
    }
}
