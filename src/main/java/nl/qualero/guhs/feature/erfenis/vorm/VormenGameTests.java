/*
 * Four server gametests check the building shapes served by GebouwVormen and VormBestand, and the
 * decoration creatures placed by DecoWezens. One test checks that every shape loads with the
 * expected footprint, level count, non-decreasing tier and parseable palettes. One stamps every
 * building, level, palette and rotation inside a wool ring to prove nothing spills outside. Two
 * more cover creature deduplication and the static OVERHANG switch. Reads of the world always
 * follow stempel or wis with klaarNu, and the overhang test restores the shared static switch
 * whatever happens.
 */
package nl.qualero.guhs.feature.erfenis.vorm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de gebouwvormen: laden, stempelen, wissen, overhang en
 * decowezens, op een echte server.
 */
public class VormenGameTests {

    /**
     * Batch name shared by all four tests, so they run as one group.
     */
    private static final String BATCH = "erfenis_vormen";
    /**
     * Building ids the shape catalogue must contain; every test that loops over buildings walks
     * this list, and its order fixes the job order in stempelAlles.
     */
    private static final List<String> IDS = List.of(
            "hoeve", "opslagschuur", "timmerschuur", "kippenhok", "schaapskooi",
            "konijnenren", "eendenvijver", "koeienstal", "bijenhof", "mammoetwei",
            "akker", "boomgaard", "molen", "bakkerij", "weverij", "kaasmakerij",
            "kaarsenmakerij", "bosje", "houtzagerij", "groeve", "steenbakkerij",
            "zandkuil", "glasblazerij", "bouwblokkenwerkplaats", "guhhutje",
            "marktplein", "speeltuin", "guhpension", "detectivebureau",
            "dorpscafe", "muziektent", "loket", "vadsmast");

    /** De verwachte voetafdruk (breedte x diepte) per gebouw. */
    private static final Map<String, int[]> MATEN = Map.ofEntries(
            Map.entry("hoeve", new int[]{11, 11}), Map.entry("opslagschuur", new int[]{7, 7}),
            Map.entry("timmerschuur", new int[]{6, 6}), Map.entry("kippenhok", new int[]{8, 10}),
            Map.entry("schaapskooi", new int[]{10, 12}), Map.entry("konijnenren", new int[]{8, 8}),
            Map.entry("eendenvijver", new int[]{10, 10}), Map.entry("koeienstal", new int[]{12, 12}),
            Map.entry("bijenhof", new int[]{8, 8}), Map.entry("mammoetwei", new int[]{16, 16}),
            Map.entry("akker", new int[]{8, 8}), Map.entry("boomgaard", new int[]{10, 10}),
            Map.entry("molen", new int[]{7, 7}), Map.entry("bakkerij", new int[]{7, 7}),
            Map.entry("weverij", new int[]{7, 7}), Map.entry("kaasmakerij", new int[]{7, 7}),
            Map.entry("kaarsenmakerij", new int[]{6, 6}), Map.entry("bosje", new int[]{10, 10}),
            Map.entry("houtzagerij", new int[]{7, 7}), Map.entry("groeve", new int[]{10, 10}),
            Map.entry("steenbakkerij", new int[]{7, 7}), Map.entry("zandkuil", new int[]{8, 8}),
            Map.entry("glasblazerij", new int[]{7, 7}), Map.entry("bouwblokkenwerkplaats", new int[]{9, 9}),
            Map.entry("guhhutje", new int[]{5, 5}), Map.entry("marktplein", new int[]{9, 9}),
            Map.entry("speeltuin", new int[]{8, 8}), Map.entry("guhpension", new int[]{8, 8}),
            Map.entry("detectivebureau", new int[]{6, 6}), Map.entry("dorpscafe", new int[]{8, 8}),
            Map.entry("muziektent", new int[]{9, 9}), Map.entry("loket", new int[]{5, 5}),
            Map.entry("vadsmast", new int[]{4, 4}));

    /** Elke gebouwvorm, decovorm en elk plukje laadt met de juiste maat en bekende blokstaten. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void alleVormenGeldig(GameTestHelper helper) {
        // Only requires IDS to be a subset, so extra buildings in the catalogue do not fail the
        // test.
        helper.assertTrue(GebouwVormen.gebouwen().containsAll(IDS),
                "all contract buildings have shapes: " + GebouwVormen.gebouwen());
        for (String id : IDS) {
            // Index 0 is the width (x) and index 1 the depth (z), matching VormBestand.w and d
            // below.
            int[] m = GebouwVormen.maat(id);
            helper.assertTrue(m[0] == MATEN.get(id)[0] && m[1] == MATEN.get(id)[1],
                    id + ": footprint " + m[0] + "x" + m[1]);
            int n = GebouwVormen.levels(id);
            // Every building must have exactly 10 levels except mammoetwei, which must have 3.
            helper.assertTrue(n == (id.equals("mammoetwei") ? 3 : 10),
                    id + ": levels " + n);
            // Tier of the previous level; starting at 0 lets level 1 have any tier from 1 to 5.
            int vorige = 0;
            for (int l = 1; l <= n; l++) {
                VormBestand v = GebouwVormen.vorm(id, l);
                helper.assertTrue(v != null && v.w == m[0] && v.d == m[1],
                        id + " L" + l + ": shape present with its footprint");
                int t = GebouwVormen.vormTier(id, l);
                // Tiers must stay within 1..5 and never drop as the level rises, e.g. tiers 1,1,2
                // pass but 2,1 fails.
                helper.assertTrue(t >= 1 && t <= 5 && t >= vorige,
                        id + " L" + l + ": shape tier " + t + " (never down)");
                vorige = t;
                // Elk palet moet zonder fouten parsen.
                for (int p = 1; p <= 5; p++) v.states(p);
            }
        }
        // De decocatalogus: elke vorm hoogstens 3x3.
        for (String d : GebouwVormen.decoIds()) {
            // Deco shapes are loaded by path directly, not through GebouwVormen, and each must
            // match the size reported by decoMaat.
            VormBestand v = VormBestand.laad("deco/" + d);
            int[] m = GebouwVormen.decoMaat(d);
            helper.assertTrue(v != null && v.w == m[0] && v.d == m[1] && m[0] <= 3 && m[1] <= 3,
                    "deco " + d + ": shape and size");
            v.states(1);
        }
        // Checked after the loop, so a broken deco file is reported before a short catalogue is.
        helper.assertTrue(GebouwVormen.decoIds().size() >= 55, "the deco catalogue (" + GebouwVormen.decoIds().size() + ")");
        // De plukjes: zes stuks van 8x8.
        for (int s = 0; s < 6; s++) {
            // Plukje files are numbered 0 to 5 and must all be 8 by 8.
            VormBestand v = VormBestand.laad("plukje/" + s);
            helper.assertTrue(v != null && v.w == 8 && v.d == 8, "plukje " + s);
            v.states(1);
        }
        // Er zijn precies negen padsoorten.
        helper.assertTrue(GebouwVormen.padSoorten().size() == 9, "9 path kinds: "
                + GebouwVormen.padSoorten());
        // Checked last, after every shape and palette above has been loaded and parsed; copying
        // into a TreeMap lists any recorded entries sorted by key in the failure message.
        Map<String, String> fout = new TreeMap<>(VormBestand.ONBEKEND);
        helper.assertTrue(fout.isEmpty(), "unknown block states/creatures: " + fout);
        helper.succeed();
    }

    /** De stempel, bewezen op de wereld: elk gebouw, elk level, alle richtingen. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 2400)
    public static void stempelAlles(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        // The origin sits 60 blocks above the template corner, and every stamp, ring and clear in
        // this test is placed relative to it.
        BlockPos o = helper.absolutePos(new BlockPos(2, 60, 2));
        // One job per building level, each {index into IDS, level}; one job runs per tick so the
        // work is spread over ticks within the 2400-tick timeout.
        List<int[]> klussen = new ArrayList<>(); // {gebouwnr, level}
        for (int i = 0; i < IDS.size(); i++)
            for (int l = 1; l <= GebouwVormen.levels(IDS.get(i)); l++) klussen.add(new int[]{i, l});
        // Single-element arrays let the tick lambda update the counters, because captured locals
        // must be effectively final.
        int[] stap = {0};
        long[] tijd = {0};
        net.minecraft.world.level.block.state.BlockState wol =
                net.minecraft.world.level.block.Blocks.RED_WOOL.defaultBlockState();
        // Runs once per tick; after the last job it returns at once while succeedWhen reports
        // success.
        helper.onEachTick(() -> {
            if (stap[0] >= klussen.size()) return;
            int[] k = klussen.get(stap[0]++);
            String id = IDS.get(k[0]);
            int[] m = GebouwVormen.maat(id);
            // Only the work inside this tick is timed, not the idle ticks.
            long t0 = System.nanoTime();
            for (int rot = 0; rot < 4; rot++) {
                // Een ring van rode wol rond de voetafdruk: de stempel moet er
                // precies binnen blijven.
                int bx = (rot & 1) == 0 ? m[0] : m[1], bz = (rot & 1) == 0 ? m[1] : m[0];
                // For odd rotations width and depth swap, e.g. kippenhok 8x10 gives bx=10, bz=8 at
                // rot 1 and 3.
                ring(lvl, o, bx, bz, wol);
                for (int p = 1; p <= 5; p++) {
                    // All five palettes are stamped over one another on the same spot before a
                    // single clear.
                    GebouwVormen.stempel(lvl, id, k[1], p, o, rot);
                    // Flushes pending placement before the world is inspected; without it the
                    // checks could read an unfinished stamp.
                    GebouwVormen.klaarNu();
                    // Niets buiten de voetafdruk mag veranderd zijn.
                    String w = waar(lvl, o, bx, bz, wol);
                    if (w != null) helper.fail(id + " L" + k[1] + " palet " + p + " rot " + rot + ": " + w);
                    // The origin block, the footprint corner at ground height, must hold something
                    // after a stamp.
                    net.minecraft.world.level.block.state.BlockState grond = lvl.getBlockState(o);
                    if (grond.isAir()) helper.fail(id + " L" + k[1] + " palet " + p + " rot " + rot + ": no ground at the corner");
                }
                // Clears the rotated footprint once per rotation, after all five palettes.
                GebouwVormen.wis(lvl, o, bx, bz);
                GebouwVormen.klaarNu();
                // The ring is removed before the checks, so the next rotation starts from a clean
                // area.
                ring(lvl, o, bx, bz, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                // After clearing, the block one above the footprint centre must be air, the far
                // ground corner grass, and no deco creature may remain within 40 blocks of the
                // origin.
                if (!lvl.getBlockState(o.offset(bx / 2, 1, bz / 2)).isAir()
                        || !lvl.getBlockState(o.offset(bx - 1, 0, bz - 1)).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                        || !lvl.getEntities((net.minecraft.world.entity.Entity) null,
                                new net.minecraft.world.phys.AABB(o).inflate(40), DecoWezens::isDeco).isEmpty())
                    helper.fail(id + " L" + k[1] + " rot " + rot + ": clearing left something behind");
            }
            // Adds this job's time for all four rotations and five palettes.
            tijd[0] += System.nanoTime() - t0;
        });
        helper.succeedWhen(() -> {
            // This throws until every job has run, so succeedWhen retries each tick; success comes
            // only once the counter reaches the job count.
            helper.assertTrue(stap[0] >= klussen.size(), "stamping " + stap[0] + "/" + klussen.size());
            // Each job makes 4 rotations times 5 palettes, so 20 stamps; 33 buildings give 32
            // times 10 plus 3, which is 323 jobs and 6460 stamps.
            org.slf4j.LoggerFactory.getLogger("guhs").info("Erfenis-vormen: {} stamps in {} ms",
                    Integer.valueOf(klussen.size() * 20), Long.valueOf(tijd[0] / 1000000));
        });
    }

    /**
     * Fills a one-block-wide ring just outside the footprint, four blocks high (y 0 to 3); for a
     * 5x5 footprint that is 7*7-25=24 columns, so 96 blocks.
     */
    private static void ring(ServerLevel lvl, BlockPos o, int bx, int bz,
                             net.minecraft.world.level.block.state.BlockState s) {
        for (int x = -1; x <= bx; x++)
            for (int z = -1; z <= bz; z++)
                if (x < 0 || x >= bx || z < 0 || z >= bz)
                    for (int y = 0; y <= 3; y++)
                        lvl.setBlock(o.offset(x, y, z), s, 18);
    }

    /** Geeft een foutmelding als de ring rond de voetafdruk veranderd is of een
     *  decowezen buiten de doos staat, anders null. */
    private static String waar(ServerLevel lvl, BlockPos o, int bx, int bz,
                               net.minecraft.world.level.block.state.BlockState wol) {
        // Walks the same ring cells that ring fills, skipping the footprint interior.
        for (int x = -1; x <= bx; x++)
            for (int z = -1; z <= bz; z++) {
                if (x >= 0 && x < bx && z >= 0 && z < bz) continue;
                for (int y = 0; y <= 3; y++) {
                    // Identity comparison works because block states are shared canonical
                    // instances, so any changed state differs.
                    if (lvl.getBlockState(o.offset(x, y, z)) != wol)
                        return "block outside the footprint changed at " + x + "," + y + "," + z;
                }
            }
        // Box over the footprint from one block below the origin to 40 blocks above; creatures
        // must stand inside it.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(o.getX(), o.getY() - 1, o.getZ(),
                o.getX() + bx, o.getY() + 40, o.getZ() + bz);
        // Searches 30 blocks further out, so a creature that strayed beyond the box is still found
        // and reported.
        for (net.minecraft.world.entity.Entity e : lvl.getEntities((net.minecraft.world.entity.Entity) null,
                box.inflate(30), DecoWezens::isDeco))
            if (!box.contains(e.position()))
                return "creature " + e.getType() + " outside at " + e.position();
        // Null means the ring is untouched and every deco creature found is inside the box.
        return null;
    }

    /** Twee keer stempelen geeft dubbele wezens; ontdubbel laat alleen die van
     *  de nieuwste stempel staan. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geenDubbeleWezens(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        // Marktplein level 2 is used because it carries at least one creature, checked below.
        VormBestand v = GebouwVormen.vorm("marktplein", 2);
        helper.assertTrue(v != null && !v.wezens.isEmpty(), "the Marktplein L2 has its marktmeester-Mika");
        BlockPos o = helper.absolutePos(new BlockPos(1, 0, 1));
        // Stamping the creatures twice on the same spot creates a second set without removing the
        // first.
        DecoWezens.zet(lvl, v, o, v.w, v.d, 0);
        DecoWezens.zet(lvl, v, o, v.w, v.d, 0); // twee keer: dubbele wezens
        // The search box grows by width plus depth around the origin, wide enough to cover the
        // whole footprint.
        net.minecraft.world.phys.AABB doos = new net.minecraft.world.phys.AABB(o).inflate(v.w + v.d);
        int voor = lvl.getEntities((net.minecraft.world.entity.Entity) null, doos, DecoWezens::isDeco).size();
        // Exactly two copies of each creature must be present before deduplication.
        helper.assertTrue(voor == 2 * v.wezens.size(), "two stamps: doubles (" + voor + ")");
        DecoWezens.ontdubbel();
        // Entities already removed by ontdubbel are filtered out, since they can still be returned
        // in the same tick.
        int na = lvl.getEntities((net.minecraft.world.entity.Entity) null, doos,
                e -> DecoWezens.isDeco(e) && !e.isRemoved()).size();
        helper.assertTrue(na == v.wezens.size(), "only the newest stamp stays (" + na + ")");
        // Removes the remaining creatures so they do not disturb later tests in the batch.
        DecoWezens.weg(lvl, o, v.w, v.d, 40);
        helper.succeed();
    }

    /** Met OVERHANG uit blijft de molen binnen z'n voet; aan steekt de wiek uit,
     *  maar nooit over een bestaand blok heen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void overhangLaag(GameTestHelper helper) {
        ServerLevel lvl = helper.getLevel();
        // The origin is set 40 blocks up, leaving open air around the mill for its sails.
        BlockPos o = helper.absolutePos(new BlockPos(8, 40, 8));
        VormBestand v = GebouwVormen.vorm("molen", 10);
        helper.assertTrue(v.overhang.length > 0, "the molen L10 has an overhang layer (its sails)");
        // Entries 0 to 2 of the overhang array are read as an x,y,z offset of an overhang block,
        // which must stay air with the switch off.
        BlockPos buiten = o.offset(v.overhang[0], v.overhang[1], v.overhang[2]);
        // Een bezet blok op een overhangplek.
        BlockPos bezet = o.offset(v.overhang[4], v.overhang[5], v.overhang[6]);
        lvl.setBlock(bezet, net.minecraft.world.level.block.Blocks.RED_WOOL.defaultBlockState(), 2);
        // OVERHANG is static and shared, so its old value is kept and restored in finally.
        boolean was = GebouwVormen.OVERHANG;
        try {
            GebouwVormen.OVERHANG = false;
            // Level 10, palette 4, rotation 0 of the mill.
            GebouwVormen.stempel(lvl, "molen", 10, 4, o, 0);
            GebouwVormen.klaarNu();
            helper.assertTrue(lvl.getBlockState(buiten).isAir(), "switch off: nothing outside the footprint");
            GebouwVormen.OVERHANG = true;
            // Stamped again on the same spot, now with overhang on, so only the overhang can
            // change the checked block.
            GebouwVormen.stempel(lvl, "molen", 10, 4, o, 0);
            GebouwVormen.klaarNu();
            helper.assertTrue(!lvl.getBlockState(buiten).isAir(), "switch on: the sail sticks out");
            // En nooit over een bestaand blok heen: de wol mag niet weg.
            helper.assertTrue(lvl.getBlockState(bezet).is(net.minecraft.world.level.block.Blocks.RED_WOOL),
                    "switch on: never over an existing block");
        } finally {
            // Ook als een assert faalt: de schakelaar terug naar z'n oude stand.
            GebouwVormen.OVERHANG = was;
        }
        // Clears 7 by 7, the mill's footprint in MATEN; overhang blocks outside it are not
        // included in this clear.
        GebouwVormen.wis(lvl, o, 7, 7);
        GebouwVormen.klaarNu();
        helper.succeed();
    }
}
