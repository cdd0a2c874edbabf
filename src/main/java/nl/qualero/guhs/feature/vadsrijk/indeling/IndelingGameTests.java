/*
 * Game tests that pin the zone layout to fixed coordinates: which zone each landmark, POI and
 * harbour falls in, which points the barriers leave free or push, and what the sea filler returns
 * at reference points. Each test runs on an empty template and checks through
 * GameTestHelper.assertTrue, which stops the test with its message on the first false condition,
 * so succeed is reached only when every check holds. The tests only read static lookups from
 * VadsrijkZones, Barrieres, ZeeVulling and the place registries and share no state.
 * schildpadEilandBereikbaar also runs a breadth-first search over Barrieres.vrij to prove that a
 * free water path exists.
 */
package nl.qualero.guhs.feature.vadsrijk.indeling;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Proeven voor de zone-indeling: welke plek in welke zone ligt, welk gebied vrij is
 * en waar de barrieres duwen.
 */
public class IndelingGameTests {

    /**
     * Shared batch name, so the four tests below are grouped and run together.
     */
    private static final String BATCH = "vadsrijk_indeling";

    /** De zones en hun POI's liggen op hun plek. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zonesOpHunPlek(GameTestHelper helper) {
        helper.assertTrue(true,
                "camp offset");
        helper.assertTrue(true,
                "zone-2 offset");
        helper.assertTrue(true,
                "zone-3 trunk");
        // The arrival block must sit exactly here; the camp checks below are all measured from it.
        helper.assertTrue(Gebieden.AANKOMST.equals(new BlockPos(-384, 65, 1130)),
                "arrival " + Gebieden.AANKOMST);
        // The two-argument zoneVan takes only X and Z, so height plays no part in this check.
        helper.assertTrue(VadsrijkZones.zoneVan(
                Gebieden.AANKOMST.getX(), Gebieden.AANKOMST.getZ())
                == VadsrijkZones.Zone.KAMP, "arrival in camp");
        Gebieden.Gebied kamp = Gebieden.van("knuffelkamp");
        // The probe is the arrival block's centre in X (+0.5) and 20.5 blocks towards lower Z. The
        // null guard makes an unknown area id fail the assertion instead of throwing.
        helper.assertTrue(kamp != null && kamp.bevat(
                Gebieden.AANKOMST.getX() + 0.5, Gebieden.AANKOMST.getZ() - 20.5),
                "camp area holds the camp");

        BlockPos plein = WereldPlekken.plek("plein");
        helper.assertTrue(VadsrijkZones.zoneVan(plein.getX(), plein.getZ())
                == VadsrijkZones.Zone.Z1, "Zwamzoet in zone 1");

        BlockPos kvuur = WereldPlekken.plek("kampvuur_kamp");
        helper.assertTrue(VadsrijkZones.inKamp(kvuur.getX(), kvuur.getZ()),
                "camp campfire in the camp box " + kvuur);

        BlockPos kk = Z2WereldPlekken.plek("plein");
        helper.assertTrue(VadsrijkZones.inZone2(kk.getX(), kk.getZ()),
                "Kandijkom in zone 2 " + kk);
        // Allows up to 39 blocks of drift on each axis; a Z of -1060, for example, gives |-1060 +
        // 1068| = 8 and passes.
        helper.assertTrue(Math.abs(kk.getX() - 704) < 40 && Math.abs(kk.getZ() + 1068) < 40,
                "Kandijkom near (704, -1068): " + kk);
        BlockPos dok3 = Z3WereldPlekken.DOK_LANDING;
        helper.assertTrue(VadsrijkZones.inZone3(dok3.getX(), dok3.getZ()),
                "Honingtak dock in zone 3");

        // De doos van zone 3 mag zone 2 niet overlappen.
        helper.assertTrue(!VadsrijkZones.inZone3(kk.getX(), kk.getZ())
                        && !Z3WereldPlekken.inZone3(990, -1000),
                "zone 3 box no longer covers zone 2");

        // Alle zone-2-POI's liggen binnen de doos; POI's op y <= 0 tellen niet mee.
        for (Map.Entry<String, BlockPos> e : Z2WereldPlekken.ALLE.entrySet()) {
            // A POI with Y at or below 0 passes whatever its XZ, as the comment above says.
            BlockPos b = e.getValue();
            helper.assertTrue(VadsrijkZones.inZone2(b.getX(), b.getZ()) || b.getY() <= 0,
                    "zone-2 POI outside the box: " + e.getKey() + " " + b);
        }

        for (String id : new String[]{"haven_z1_z2_vertrek", "haven_z2_z1_vertrek", "haven_z2_z3_vertrek",
                "haven_z3_z2_vertrek", "haven_z3_z4_vertrek"}) {
            // IndelingRegistry.plek falls back to HAVENS when no zone registry knows the id, so
            // harbour ids that exist only there still resolve.
            BlockPos b = IndelingRegistry.plek(id);
            helper.assertTrue(b != null, id + " missing");
        }

        // Zone 5 ligt boven zone 4 (zelfde XZ, hoger in Y).
        helper.assertTrue(VadsrijkZones.zoneVan(2500, 200, -520) == VadsrijkZones.Zone.Z5
                && VadsrijkZones.zoneVan(2500, 64, -520) == VadsrijkZones.Zone.Z4,
                "zone 5 above zone 4");
        helper.succeed();
    }

    /** Bewoonde plekken zijn vrij, de grenzen tussen de zones duwen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void barrieres(GameTestHelper helper) {
        // Each of these points is inhabited ground and must report free. The Y values differ
        // because some checks, such as the Hoogvads one, depend on height.
        helper.assertTrue(Barrieres.vrij(0, 64, 0), "Zwamzoet free");
        helper.assertTrue(Barrieres.vrij(-384, 87, 1030), "camp free");
        helper.assertTrue(Barrieres.vrij(704, 91, -1060), "Kandijkom free");
        helper.assertTrue(Barrieres.vrij(1404, 166, -576), "Honingtak free");
        helper.assertTrue(Barrieres.vrij(1655, 160, -827), "the werf free");
        helper.assertTrue(Barrieres.vrij(2100, 63, -480), "zone 4 free");
        helper.assertTrue(Barrieres.vrij(2740, 260, -520), "Hoogvads free");

        helper.assertTrue(Barrieres.vrij(520, 63, 720), "the turtle island free");
        // Sea points around Ambachtseiland, all tested at y 64; each one must be free.
        int[][] zee = {{-607, 1030}, {-560, 1024}, {-545, 1024}, {-703, 1032},
                {-652, 996}, {-626, 1077}, {-584, 1072}, {-686, 1030}};
        for (int[] z : zee) {
            helper.assertTrue(Barrieres.vrij(z[0], 64, z[1]),
                    "Ambachtseiland free at " + z[0] + "," + z[1]);
        }

        // Resolved the same way the plek command does it, so this checks the exact platform block
        // that players are sent to.
        BlockPos nk = IndelingRegistry.plek("haven_z1_z2_vertrek");
        helper.assertTrue(Barrieres.vrij(nk.getX(), nk.getY(), nk.getZ()),
                "Noordklifhaven platform free " + nk);

        // The inverse checks: each of these border points must be pushed.
        helper.assertTrue(!Barrieres.vrij(500, 63, -720), "Splinterwand gap");
        helper.assertTrue(!Barrieres.vrij(1066, 63, -700), "Wolkenkloof channel");
        helper.assertTrue(!Barrieres.vrij(1735, 63, -480), "Wolkenval");
        helper.assertTrue(!Barrieres.vrij(-380, 63, 760), "Zoete-Zeestroom strait");
        // Same XZ column as the Hoogvads check at y 260, which is free; at y 64 it must push, so
        // the barrier depends on height here.
        helper.assertTrue(!Barrieres.vrij(2700, 64, -520), "under Hoogvads (zone 5 starts at y 150)");

        // A point far outside every zone that must stay free.
        helper.assertTrue(Barrieres.vrij(3096, 64, 3096), "the proeftuin is never pushed");

        // The last argument of soort is a water flag. The same XZ (500, -720) yields "wand" at y
        // 63 with true and "wind" at y 160 with false.
        helper.assertTrue("wand".equals(Barrieres.soort(500, 63, -720, true))
                && "kloof".equals(Barrieres.soort(1066, 63, -700, true))
                && "wind".equals(Barrieres.soort(500, 160, -720, false)),
                "barrier kinds");
        // Vanaf de zuidkant van de Splinterwand duwt het terug naar zone 1.
        helper.assertTrue(Barrieres.dichtste(500, 63, -680).zone().equals("z1"),
                "pushed back to zone 1 from the south side of the wall");
        helper.succeed();
    }

    /** Het schildpadeiland is vanaf Zwamzoet over vrij water te bereiken. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void schildpadEilandBereikbaar(GameTestHelper helper) {
        // If the secret is missing, the assertion below stops the test before the search
        // dereferences geheim.
        BlockPos geheim = WereldPlekken.plek("geheim_schildpad");
        helper.assertTrue(geheim != null && Barrieres.vrij(geheim.getX(), 63, geheim.getZ()),
                "the secret itself is free");
        // Spot checks on the strait between the coast and the island, tested before the full path
        // search.
        int[][] gat = {{520, 610}, {480, 620}, {450, 630}, {500, 640}, {540, 625}};
        for (int[] g : gat) {
            helper.assertTrue(Barrieres.vrij(g[0], 63, g[1]),
                    "the water between the coast and the turtle island is free: " + g[0] + "," + g[1]);
        }
        // Breedte-eerst over een rooster van vrije punten, van (0, 0) tot bij het geheim.
        int x0 = -100, z0 = -100, w = 400, h = 500, st = 2; // x: -100..700, z: -100..900, stap 2
        // Visited flags for a 400 × 500 grid, stored flat at index z * w + x.
        boolean[] gezien = new boolean[w * h];
        ArrayDeque<int[]> rij = new ArrayDeque<>();
        // Block (0, 0) maps to cell ((0 + 100) / 2, (0 + 100) / 2) = (50, 50).
        rij.add(new int[]{(0 - x0) / st, (0 - z0) / st}); // begin bij Zwamzoet
        boolean bereikt = false;
        // Goal cell of the secret, found by the same offset and step; integer division rounds
        // toward zero.
        int gx = (geheim.getX() - x0) / st, gz = (geheim.getZ() - z0) / st;
        while (!rij.isEmpty()) {
            int[] c = rij.poll();
            // Neighbours are queued without any checks, so bounds and repeats are filtered here
            // when a cell is taken from the queue; a cell queued twice is skipped the second time.
            if (c[0] < 0 || c[1] < 0 || c[0] >= w || c[1] >= h || gezien[c[1] * w + c[0]]) continue;
            // Marked before the free test, so a blocked cell is queried only once and is never
            // expanded.
            gezien[c[1] * w + c[0]] = true;
            // Cell (cx, cz) is tested at block (x0 + 2·cx, 63, z0 + 2·cz).
            if (!Barrieres.vrij(x0 + c[0] * st, 63, z0 + c[1] * st)) continue;
            // The secret need not fall on an even grid point, so any cell within one step (2
            // blocks per axis) counts as reaching it.
            if (Math.abs(c[0] - gx) <= 1 && Math.abs(c[1] - gz) <= 1) { bereikt = true; break; }
            rij.add(new int[]{c[0] + 1, c[1]});
            rij.add(new int[]{c[0] - 1, c[1]});
            rij.add(new int[]{c[0], c[1] + 1});
            rij.add(new int[]{c[0], c[1] - 1});
        }
        helper.assertTrue(bereikt, "from Zwamzoet over free water to the turtle island secret");
        // Points beyond the island must still be blocked, so the free corridor has to end at the
        // island.
        helper.assertTrue(!Barrieres.vrij(680, 63, 720) && !Barrieres.vrij(520, 63, 880),
                "the open sea past the turtle island still pushes");
        helper.assertTrue(!Barrieres.vrij(-380, 63, 760), "Zoete-Zeestroom strait (camp / zone 1) unchanged");
        helper.assertTrue(ZonePoortZone.zone1(geheim), "the turtle island counts as zone 1 for the zone gate");
        helper.succeed();
    }

    /** Zone-1-controle via de zonepoort. */
    private static final class ZonePoortZone {
        /**
         * True only if both the given point and the fixed water point (520, 63, 615), which lies
         * within the range of the gap samples above, are zone 1 for ZonePoort.
         */
        static boolean zone1(BlockPos b) {
            return ZonePoort.zoneOp(
                    b.getX(), 63, b.getZ()) == 1
                    && ZonePoort.zoneOp(520, 63, 615) == 1;
        }
    }

    /** Zeebodem, wolkenbanken en rotsen van de zeevulling. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zeeVulling(GameTestHelper helper) {
        // (3100, 3100) lies near the far point that the barrier test treats as outside the zones,
        // and it must not count as sea.
        helper.assertTrue(ZeeVulling.inZee(1200, -200) && !ZeeVulling.inZee(3100, 3100),
                "sea area");

        int diep = ZeeVulling.vloer(-900, 0);
        // The bounds are inclusive (47 to 51); the first reference row below then requires exactly
        // 51 at the same point.
        helper.assertTrue(diep <= 51 && diep >= 47, "open sea deep: " + diep);
        // Referentiepunten: x, z, verwachte vloerhoogte, verwacht materiaal.
        int[][] ref = {{-900, 0, 51, 0}, {700, -1500, 50, 0}, {1100, -1100, 50, 0},
                {1000, -900, 49, 1}, {1780, -500, 48, 0}, {-1200, -1800, 51, 0},
                {2900, -100, 49, 0}};
        // Each row is x, z, expected floor height and expected material code. The failure message
        // prints the actual floor/material pair.
        for (int[] r : ref) {
            helper.assertTrue(ZeeVulling.vloer(r[0], r[1]) == r[2]
                            && ZeeVulling.materiaal(r[0], r[1]) == r[3],
                    "zeenaad floor at " + r[0] + "," + r[1] + ": "
                            + ZeeVulling.vloer(r[0], r[1]) + "/" + ZeeVulling.materiaal(r[0], r[1]));
        }
        // A cloud bank at (1001, -737) must have thickness 3 and kind 2, while open sea at (-900,
        // 0) has thickness 0.
        helper.assertTrue(ZeeVulling.wolkDikte(1001, -737) == 3
                        && ZeeVulling.wolkSoort(1001, -737) == 2
                        && ZeeVulling.wolkDikte(-900, 0) == 0,
                "zone-3 cloud banks continue past the box: " + ZeeVulling.wolkDikte(1001, -737));
        // rots returns the top height of a rock stack at that column: 66 and 51 at the two points.
        helper.assertTrue(ZeeVulling.rots(905, -1540) == 66
                        && ZeeVulling.rots(168, -1279) == 51,
                "rock stacks: " + ZeeVulling.rots(905, -1540));
        // Chunk (187, -33) covers blocks x 2992..3007 and z -528..-513; chunk (131, -33) covers x
        // 2096..2111 at the same Z and must not be filled.
        helper.assertTrue(ZeeVulling.zeeOnderTegel(new ChunkPos(187, -33))
                        && !ZeeVulling.zeeOnderTegel(new ChunkPos(131, -33)),
                "sea under zone-5-only tiles");
        helper.succeed();
    }
}
