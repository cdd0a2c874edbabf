/*
 * Two game tests on an empty template in one batch. The first checks the arrival id patterns, that
 * gondel_dal becomes a strict point, that a spawn near it is forbidden and that the campfire rule
 * separates far spawners from nearby ones. The second checks the deck ring and the six floor
 * boards.
 */
package nl.qualero.guhs.feature.vadsrijk.udeco;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/** Tests voor aankomstvrije plekken, het Honingtak-dek en de verdiepingborden. */
public class UDecoGameTests {
    private static final String BATCH = "vadsrijk_udeco";

    @GuhTest(template = "empty", batch = BATCH)
    public static void aankomstvrij(GameTestHelper helper) {
        // haven_3_4_landing passes through the haven_ prefix with the _landing suffix, the _water
        // suffix excludes a boot_dok_ id, and a kampvuur_ id is a campfire, not an arrival.
        helper.assertTrue(Aankomstvrij.aankomst("gondel_dal") && Aankomstvrij.aankomst("gondel_berg")
                && Aankomstvrij.aankomst("boot_dok_schildpad") && Aankomstvrij.aankomst("haven_3_4_landing")
                && !Aankomstvrij.aankomst("boot_dok_wrak_water") && !Aankomstvrij.aankomst("kampvuur_kamp"),
                "arrival id patterns");
        BlockPos dal = Z2WereldPlekken.ALLE.get("gondel_dal");
        helper.assertTrue(dal != null && Aankomstvrij.punten().stream()
                .anyMatch(p -> p.strikt() && p.pos().equals(dal)), "gondel_dal is an arrival spot");
        // A spawner centred on the station itself, so the strict rule must apply regardless of
        // where the spawner stands.
        Spawners.Spawner opStation = new Spawners.Spawner("udeco:test", dal, 30, null, 1, 100,
                1, 1, null, 0);
        // Offset (10, 0, 5) is about 11.2 blocks horizontally at the same height, inside STRAAL
        // 24.
        helper.assertTrue(Aankomstvrij.verboden(opStation, dal.offset(10, 0, 5)),
                "no spawn 11 blocks from the gondola station");
        // 30 blocks is outside STRAAL; only the city-edge rule may still forbid it.
        helper.assertTrue(!Aankomstvrij.verboden(opStation, dal.offset(30, 0, 0)) || Aankomstvrij.stadsrand(dal.offset(30, 0, 0)),
                "a spawn 30 blocks away is allowed");
        // een kampvuur: alleen spawners van verder weg moeten wijken
        var kv = Aankomstvrij.punten().stream().filter(p -> !p.strikt()).findFirst().orElseThrow();
        var k = kv.pos();
        // Centred 60 blocks east, well beyond STRAAL + 2 = 26 from the campfire, so the campfire
        // keeps it away from a spot 20 east.
        Spawners.Spawner ver = new Spawners.Spawner("udeco:ver", k.offset(60, 0, 0), 45, null, 1, 100, 1, 1, null, 0);
        // Centred 8 blocks east, within 26 of the campfire, so the campfire itself doesn't block
        // it.
        Spawners.Spawner bij = new Spawners.Spawner("udeco:bij", k.offset(8, 0, 0), 10, null, 1, 100, 1, 1, null, 0);
        helper.assertTrue(Aankomstvrij.verboden(ver, k.offset(20, 0, 0)),
                "far spawner: not 20 from a campfire");
        // de eigen spawner van het kampvuur blijft werken
        boolean stad = Aankomstvrij.stadsrand(k.offset(20, 0, 0)) && !Aankomstvrij.stadsrand(bij.centrum());
        // Also passes when another point lies within STRAAL of the spot, since that point can
        // forbid it independently.
        helper.assertTrue(stad
                        || !Aankomstvrij.verboden(bij, k.offset(20, 0, 0))
                        || Aankomstvrij.punten().stream().anyMatch(p -> p != kv && Aankomstvrij.binnen(k.offset(20, 0, 0), p.pos(), Aankomstvrij.STRAAL)),
                "a campfire's own spawner keeps working");
        // Only proves that some hook is registered, not which one.
        helper.assertTrue(Spawners.VERBODEN_VOOR.size() >= 1, "hook registered");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void honingtakEnBorden(GameTestHelper helper) {
        BlockPos plein = Z3WereldPlekken.ALLE.get("plein");
        helper.assertTrue(plein != null && HoningtakBijen.opHoningtak(plein.getX(), plein.getY(), plein.getZ()),
                "the Honingplein is on the deck");
        // The trunk axis has distance 0, below R_MIN, so it is off the deck.
        helper.assertTrue(!HoningtakBijen.opHoningtak(1404, 167, -576), "the trunk axis is not");
        for (int i = 0; i < 6; i++) {
            // Board index i belongs to the landing trap_bordes_(i + 1); the board must hang above
            // that block and within 8 blocks of its centre.
            Vec3 p = Verdiepingborden.plek(i);
            BlockPos b = Z3WereldPlekken.ALLE.get("trap_bordes_" + (i + 1));
            helper.assertTrue(p != null && b != null && p.y > b.getY() && p.distanceTo(Vec3.atCenterOf(b)) < 8,
                    "board " + (i + 1) + " at its landing");
            // Each board needs a text of more than three characters.
            helper.assertTrue(Verdiepingborden.tekst(i).getString().length() > 3, "board text " + (i + 1));
        }
        helper.succeed();
    }
}
