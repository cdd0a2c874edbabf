/*
 * Game tests for the paradise map: each test rebuilds only the map chunks it needs, one tile piece
 * at a time, in empty chunks far away, then checks blocks there. chunk places a piece and caches
 * where it went, naar turns a map coordinate into the matching test-world position, top reads
 * collision height, and hoogte scans columns for the ring-wall tests. The GEPLAATST cache is
 * static, so a chunk placed by one test is reused by any later test in the same run. The tests
 * check that spots can be stood on, that the ring wall holds with ledges behind the barrier, and
 * that the special blocks behave.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de paradijswereld: staan alle plekken echt en staanbaar,
 * en blijft de ringwand dicht.
 */
public class PpWereldGameTests {

    private static final String BATCH = "vadsrijk_piep_wereld";

    /** Per wereldchunk de hoek van de testchunk waarin zijn tegelstuk geplaatst is. */
    private static final Map<Long, int[]> GEPLAATST = new HashMap<>();

    /**
     * Returns the test-world corner {x0, z0} for the map chunk holding (wx, wz), placing it on
     * first use. Tiles are 64 blocks wide, so four by four chunks each; lcx and lcz pick the chunk
     * inside the tile. Example: wx = 100 gives tx = 1 and lcx = 36 / 16 = 2. As the first
     * placement, cx = 23000 and x0 = 368000, so the corner is 367968. Tile x 32..47 then lands on
     * 368000..368015, and the bounding box clips away everything else.
     */
    private static int[] chunk(GameTestHelper helper, int wx, int wz) {
        int wcx = Math.floorDiv(wx, 16), wcz = Math.floorDiv(wz, 16);
        // The map chunk x fills the high 32 bits. z is masked to its low 32 bits, so a negative z
        // does not sign-extend over x.
        return GEPLAATST.computeIfAbsent(((long) wcx << 32) ^ (wcz & 0xFFFFFFFFL), k -> {
            ServerLevel sl = helper.getLevel();
            int tx = Math.floorDiv(wx, 64), tz = Math.floorDiv(wz, 64);
            StructureTemplate t = KaartFeature.tegel(sl, tx, tz).orElse(null);
            helper.assertTrue(t != null, "Paradise tile " + tx + "," + tz + " is in the map");
            int lcx = Math.floorMod(wx, 64) / 16, lcz = Math.floorMod(wz, 64) / 16;
            // The size is read before the new entry is stored, so the first chunk gets n = 0.
            // Chunks go in rows of 24, every second chunk, with a gap between neighbours.
            int n = GEPLAATST.size();
            int cx = 23000 + (n % 24) * 2, cz = 23000 + (n / 24) * 2;
            // Loads the target chunk before the template is written into it.
            sl.getChunk(cx, cz);
            int x0 = cx * 16, z0 = cz * 16;
            BoundingBox chunk = new BoundingBox(x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15);
            var s = new StructurePlaceSettings().setBoundingBox(chunk)
                    .setIgnoreEntities(true).setKnownShape(true);
            BlockPos hoek = new BlockPos(x0 - lcx * 16, 0, z0 - lcz * 16);
            t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 18);
            KaartFeature.vergeet(sl, tx, tz);
            return new int[]{x0, z0};
        });
    }

    private static BlockPos naar(GameTestHelper helper, int x, int y, int z) {
        int[] c = chunk(helper, x, z);
        // floorMod keeps the offset within the chunk for negative coordinates, e.g. x = -1 gives
        // 15 rather than -1.
        return new BlockPos(c[0] + Math.floorMod(x, 16), y, c[1] + Math.floorMod(z, 16));
    }

    /**
     * Top of the block's collision shape in block units: 0 for no collision, 0.5 for a bottom
     * slab, 1.0 for a full block.
     */
    private static double top(ServerLevel sl, BlockPos p) {
        VoxelShape v = sl.getBlockState(p).getCollisionShape(sl, p);
        return v.isEmpty() ? 0 : v.max(Direction.Axis.Y);
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void elkePlekIsEchtEnStaanbaar(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Besides a minimum number of spots, the picnic, entrance and secret groups must have
        // exactly these sizes.
        helper.assertTrue(PpPlekken.ALLE.size() > 150 && PpPlekken.PICKNICK.size() == 8
                && PpPlekken.INGANGEN.size() == 3 && PpPlekken.GEHEIMEN.size() == 3, "counts");
        for (var id : List.of("pp_muisjesplein", "pp_raadhuisje", "pp_molen", "pp_kaasmarkt",
                "pp_theewijkje", "pp_theetuin", "pp_wortelholletjes", "pp_kraamkamer", "pp_wensboom",
                "pp_blub_oever", "pp_zangkom", "pp_badhuis", "pp_vakantiehoekje", "pp_boomgaard",
                "pp_paddenstoelen", "pp_bloemenvelden", "pp_wolkenweide", "pp_plonsjesrots",
                "pp_bellendraaknest", "pp_sluierval_grotje"))
            helper.assertTrue(PpPlekken.plek(id) != null, "contract spot " + id);

        List<String> fout = new ArrayList<>();
        for (var e : PpPlekken.ALLE.entrySet()) {
            // Anchors are not standing spots and are skipped; the water anchors are checked
            // further down.
            if (PpPlekken.ANKERS.contains(e.getKey())) continue;
            BlockPos w = e.getValue();
            BlockPos p = naar(helper, w.getX(), w.getY(), w.getZ());
            double voet = top(sl, p), onder = top(sl, p.below());
            var water = sl.getBlockState(p.below());
            // A floor means a low block at the feet (top up to 0.5), a block below reaching at
            // least 0.4, or fluid below. The spot also fails if the feet block is taller than 0.5
            // or the head block has any collision.
            boolean vloer = (voet > 0 && voet <= 0.5) || onder >= 0.4 || !water.getFluidState().isEmpty();
            if (!vloer || voet > 0.5 || top(sl, p.above()) > 0) fout.add(e.getKey() + " " + w.toShortString()
                    + " feet=" + sl.getBlockState(p).getBlock() + " below=" + water.getBlock()
                    + " head=" + sl.getBlockState(p.above()).getBlock());
            // Adding 0.5 tests the block centre rather than its corner.
            helper.assertTrue(!VastelandVorm.verboden(w.getX() + 0.5, w.getY(), w.getZ() + 0.5),
                    e.getKey() + " lies in front of the barrier");
        }
        helper.assertTrue(fout.isEmpty(), "stand spots: " + fout);

        for (var id : PpPlekken.ANKERS) {
            // Only fish anchors and the splash anchor must lie in water; other anchors are
            // skipped.
            if (!id.startsWith("pp_anker_vis_") && !id.equals("pp_anker_plonsje")) continue;
            BlockPos w = PpPlekken.plek(id);
            // Always checked at y = 62, whatever height the anchor stores.
            helper.assertTrue(!sl.getBlockState(naar(helper, w.getX(), 62, w.getZ())).getFluidState().isEmpty(),
                    id + " is water");
        }
        for (var id : PpPlekken.PICKNICK) {
            BlockPos w = PpPlekken.plek(id);
            // het picknickkleed ligt 2 blokken ten noorden van de plek
            helper.assertTrue(naam(sl, naar(helper, w.getX(), w.getY(), w.getZ() - 2))
                    .equals("park_picknickkleed"), id + ": a blanket 2 north");
        }
        for (int i = 1; i <= 3; i++) {
            BlockPos w = PpPlekken.plek("pp_bijenkorf_" + i);
            boolean korf = false;
            // Looks one block north, from two below to three above the spot, since the nest may
            // sit at any of these heights.
            for (int dy = -2; dy <= 3; dy++)
                korf |= naam(sl, naar(helper, w.getX(), w.getY() + dy, w.getZ() - 1)).equals("bee_nest");
            helper.assertTrue(korf, "hive " + i);
        }
        helper.succeed();
    }

    private static String naam(ServerLevel sl, BlockPos p) {
        return BuiltInRegistries.BLOCK.getKey(sl.getBlockState(p).getBlock()).getPath();
    }

    /**
     * Meet in 24 richtingen rond het middelpunt of er een echte wand staat,
     * of de richels erachter achter de barriere liggen en of de voet van de
     * wand vrij is.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void ringwandBlijftDicht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        try {
            // The fog is turned off while measuring. The finally block sets both flags to true
            // afterwards, whatever they were before.
            GrauweNevel.aan = false;
            GrauweNevel.paradijsOpen = true;

            int n = 24;
            for (int i = 0; i < n; i++) {
                // The half-step offset places the directions between the axes: i = 0 gives 7.5
                // degrees, i = 1 gives 22.5.
                double a = Math.PI * 2 * (i + 0.5) / n;
                double ux = Math.cos(a), uz = Math.sin(a);
                double r = 200;
                // loop naar buiten tot de ringvorm de wand begint
                while (true) {
                    double[] m = VastelandVorm.ring(
                            4950 + ux * r, -1380 + uz * r);
                    if (m[0] > m[1]) break;
                    r += 0.25;
                }
                // voet: ruim binnen de wand; wand: net erbuiten
                int vx = (int) Math.floor(4950 + ux * (r - 18)), vz = (int) Math.floor(-1380 + uz * (r - 18));
                int wx = (int) Math.floor(4950 + ux * (r + 1.5)), wz = (int) Math.floor(-1380 + uz * (r + 1.5));
                boolean gang = false;
                // richtingen waar een gang door de wand loopt slaan we over
                for (var g : VastelandVorm.GANGEN)
                    for (int d = -14; d <= 14; d += 4) {
                        gang |= g.bevat(wx - uz * d, 64, wz + ux * d);
                    }
                if (gang) continue;
                int voet = hoogte(sl, helper, vx, vz);
                int wand = hoogte(sl, helper, wx, wz);
                // The foot must stay below 96, and the wall must stand at least 14 blocks above
                // it.
                helper.assertTrue(voet < 96 && wand - voet >= 14,
                        "direction " + i + ": the wall at " + wx + "," + wz + " is "
                                + wand + ", its foot " + voet);

                // Six distances times six heights gives 36 points beyond the wall edge, and none
                // of them may be free.
                for (double d : new double[]{4.5, 8, 14, 22, 40, 80})
                    for (int y : new int[]{66, 80, 100, 130, 170, 240}) {
                        double x = 4950 + ux * (r + d), z = -1380 + uz * (r + d);
                        helper.assertTrue(!Barrieres.vrij(x, y, z),
                                "the ledges are behind the barrier: " + x + " " + y + " " + z);
                    }
                helper.assertTrue(Barrieres.vrij(vx, 72, vz),
                        "the foot of the wall is free: " + vx + "," + vz);
            }
        } finally {
            GrauweNevel.aan = true;
            GrauweNevel.paradijsOpen = true;
        }
        helper.succeed();
    }

    private static int hoogte(ServerLevel sl, GameTestHelper helper, int x, int z) {
        // Scans from 235 down to 51 and returns the first solid y. It returns 0 when the column
        // has none, which then fails the wall check.
        for (int y = 235; y > 50; y--) {
            BlockPos p = naar(helper, x, y, z);
            String n = naam(sl, p);
            // alleen volle blokken tellen; bladeren en stammen zijn geen wand
            if (top(sl, p) >= 1.0 && !n.contains("leaves") && !n.contains("log")) return y;
        }
        return 0;
    }

    /**
     * De paradijsblokjes: ronde deuren als echte (passeerbare) deuren, een
     * waterval zonder vloeistof en zonder botsing, en een massieve hangmat.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void paradijsBlokjes(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Only collision shapes are read here, so no block is placed at this position.
        BlockPos p = helper.absolutePos(new BlockPos(1, 2, 1));

        // een open ronde deur moet passeerbaar zijn, een dichte niet
        for (String k : PpBlokken.KLEUREN) {
            // Each colour must have a registered door block, as checked on the next line.
            Block b = BuiltInRegistries.BLOCK.getValue(
                    Identifier.fromNamespaceAndPath("guhs", "pp_" + k + "_muizen_deur"));
            helper.assertTrue(b instanceof DoorBlock, "round door " + k);
            BlockState dicht = b.defaultBlockState();
            BlockState open = dicht.setValue(DoorBlock.OPEN, true);
            // Compares the default closed state with the same state opened.
            helper.assertTrue(!dicht.getCollisionShape(sl, p).isEmpty()
                    && open.getCollisionShape(sl, p).isEmpty(), "an open round door is passable");
        }

        // de waterval is geen vloeistof en je loopt erdoorheen
        BlockState w = PpBlokken.WATERVAL.get().defaultBlockState();
        // The sheet must have neither a fluid state nor a collision shape.
        helper.assertTrue(w.getFluidState().isEmpty() && w.getCollisionShape(sl, p).isEmpty(),
                "the waterfall sheet is no fluid and no wall");

        // de hangmat is massief, zodat je erop kunt liggen
        helper.assertTrue(!PpBlokken.HANGMAT.get().defaultBlockState().getCollisionShape(sl, p).isEmpty(),
                "you can lie on a hammock");
        helper.succeed();
    }
}
