/*
 * Game tests for zone 5's world data, as plain lookups with no player involved. They check that
 * the 30 Hoogvads blocks are registered with an item and a name, and that the thin banner has no
 * collision. They check that the spots other code asks for exist at zone-5 heights, along with the
 * needed inns, banks, shops and residents. They check that districts, biomes and kern areas hold
 * at the whale's height and not at the sea below. Finally they test the Wolkvangnet's catch rule
 * and the spot it sets players back on.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.gametest.GuhTest;

public class Z5WereldGameTests {

    private static final String B = "vadsrijk_z5wereld";

    /** Plekken van zone 5 waar andere delen naar vragen. */
    static final String[] GEVRAAGD = {"luchthaven_aankomst", "luchthaven_station", "zachtmoedlaan", "markt_fontein",
            "soepkeuken_ketel", "raadszaal_lessenaar", "troonzaal_troon", "academie_oefenplein",
            "universiteit_binnenhof", "kathedraal_poort", "kathedraal_altaar", "staartpark_vijver", "ooggaarde_tuin",
            "balkon_oog", "spuitgat_midden", "wolkwaldroom_arena", "raadszaal_zijkamer", "luchthaven_havenmeester",
            "academie_kapitein", "academie_kazerne", "universiteit_bibliotheek", "soepkeuken_tafel", "bank_balie",
            "universiteit_archief", "academie_toren", "paleis_kanselarij", "soepkeuken_hoek", "soepkeuken_bank",
            "paleis_hof", "markt_bakker", "markt_kleermaker", "markt_smid", "markt_juwelier", "luchthaven_pier_west",
            "gilde_hal", "gilde_keuken", "gilde_brouwerij", "gilde_smidse", "gilde_atelier", "gilde_bijenstal",
            "academie_kastjes", "luchthaven_logboek", "luchthaven_pier_oost", "paleis_kanselarij_bureau",
            "universiteit_sterrenwacht", "spuitgat_noord", "spuitgat_zuid", "kathedraal_apsis", "kathedraal_roos_noord",
            "kathedraal_roos_zuid", "kathedraal_geveltoren", "staartvin_top", "universiteit_sterrenwacht_top",
            "kampvuur_luchthaven", "kampvuur_markt", "kampvuur_staartpark", "kampvuur_ooggaarde", "soepkeuken_rij_4",
            "burger_6", "wolkwacht_6", "academie_parcours_4", "staartpark_boom_4", "geheim_knuffel_8", "geheim_schat_3",
            "wolkbes_8", "wolbol_3", "z5w_proefarena", "z5w_buik_luik", "z5w_buik_uit", "z5w_schuilnest_luik",
            "z5w_schuilnest_uit", "z5w_schuilnest", "z5w_schuilnest_aankomst", "z5w_schuilnest_uitluik",
            "z5w_leider_meestervermommer", "z5w_zuidvin", "z5w_noordvin", "z5w_lift_zuidvin_boven",
            "z5w_lift_zuidvin_onder", "z5w_lift_noordvin_boven", "z5w_lift_noordvin_onder", "z5w_lift_staart_boven",
            "z5w_lift_staart_onder", "z5w_staartvlakte_noord", "z5w_donderbuik_arena", "z5w_donderbuik_deur",
            "z5w_wolkwaldroom_deur", "z5w_leider_strobaal", "z5w_leider_mistmoeder", "z5w_buikgangen_min",
            "z5w_buikgangen_max", "haven_z5_z4_vertrek", "haven_5_4_landing", "haven_5_4_bel", "haven_5_4_vertrekbord",
            "haven_5_4_kapitein"};

    @GuhTest(template = "empty", batch = B)
    public static void blokken(GameTestHelper helper) {
        Language t = Language.getInstance();
        // The count must be exactly 30. Each id must resolve in the "guhs" namespace to a block
        // other than AIR and the same instance as Z5Blokken.blok, with an item and a
        // "block.guhs.<id>" translation.
        helper.assertTrue(Z5Blokken.PER_ID.size() == 30, "30 Hoogvads blocks: " + Z5Blokken.PER_ID.size());
        for (String id : Z5Blokken.PER_ID.keySet()) {
            Block b = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("guhs", id));
            helper.assertTrue(b != Blocks.AIR && b == Z5Blokken.blok(id), "block " + id + " is registered");
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("guhs", id)), "item " + id);
            helper.assertTrue(t.has("block.guhs." + id), "name of " + id);
        }

        // Het vaandel is een dunne doek zonder botsing.
        BlockPos p = new BlockPos(1, 2, 1);
        // Facing EAST, the outline must end within 0.2 of a block along X. So the check is on the
        // thin axis for this facing.
        helper.setBlock(p, Z5Blokken.blok("hoogvads_vaandel_onder").defaultBlockState()
                .setValue(Z5Blokken.Vaandel.FACING, Direction.EAST));
        BlockState s = helper.getBlockState(p);
        helper.assertTrue(s.getCollisionShape(helper.getLevel(), helper.absolutePos(p)).isEmpty(),
                "the banner has no collision");
        helper.assertTrue(s.getShape(helper.getLevel(), helper.absolutePos(p)).max(Direction.Axis.X) <= 0.2,
                "the banner is a thin cloth");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void plekkenVoorAndereSlices(GameTestHelper helper) {
        for (String naam : GEVRAAGD) {
            BlockPos p = Z5WereldPlekken.plek(naam);
            helper.assertTrue(p != null, "spot " + naam + " is on the map (POI_Z5)");
            // Every spot except the z5w_buikgangen ones must have y in 118 (inclusive) to 320
            // (exclusive). The buikgangen range markers are exempt from this height check.
            if (!naam.startsWith("z5w_buikgangen"))
                helper.assertTrue(p.getY() >= 118 && p.getY() < 320,
                        naam + " lies in zone 5 (y " + p.getY() + ")");
        }
        helper.assertTrue(Z5WereldPlekken.HUIZEN.stream().anyMatch(h -> h.rol().equals("herberg")), "an inn");
        helper.assertTrue(Z5WereldPlekken.HUIZEN.stream().anyMatch(h -> h.rol().equals("bank")), "a bank");
        helper.assertTrue(Z5WereldPlekken.HUIZEN.stream().filter(h -> h.rol().equals("winkel")).count() >= 6,
                "shops");
        // The count must be strictly more than 300.
        helper.assertTrue(Z5WereldPlekken.BEWONERS.size() > 300,
                "the townsfolk of the renders: " + Z5WereldPlekken.BEWONERS.size());
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = B)
    public static void wijkenOpHoogte(GameTestHelper helper) {
        BlockPos altaar = Z5WereldPlekken.plek("kathedraal_altaar");
        BlockPos markt = Z5WereldPlekken.plek("markt_fontein");
        // Uses the spot "troonzaal_audientie", which is not among GEVRAAGD, so only this lookup
        // proves it exists.
        BlockPos troon = Z5WereldPlekken.plek("troonzaal_audientie");
        verwacht(helper, altaar, "z5_kathedraal", "hoogvads_kathedraal");
        verwacht(helper, markt, "z5_marktlaan", "hoogvads_markt");
        verwacht(helper, troon, "z5_paleisheuvel", "hoogvads_paleis");

        // Onder de walvis ligt geen wijk van zone 5.
        helper.assertTrue(Z5WereldPlekken.wijk(altaar.getX(), 70, altaar.getZ()) == null,
                "no zone-5 district down at the sea");
        String onder = VadsrijkBiomen.id(altaar.getX(), 70, altaar.getZ());
        helper.assertTrue(!onder.startsWith("hoogvads") && !onder.equals("moeder_wolkwal"),
                "below the whale another biome: " + onder);

        // Runs before the Gebieden lookup below, which expects to find z5_marktlaan as a city area
        // with levels 56 to 60.
        Z5WereldRegistry.gebieden();
        Gebieden.Gebied g = Gebieden.op(markt.getX() + .5, markt.getY(), markt.getZ() + .5);
        helper.assertTrue(g != null && g.id().equals("z5_marktlaan") && g.stad()
                        && g.minLevel() == 56 && g.maxLevel() == 60,
                "kern area at the market: " + (g == null ? "-" : g.id()));
        // Het gebied op zeehoogte eronder hoort niet bij zone 5.
        Gebieden.Gebied laag = Gebieden.op(markt.getX() + .5, 70, markt.getZ() + .5);
        helper.assertTrue(laag == null || !laag.id().startsWith("z5_"),
                "kern area at the sea below is not zone 5");
        helper.succeed();
    }

    private static void verwacht(GameTestHelper helper, BlockPos p, String wijk, String biome) {
        // The district lookup uses the block centre (+.5), while the biome lookup uses the integer
        // block coordinates.
        Z5WereldPlekken.Wijk w = Z5WereldPlekken.wijk(p.getX() + .5, p.getY(), p.getZ() + .5);
        helper.assertTrue(w != null && w.id().equals(wijk),
                "district at " + p.toShortString() + ": " + (w == null ? "-" : w.id()) + " (want " + wijk + ")");
        helper.assertTrue(VadsrijkBiomen.id(p.getX(), p.getY(), p.getZ()).equals(biome),
                "biome at " + p.toShortString() + ": "
                        + VadsrijkBiomen.id(p.getX(), p.getY(), p.getZ()));
    }

    @GuhTest(template = "empty", batch = B)
    public static void wolkvangnet(GameTestHelper helper) {
        BlockPos pier = Z5WereldPlekken.plek("haven_z5_z4_vertrek");
        long nu = 10_000L;

        // Valt er iemand van de pier: gevangen.
        helper.assertTrue(Z5WereldRegistry.vangen(pier.getX(), 120, pier.getZ() + 20, -1.5, nu, nu - 40),
                "falling off the pier is caught");
        // Nooit of lang geleden op de walvis: geen vangst.
        helper.assertTrue(!Z5WereldRegistry.vangen(pier.getX(), 120, pier.getZ() + 20, -1.5, nu, null),
                "never on the whale: no catch");
        helper.assertTrue(!Z5WereldRegistry.vangen(pier.getX(), 120,
                        pier.getZ() + 20, -1.5, nu,
                        nu - 800L - 1),
                "long ago on the whale (took the airship down): no catch");
        // At y 200 at the pier itself nothing is caught yet. At x 1800, far west of the whale,
        // nothing is caught at all.
        helper.assertTrue(!Z5WereldRegistry.vangen(pier.getX(), 200,
                        pier.getZ(), -1.5, nu, nu - 40),
                "still above the catch height");
        helper.assertTrue(!Z5WereldRegistry.vangen(1800, 120, -470, -1.5, nu, nu - 40),
                "far from the whale (Lampionhaven): no catch");

        // Terug op de walvis.
        BlockPos terug = Z5WereldRegistry.dichtstbijzijnde(pier);
        helper.assertTrue(terug != null && terug.getY() > 200, "set back on the whale");
        helper.succeed();
    }
}
