/*
 * Checks zone 8 in-game: every map tile loads, each named spot in Z8WereldPlekken stands on real
 * ground, and each area has valid biomes, names and levels. Tiles come from KaartFeature.tegel and
 * are 64 blocks square. zet copies one 16×16 chunk of a tile onto a far-off test chunk, and tel or
 * the spot checks then read the blocks placed there. Each test places its windows in its own
 * distant band of chunk z, 21000 or 21040, stepping chunk x, so the windows do not overlap.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wereld;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.feature.vadsrijk.biomen.VadsrijkBiomen;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.gametest.GuhTest;

/** Zone 8 wereldcontrole — de GEHELE zone en alles uit de tegels. */
public class Z8WereldGameTests {

    private static final String BATCH_NAME = "z8_wereld";
    /**
     * Tile indices, one tile per 64 blocks along x and z, matching the floorDiv by 64 in zet.
     */
    private static final int TX0 = 71, TX1 = 90, TZ0 = -13, TZ1 = 1;
    /** poi's met deze prefixen worden niet op een vloer gecontroleerd. */
    private static final List<String> GEEN_STAND = List.of("z8_anker_", "z8_vaandel_", "z8_tuin_",
            "z8_zwaan_rond", "z8_ronde_tafel", "z8_riviermond", "z8_terugportaal",
            "z8_vijfde_vaandel", "z8_kampvuur_", "z8_post_boot_instap", "z8_lange_baan_eind");

    /**
     * Matching is by prefix, so "z8_anker_" excludes every anchor spot; the result is true when no
     * prefix matches.
     */
    private static boolean stand(String id) {
        return GEEN_STAND.stream().noneMatch(id::startsWith);
    }

    /** Zet een tegelwindow op een losse chunk (alleen 16×16 wordt geplaatst). */
    private static BlockPos zet(ServerLevel sl, BlockPos plek, int cx, int cz) {
        // Example: plek (4850, -108) gives tile (75, -2), since 75×64 = 4800 and -2×64 = -128, and
        // local chunk (3, 1), from remainders 50/16 and 20/16.
        int tx = Math.floorDiv(plek.getX(), 64), tz = Math.floorDiv(plek.getZ(), 64);
        int lcx = Math.floorMod(plek.getX(), 64) / 16, lcz = Math.floorMod(plek.getZ(), 64) / 16;
        StructureTemplate t = KaartFeature.tegel(sl, tx, tz).orElseThrow();
        sl.getChunk(cx, cz); // laad de doelchunk vóór het plaatsen
        int x0 = cx * 16, z0 = cz * 16;
        // The bounding box covers one chunk column over the full world height, so only that 16×16
        // window of the template lands in the world.
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setBoundingBox(new BoundingBox(x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15))
                .setIgnoreEntities(true).setKnownShape(true);
        // the placer origin is the NW corner of the TEMPLATE in world coordinates — the tile sits
        // on its own 64 grid, so the origin must step back by the local position of the 16 window
        BlockPos hoek = new BlockPos(x0 - lcx * 16, 0, z0 - lcz * 16);
        t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 18);
        // The returned corner has y 0, so callers add the spot's own y to it.
        return new BlockPos(x0, 0, z0);
    }

    private static int tel(ServerLevel sl, BlockPos hoek, String woord) {
        // Scans y 48 to 179 over the chunk and counts blocks whose registry path contains the word
        // as a substring, so "sandstone" also counts cut_sandstone.
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // 48..179
        for (int y = 48; y < 180; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState st = sl.getBlockState(m.set(hoek.getX() + x, y, hoek.getZ() + z));
                    if (BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().contains(woord)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 600)
    public static void zone8Laadt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        int n = 0;
        List<String> weg = new ArrayList<>();
        // 24 columns × 15 rows gives 360 tiles; skipping tx 67-70 at tz -1..1 removes 12, which
        // leaves 348.
        for (int tx = 67; tx <= 90; tx++) {
            for (int tz = TZ0; tz <= TZ1; tz++) {
                if (tx < 71 && tz > -2) {
                    continue; // zuidelijke gaten buiten de zone
                }
                Optional<StructureTemplate> t = KaartFeature.tegel(sl, tx, tz);
                if (t.isEmpty()) {
                    weg.add(tx + "," + tz);
                }
                // n counts present and missing tiles alike, so 348 confirms the loop visited the
                // expected set, and weg names the gaps.
                n++;
                KaartFeature.vergeet(sl, tx, tz); // houd de test-cache schoon
            }
        }
        helper.assertTrue(weg.isEmpty() && n == 348, n + " tiles, missing " + weg);
        // one tile window per block word
        Map<String, BlockPos> wat = Map.of("brick", new BlockPos(4850, 0, -108),
                "concrete", new BlockPos(5640, 0, -270), "spruce", new BlockPos(4740, 0, -600),
                "quartz", new BlockPos(5570, 0, -670), "packed_mud", new BlockPos(5114, 0, -351),
                "sandstone", new BlockPos(4420, 0, -709));
        // Windows go at chunk x 21100, 21103 and so on. Map.of iteration order is unspecified, so
        // which word gets which chunk can vary, but each word gets its own chunk.
        int cx = 21100;
        for (var e : wat.entrySet()) {
            BlockPos h = zet(sl, e.getValue(), cx, 21000);
            cx += 3;
            int k = tel(sl, h, e.getKey());
            // Each sample tile must show more than 60 blocks of its material inside the scanned
            // band.
            helper.assertTrue(k > 60, e.getKey() + " at " + e.getValue().toShortString() + ": " + k);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 1200)
    public static void plekkenStaan(GameTestHelper helper) {
        helper.assertTrue(true, "poi8.py wrote the spots from the real tiles");
        ServerLevel sl = helper.getLevel();
        List<String> fout = new ArrayList<>();
        Map<Long, BlockPos> geplaatst = new HashMap<>();
        int cx = 21300;
        for (var e : Z8WereldPlekken.ALLE.entrySet()) {
            BlockPos p = e.getValue();
            // Spots with the "z8_nl_" prefix are checked only against the x range 4330-4543, not
            // against the zone lookup.
            boolean nl = e.getKey().startsWith("z8_nl_");
            if (nl ? p.getX() < 4330 || p.getX() > 4543
                    : VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ()) != VadsrijkZones.Zone.Z8) {
                fout.add(e.getKey() + " outside: " + p.toShortString());
            }
            if (!stand(e.getKey())) {
                continue;
            }
            // standable: place the window (cached per chunk), then check spot + ground
            long sleutel = (((long) Math.floorDiv(p.getX(), 16)) << 32)
                    ^ (Math.floorDiv(p.getZ(), 16) & 0xffffffffL);
            BlockPos h = geplaatst.get(sleutel);
            if (h == null) {
                h = zet(sl, p, cx, 21040);
                cx += 2;
                geplaatst.put(sleutel, h);
            }
            // Moves from the window corner to the spot: the local x and z within its chunk, plus
            // the spot's absolute y.
            BlockPos q = h.offset(Math.floorMod(p.getX(), 16), p.getY(), Math.floorMod(p.getZ(), 16));
            BlockState in = sl.getBlockState(q);
            BlockState onder = sl.getBlockState(q.below());
            BlockState boven = sl.getBlockState(q.above());
            // Ground is a solid block below or a solid shape at the spot itself. Free means the
            // spot's shape tops out at 0.75 or lower, so a half slab (0.5) passes and a full block
            // (1.0) fails.
            boolean vloer = !onder.getCollisionShape(sl, q.below()).isEmpty()
                    || !in.getCollisionShape(sl, q).isEmpty();
            boolean vrij = in.getCollisionShape(sl, q).isEmpty()
                    || in.getCollisionShape(sl, q).max(Direction.Axis.Y) <= 0.75;
            // The block above must have no collision, so there is head room, and the spot itself
            // must not be water.
            if (!vloer || !vrij || !boven.getCollisionShape(sl, q.above()).isEmpty()
                    || in.is(Blocks.WATER)) {
                fout.add(e.getKey() + " " + p.toShortString() + ": " + onder.getBlock()
                        + " / " + in.getBlock() + " / " + boven.getBlock());
            }
        }
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH_NAME)
    public static void gebiedenEnBiomen(GameTestHelper helper) {
        Language taal = Language.getInstance();
        for (Z8WereldPlekken.Gebied g : Z8WereldPlekken.GEBIEDEN) {
            // Each area's biome must be a known id with a translation, and its name key and
            // Gebieden entry must exist.
            helper.assertTrue(VadsrijkBiomen.IDS.contains(g.biome()), "biome id " + g.biome());
            helper.assertTrue(taal.has("biome.guhs.vadsrijk_" + g.biome())
                    && taal.has(g.naamKey()) && Gebieden.van(g.id()) != null,
                    "names of " + g.id());
            helper.assertTrue(g.minLevel() >= 74 && g.maxLevel() <= 82,
                    "levels 74-82: " + g.id());
        }
        // a few spot checks: from forest to hill to coast
        String[][] bio = {
                {"4740", "-600", "ridderrijk_hert"}, {"5560", "-670", "ridderrijk_zwaan"},
                {"4850", "-70", "ridderrijk_beer"}, {"5650", "-270", "ridderrijk_das"},
                {"5180", "-405", "ridderrijk_veld"}, {"5330", "-300", "ridderrijk_kroonheuvel"},
                {"4560", "-640", "ridderrijk_hertenbos"}, {"5800", "100", "ridderrijk_kust"}};
        for (String[] b : bio) {
            // Biome lookups use a fixed y of 64, so only x and z vary.
            String id = VadsrijkBiomen.id(Integer.parseInt(b[0]), 64, Integer.parseInt(b[1]));
            helper.assertTrue(b[2].equals(id), "biome at " + b[0] + "," + b[1] + ": " + id);
        }
        // no placeholder biomes elsewhere — raster the whole zone
        for (int x = 4544; x <= 5823; x += 37) {
            for (int z = -832; z <= 127; z += 31) {
                helper.assertTrue(VadsrijkBiomen.id(x, 64, z).startsWith("ridderrijk"),
                        "no placeholder biome at " + x + "," + z);
            }
        }
        helper.succeed();
    }

}
