/*
 * Game tests that check each crafting-spot group against the real map tiles by copying the tile
 * region around the group's anchor into a distant scratch column of the test level and running the
 * spot scan there. controleer drives every spot test. For each selected group, kopieer copies the
 * tiles, PlekWereld.scan finds spots, and each spot position is mapped back to tile coordinates
 * for the caller's placement predicate and tested for terrain with echt. The copied blocks are
 * then cleared before the next group. Two further tests check trainer NPC footing on the tiles and
 * harvest pacing between tiers.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepGebied;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Banen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.LoggerFactory;

/** Alle ambachtsplekken op de echte MC-tegels: tegel op de anker, terrein op de plek,
 *  radius + soort-geschiktheid. */
public class VadsrijkAmbachtTegelGameTests {

    private static final String BATCH = "vadsrijk_ambacht_tegel";

    /** Kopieer de echte tegelcel van {@code a} naar {@code naar} (lucht ook, zodat er niets
    *  van een eerdere kopie blijft staan); geeft de gezette posities terug om ná de scan
    *  weer lucht te maken. */
    private static List<BlockPos> kopieer(ServerLevel sl, TegelBlokken tegels, BlockPos a, BlockPos naar, int r) {
        // d is the shift from the tile anchor to the copy target, so every tile position p lands
        // at p + d.
        BlockPos d = naar.subtract(a);
        List<BlockPos> gezet = new ArrayList<>();
        for (int x = a.getX() - r; x <= a.getX() + r; x++) {
            for (int z = a.getZ() - r; z <= a.getZ() + r; z++) {
                sl.getChunk(new BlockPos(x, 0, z).offset(d)); // doel-chunk eerst echt geladen
                // Only 54 layers, from 31 below to 22 above the anchor, are copied; blocks outside
                // that band at the target are left untouched.
                for (int y = a.getY() - 31; y <= a.getY() + 22; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockPos q = p.offset(d);
                    BlockState s = tegels.staat(p);
                    if (!s.isAir()) {
                        // Flags 2 and 16 send the change to clients and skip neighbour shape
                        // updates, so copied blocks keep their exact tile state.
                        sl.setBlock(q, s, 18);
                        gezet.add(q);
                    } else if (!sl.getBlockState(q).isAir()) {
                        sl.setBlock(q, Blocks.AIR.defaultBlockState(), 18);
                    }
                }
            }
        }
        // Only the non-air positions are returned, so the cleanup in controleer restores air
        // exactly where this copy placed blocks.
        return gezet;
    }

    /** Of de plek echt op het gezochte terrein staat. */
    private static boolean echt(ServerLevel sl, AmbachtPlekken.Groep g, BlockPos q) {
        // The block below q is the floor the spot stands on, which most search kinds judge.
        BlockState onder = sl.getBlockState(q.below());
        // Water reuses the fishing-node placement check, and a gold-block floor counts as stone
        // only in zone 9. Tree and flower spots look around q (flowers within 6), and any other
        // search kind always counts as real.
        return switch (g.zoek()) {
            case WATER -> Grondstoffen.magHier(sl, NodeSoort.VIS, q);
            case STEEN -> PlekWereld.steen(onder) || (g.zone() == 9 && onder.is(Blocks.GOLD_BLOCK));
            case KOPER -> PlekWereld.koperGrond(onder);
            case GROND -> PlekWereld.grond(onder);
            case BOOM -> PlekWereld.stamBij(sl, q);
            case BLOEM -> !PlekWereld.bloemenBij(sl, q, 6).isEmpty();
            default -> true;
        };
    }

    /**
     * This overload accepts every position, so only count, radius and terrain are checked.
     */
    private static void controleer(GameTestHelper helper, Predicate<AmbachtPlekken.Groep> welke, int startNr, String wat) {
        controleer(helper, welke, startNr, wat, (g, b) -> true);
    }

    /**
     * mag receives the group and each spot position in tile coordinates, not copy coordinates.
     */
    private static void controleer(GameTestHelper helper,
                                   Predicate<AmbachtPlekken.Groep> welke,
                                   int startNr, String wat,
                                   BiPredicate<AmbachtPlekken.Groep, BlockPos> mag) {
        ServerLevel sl = helper.getLevel();
        TegelBlokken tegels = new TegelBlokken(sl);
        List<String> fout = new ArrayList<>();
        StringBuilder log = new StringBuilder(wat + ":");
        int nr = startNr; // elke groep een eigen kopieerplek
        int n = 0;

        for (AmbachtPlekken.Groep g : List.copyOf(AmbachtPlekken.GROEPEN)) {
            if (!welke.test(g)) continue;
            n++;
            BlockPos a = g.anker();
            // A missing or off-tile anchor is recorded as a failure, and the group still counts
            // towards n.
            if (a == null || !tegels.heeftTegel(a)) {
                fout.add(g.id() + ": anchor " + a + " not on the map tiles");
                continue;
            }
            // Each group gets its own column 220 blocks further along x. The tests start at 0, 40,
            // 80, 120 and 160, so their ranges stay apart while a test selects at most 40 groups;
            // for example, the first niemandsland group lands at x = 61016 + 220·40 = 69816.
            BlockPos naar = new BlockPos(61016 + 220 * (nr++), a.getY(), 61016);
            // The copy reaches 4 blocks beyond the group radius so the scan sees the surroundings
            // at the edge.
            List<BlockPos> gezet = kopieer(sl, tegels, a, naar, g.straal() + 4);
            List<PlekWereld.Spot> l = PlekWereld.scan(sl, naar, g);
            int pos = 0;
            int echtAantal = 0;
            boolean binnen = true;
            for (PlekWereld.Spot s : l) {
                for (BlockPos q : s.posities()) {
                    pos++;
                    // a.subtract(naar) is the reverse shift, turning a copy position back into its
                    // tile position.
                    if (!mag.test(g, q.offset(a.subtract(naar)))) {
                        fout.add(g.id() + ": a spot at " + q.offset(a.subtract(naar)).toShortString() + " where it may not be");
                    }
                    echtAantal += echt(sl, g, q) ? 1 : 0;
                    double dx = q.getX() - naar.getX();
                    double dz = q.getZ() - naar.getZ();
                    // The allowed horizontal distance is the radius plus 1.5; with radius 6, dx² +
                    // dz² may be at most 56.25. One position outside clears binnen for the whole
                    // group.
                    binnen &= dx * dx + dz * dz <= (g.straal() + 1.5) * (g.straal() + 1.5);
                }
            }
            // Cleanup comes after both the scan and the echt checks, which read the copied blocks.
            for (BlockPos q : gezet) sl.setBlock(q, Blocks.AIR.defaultBlockState(), 18);

            // Een korf heeft genoeg aan één spot; andere groepen minstens de helft van hun aantal.
            int minSpots = g.soort() == NodeSoort.KORF ? 1 : Math.max(1, (g.aantal() + 1) / 2);
            // Water groups need every position to be real, while others need at least half; 3 of 6
            // passes and 2 of 5 fails.
            boolean ok = l.size() >= minSpots && binnen
                    && (g.zoek() == AmbachtPlekken.Zoek.WATER ? echtAantal == pos : echtAantal * 2 >= pos);
            // Locale.ROOT keeps the log formatting independent of the server's locale.
            log.append(String.format(Locale.ROOT, " %s %d/%d spots %d/%d real;", g.id(), l.size(), g.aantal(), echtAantal, pos));
            if (!ok) {
                fout.add(g.id() + " at " + a.toShortString() + " r" + g.straal() + ": " + l.size() + "/" + g.aantal()
                    + " spots, " + echtAantal + "/" + pos + " positions on the real thing"
                    + (binnen ? "" : ", outside the radius"));
            }
        }

        LoggerFactory.getLogger("guhs").info("[ambacht-tegel] {}", log);
        // Requiring n > 0 stops a selector that matches no groups from passing without checking
        // anything.
        helper.assertTrue(n > 0, wat + ": no groups");
        helper.assertTrue(fout.isEmpty(), wat + ": " + fout);
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void zone7PlekkenOpEchteTegels(GameTestHelper helper) {
        // Both the zone number and the z7_ prefix must match.
        controleer(helper, g -> g.zone() == 7 && g.id().startsWith("z7_"), 0, "zone 7");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void niemandslandPlekkenOpEchteTegels(GameTestHelper helper) {
        // Each niemandsland hook must be a registered group in zone 6 or 7 whose tier equals its
        // zone and which has an anchor.
        for (NiemandslandHaken.Plek p : NiemandslandHaken.GROEPEN) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(p.id());
            helper.assertTrue(g != null && (g.zone() == 6 || g.zone() == 7)
                    && g.tier() == g.zone() && g.anker() != null, p.id() + ": registered for zone 6/7");
        }
        for (String k : NiemandslandHaken.KORVEN.keySet()) {
            AmbachtPlekken.Groep g = AmbachtPlekken.groep(k);
            // Each hive key must be a KORF group whose honey material has the same tier as the
            // group's zone.
            helper.assertTrue(g != null && g.soort() == NodeSoort.KORF
                    && Materialen.ALLE.get(g.honing()).tier() == g.zone(), k + ": the zone's honey");
        }
        controleer(helper, g -> g.id().startsWith("nl_"), 40, "niemandsland");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 2400)
    public static void piepPlekkenOpEchteTegels(GameTestHelper helper) {
        BlockPos plein = PiepGebied.wereldPlek("pp_muisjesplein");
        // Without the square's position or its tile, the test succeeds without checking any spots.
        if (plein == null || !new TegelBlokken(helper.getLevel()).heeftTegel(plein)) {
            LoggerFactory.getLogger("guhs").info("[ambacht-tegel] piep paradijs: no tiles/PpPlekken yet, skipped");
            helper.succeed();
            return;
        }
        controleer(helper, PiepHaken::is, 80, "piep paradijs");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 2400)
    public static void zone8PlekkenOpEchteTegels(GameTestHelper helper) {
        // buiten de stad en geen spot waar de rondvaart vaart
        Banen.Baan zwanen = Banen.ALLE.get("rondvaart");
        // A position is rejected outside any zone-8 area, inside a city area, or closer than 10
        // blocks to any point of the rondvaart route.
        controleer(helper, g -> g.zone() == 8, 120, "zone 8", (g, b) -> {
            // The +0.5 samples the centre of the block.
            Z8WereldPlekken.Gebied k = Z8WereldPlekken.gebied(b.getX() + 0.5, b.getZ() + 0.5);
            if (k == null || k.stad()) return false;
            for (Vec3 v : zwanen.punten) {
                double dx = v.x - b.getX(), dz = v.z - b.getZ();
                if (dx * dx + dz * dz < 100) return false; // 10 m van een vaarpunt
            }
            return true;
        });
        helper.succeed();
    }

    /** Zone 9: plek toegestaan, passende vloer en geen sprookje op de plek. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 2400)
    public static void zone9PlekkenOpEchteTegels(GameTestHelper helper) {
        TegelBlokken tegels = new TegelBlokken(helper.getLevel());
        controleer(helper, g -> g.zone() == 9, 160, "zone 9", (g, b) -> {
            // The floor is read from the tiles at the original position, so the placement check
            // does not depend on the copy.
            BlockState onder = tegels.staat(b.below());
            return Zone9Haken.mag(b.getX() + 0.5, b.getZ() + 0.5)
                && Zone9Haken.vloer(g.soort(), onder)
                && Z9WereldPlekken.sprookje(
                    b.getX() + 0.5, b.getZ() + 0.5, 0) == null;
        });
        helper.succeed();
    }

    /** De vadswatt-leermeesters staan in vloer+hoofdruimte op een echte tegel en hebben
     *  elk precies één extra aanbod. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void vadswattLeermeesters(GameTestHelper helper) {
        TegelBlokken tegels = new TegelBlokken(helper.getLevel());
        for (String npc : List.of("z7_leermeester_smeden", "z7_leermeester_naaien",
                "z7_leermeester_koken", "z7_leermeester_brouwen", "z7_leermeester_imkeren")) {
            NpcDef d = Npcs.van(npc);
            helper.assertTrue(d != null, npc + " exists");
            BlockPos p = d.plek();
            helper.assertTrue(tegels.heeftTegel(p), npc + " on the map tiles");
            boolean vloer = false;
            // The search tries offsets −2 to 2 and stops at the first height with a non-air block
            // below and no collision at feet or head.
            for (int dy = -2; dy <= 2 && !vloer; dy++) {
                BlockPos q = p.above(dy);
                vloer = !tegels.staat(q.below()).isAir()
                    && tegels.staat(q).getCollisionShape(helper.getLevel(), q).isEmpty()
                    && tegels.staat(q.above()).getCollisionShape(helper.getLevel(), q.above()).isEmpty();
            }
            helper.assertTrue(vloer, npc + " at " + p.toShortString() + " stands on a floor with head room");
            // An NPC without an EXTRA entry gets an empty list and fails the exactly-one check.
            helper.assertTrue(QuestMotor.EXTRA
                .getOrDefault(npc, List.of()).size() == 1, npc + ": exactly one workshop/book option");
        }
        helper.succeed();
    }

    /** Een tier-7 level vraagt ongeveer evenveel oogsten als een tier-6 level. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void t7XpTempo(GameTestHelper helper) {
        // oogsten per level = XP voor het level / XP van één oogst van die tier
        double t6 = (double) AmbachtXp.xpVoor(52)
            / AmbachtXp.VERZAMEL[6];
        double t7 = (double) AmbachtXp.xpVoor(63)
            / AmbachtXp.VERZAMEL[7];
        helper.assertTrue(Math.abs(t7 / t6 - 1) < 0.15,
            "harvests per level: T6 " + t6 + ", T7 " + t7);
        // oogsten per level blijft voor lv 46–79 tussen 35 en 47
        for (int lv = 46; lv < 80; lv++) {
            // plekXp(lv) is the XP of one harvest at that level, so n is the number of harvests
            // needed for that level.
            double n = (double) AmbachtXp.xpVoor(lv)
                / AmbachtXp.plekXp(lv);
            helper.assertTrue(n >= 35 && n <= 47,
                "harvests for level " + lv + ": " + n + " (mid-T6 on the tier amount: " + t6 + ")");
        }
        helper.succeed();
    }
}
