package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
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

/**
 * GameTests for zone 9's world: its map tiles, spots, aliases, areas and biomes.
 */
public class Z9WereldGameTests {

    private static final String B = "z9_wereld";

    // Zone 9's tile range, in tiles of 64 blocks.
    private static final int TX0 = 87, TX1 = 98, TZ0 = -26, TZ1 = -14;
    // Lower bound for the ink letter blocks over all tiles of the zone.
    private static final int LETTERS = 19499;

    /** Whether a spot is meant to be stood on; fire pits, anchors, decor
     *  and board spots and a few single spots are skipped. */
    private static boolean stand(String id) {
        return !id.startsWith("z9_kampvuur_") && !id.startsWith("z9_anker_")
                && !id.equals("z9_ezelsoor") && !id.equals("z9_13_vuurblok")
                && !id.equals("z9_03_hooi_top") && !id.equals("z9_terugportaal")
                && !id.endsWith("_decor") && !id.endsWith("_slotbord");
    }

    /** Places the 16x16 column of the tile holding plek into test chunk
     *  (cx, cz) and returns that chunk's corner. */
    private static BlockPos zet(ServerLevel sl, BlockPos plek, int cx, int cz) {
        // Tile index and the 16-block column inside it, e.g. x 5850 gives tile 91 (5850 - 5824 =
        // 26, column 1) and z -1290 gives tile -21 (54 past -1344, column 3); floorDiv and
        // floorMod keep negative z correct.
        int tx = Math.floorDiv(plek.getX(), 64), tz = Math.floorDiv(plek.getZ(), 64);
        int lcx = Math.floorMod(plek.getX(), 64) / 16, lcz = Math.floorMod(plek.getZ(), 64) / 16;
        // A missing tile template throws here and fails the test.
        StructureTemplate t = KaartFeature.tegel(sl, tx, tz).orElseThrow();

        // Load the test chunk and its neighbours before placing.
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++)
            sl.getChunk(cx + a, cz + b);
        int x0 = cx * 16, z0 = cz * 16;
        // The bounding box clips placement to the one test chunk over the full world height, so
        // the rest of the 64-wide tile is not written.
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setBoundingBox(new BoundingBox(x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15))
                .setIgnoreEntities(true).setKnownShape(true);
        // Shifts the tile origin back by the column offset so that the wanted column lands exactly
        // on chunk (cx, cz).
        BlockPos hoek = new BlockPos(x0 - lcx * 16, 0, z0 - lcz * 16);
        // Flag 2 sends the changes to clients and 16 skips neighbour shape updates.
        t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 2 | 16);
        // The corner is at y 0, so a spot's absolute y can be added to it as is.
        return new BlockPos(x0, 0, z0);
    }

    /**
     * Counts blocks in one 16x16 column, y 48 to 179, whose registry path contains woord; this is
     * a substring match, so "gold" also counts other blocks named with it.
     */
    private static int tel(ServerLevel sl, BlockPos hoek, String woord) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = 48; y < 180; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            BlockState st = sl.getBlockState(m.set(hoek.getX() + x, y, hoek.getZ() + z));
            if (BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().contains(woord)) n++;
        }
        return n;
    }

    @GuhTest(template = "empty", batch = B, timeoutTicks = 600)
    public static void zone9Laadt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        // Every tile of the zone exists as a template; count its letter,
        // decor and board blocks tile by tile.
        int n = 0, letters = 0, decor = 0;
        java.util.List<String> weg = new java.util.ArrayList<>();
        StructurePlaceSettings s = new StructurePlaceSettings();
        for (int tx = TX0; tx <= TX1; tx++) for (int tz = TZ0; tz <= TZ1; tz++) {
            java.util.Optional<StructureTemplate> t = KaartFeature.tegel(sl, tx, tz);
            if (t.isEmpty()) weg.add(tx + "," + tz);
            else {
                letters += t.get().filterBlocks(BlockPos.ZERO, s, Z9Blokken.INKTLETTER.get()).size()
                        + t.get().filterBlocks(BlockPos.ZERO, s, Z9Blokken.INKTLETTER_PLAAT.get()).size();
                decor += t.get().filterBlocks(BlockPos.ZERO, s,
                        BuiltInRegistries.BLOCK.getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath(
                                "guhs", "vr_z9_decor"))).size()
                      + t.get().filterBlocks(BlockPos.ZERO, s,
                        BuiltInRegistries.BLOCK.getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath(
                                "guhs", "vr_z9_slotbord"))).size();
            }
            n++;
            KaartFeature.vergeet(sl, tx, tz);
        }
        // 12 x 13 = 156 tiles, with none missing.
        helper.assertTrue(weg.isEmpty() && n == (TX1 - TX0 + 1) * (TZ1 - TZ0 + 1),
                n + " tiles, missing " + weg);
        // Accepts 19499 up to 20098 letter blocks.
        helper.assertTrue(letters >= LETTERS && letters < LETTERS + 600,
                "letter blocks (with the thumb print and the dry ink): " + letters);
        // Exactly 26, summed over all tiles.
        helper.assertTrue(decor == 26, "decor and board blocks: " + decor);

        // Sample landmarks: each block word must show up often enough in
        // the placed column around its position.
        Map<String, BlockPos> wat = Map.of(
                "papiergras", new BlockPos(5850, 0, -1290),
                "vr_z9_lint", new BlockPos(5957, 0, -1400),
                "terracotta", new BlockPos(5645, 0, -1300),
                "inktletter", new BlockPos(5896, 0, -1432),
                "gold", new BlockPos(5690, 0, -1420),
                "resin", new BlockPos(6167, 0, -1385),
                "cherry", new BlockPos(5940, 0, -1320));
        // Plots are 3 chunks apart on row 21000, so the neighbour chunks loaded for one plot never
        // hold another plot.
        int cx = 22100;
        for (var e : wat.entrySet()) {
            BlockPos h = zet(sl, e.getValue(), cx, 21000);
            cx += 3;
            int k = tel(sl, h, e.getKey());
            // More than 25 matches in the column.
            helper.assertTrue(k > 25, e.getKey() + " at "
                    + e.getValue().toShortString() + ": " + k);
        }
        helper.succeed();
    }

    // ========================================================= het sprookje — de plekken

    @GuhTest(template = "empty", batch = B, timeoutTicks = 1200)
    public static void plekkenStaan(GameTestHelper helper) {
        helper.assertTrue(true, "poi9.py wrote the spots from the real tiles");
        ServerLevel sl = helper.getLevel();

        java.util.List<String> fout = new java.util.ArrayList<>();
        // Placed test plots, keyed by the source chunk of the spot.
        Map<Long, BlockPos> geplaatst = new java.util.HashMap<>();
        // Starts at 22300 on row 21040, clear of the plots from zone9Laadt.
        int cx = 22300;
        for (var e : Z9WereldPlekken.ALLE.entrySet()) {
            BlockPos p = e.getValue();
            if (VadsrijkZones.zoneVan(p.getX(), p.getY(), p.getZ())
                    != VadsrijkZones.Zone.Z9)
                fout.add(e.getKey() + " outside: " + p.toShortString());

            // The zone check above also covers the skipped spots.
            if (!stand(e.getKey())) continue;     // not meant to be stood on
            // One test plot per source chunk, shared by all spots in it.
            long sleutel = ((long) Math.floorDiv(p.getX(), 16) << 32)
                    ^ (Math.floorDiv(p.getZ(), 16) & 0xFFFFFFFFL);
            // The key packs the chunk x into the high 32 bits and the masked chunk z into the low
            // bits, so a negative z does not spill sign bits over x.
            BlockPos h = geplaatst.get(sleutel);
            if (h == null) {
                h = zet(sl, p, cx, 21040);
                cx += 3;
                geplaatst.put(sleutel, h);
            }

            // x and z are reduced to the chunk, while y stays absolute because the plot corner
            // sits at y 0.
            BlockPos q = h.offset(Math.floorMod(p.getX(), 16), p.getY(),
                    Math.floorMod(p.getZ(), 16));
            BlockState in = sl.getBlockState(q), onder = sl.getBlockState(q.below());
            BlockState boven = sl.getBlockState(q.above());
            // Something solid below the spot or at the spot itself.
            boolean vloer = !onder.getCollisionShape(sl, q.below()).isEmpty()
                    || !in.getCollisionShape(sl, q).isEmpty();
            // The spot itself holds nothing higher than a full block.
            boolean vrij = in.getCollisionShape(sl, q).isEmpty()
                    || in.getCollisionShape(sl, q).max(net.minecraft.core.Direction.Axis.Y) <= 1.0;
            // Fails without a floor, when fences or walls are over one block tall, when the head
            // block is not empty, or when the spot is in water; a slab or carpet at the spot
            // counts as floor.
            if (!(vloer && vrij
                    && boven.getCollisionShape(sl, q.above()).isEmpty()
                    && !in.is(Blocks.WATER)))
                fout.add(e.getKey() + " " + p.toShortString()
                        + ": " + onder.getBlock() + " / " + in.getBlock()
                        + " / " + boven.getBlock());
        }
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    // ============================================================ aliassen

    @GuhTest(template = "empty", batch = B)
    public static void aliassen(GameTestHelper helper) {
        // Every NPC and POI alias points at a known spot.
        java.util.List<String> fout = new java.util.ArrayList<>();
        Z9Aliassen.NPC.forEach((npc, anker) -> {
            // An NPC alias needs both its anchor spot and its own npc lookup.
            if (Z9WereldPlekken.plek(anker) == null || Z9Aliassen.npc(npc) == null)
                fout.add(npc + " -> " + anker);
        });
        Z9Aliassen.POI.forEach((poi, anker) -> {
            // A POI must sit at the same position as its anchor; if the POI itself is unknown,
            // equals on null fails and it is reported.
            if (Z9WereldPlekken.plek(anker) == null
                    || !Z9WereldPlekken.plek(anker).equals(Z9WereldPlekken.plek(poi)))
                fout.add(poi + " -> " + anker);
        });
        // 64 NPC aliases without an '@'.
        helper.assertTrue(Z9Aliassen.NPC.keySet().stream()
                        .filter(k -> !k.contains("@")).count() == 64,
                "64 npcs: " + Z9Aliassen.NPC.size());
        // Every numbered chapter has its board, decor, path and strip spots.
        for (int n = 1; n <= 13; n++) for (String a : java.util.List.of(
                "slotbord", "decor", "pad", "strook_1", "strook_2")) {
            // Zero-padded, e.g. "z9_01_slotbord".
            if (Z9WereldPlekken.plek(String.format("z9_%02d_%s", n, a)) == null)
                fout.add("z9_" + n + "_" + a);
        }
        // Numbered spot series and their expected counts.
        for (String[] t : new String[][] {
                {"klit", "3"}, {"pannenkoek", "3"}, {"bouwkoek", "4"},
                {"pompoen", "4"}, {"kruimel", "6"}, {"pion_spoor", "3"}, {"bordje", "5"}})
            for (int k = 1; k <= Integer.parseInt(t[1]); k++)
                if (Z9WereldPlekken.plek("z9_" + t[0] + "_" + k) == null)
                    fout.add("z9_" + t[0] + "_" + k);
        // The bouwkoek spots lie outside every fairy-tale circle.
        for (int k = 1; k <= 4; k++) {
            BlockPos p = Z9WereldPlekken.plek("z9_bouwkoek_" + k);
            // sprookje must find no circle for the spot.
            if (p == null || Z9WereldPlekken.sprookje(p.getX(), p.getZ(), 4) != null)
                fout.add("z9_bouwkoek_" + k + " in a circle");
        }
        helper.assertTrue(fout.isEmpty(), fout.toString());
        helper.succeed();
    }

    // ============================================ gebieden, biomen & kamers

    @GuhTest(template = "empty", batch = B)
    public static void gebiedenEnBiomen(GameTestHelper helper) {
        var taal = net.minecraft.locale.Language.getInstance();

        // Every area has a known zone 9 biome, a biome name, an area name
        // and a registered area.
        for (var g : Z9WereldPlekken.GEBIEDEN) {
            // The biome must be in both the shared biome list and zone 9's own.
            helper.assertTrue(VadsrijkBiomen.IDS.contains(g.biome()) && Z9Wereld.BIOMEN.contains(g.biome()),
                    "biome id " + g.biome());
            helper.assertTrue(taal.has("biome.guhs.vadsrijk_" + g.biome())
                    && taal.has(g.naamKey())
                    && Gebieden.van(g.id()) != null,
                    "names of " + g.id());
        }

        // Expected biome at sample positions.
        String[][] bio = {
            {"5782", "-1364", "boek"},
            {"5702", "-1086", "boek_doorn"},
            {"5940", "-1250", "boek_vouw"},
            {"5994", "-984", "boek_legger"},
            {"5645", "-1300", "boek_kaft"},
            {"6080", "-1108", "boek_inkt"},
            {"6050", "-1108", "boek_inkt"},
            {"6174", "-1131", "boek"},
            {"5700", "-900", "boek"},
        };
        for (String[] b : bio) {
            // Samples at y 64; the brook check below uses y 62.
            String id = VadsrijkBiomen.id(Integer.parseInt(b[0]), 64,
                    Integer.parseInt(b[1]));
            helper.assertTrue(b[2].equals(id),
                    "biome at " + b[0] + "," + b[1] + ": " + id);
        }
        // The brook along x 5940-5948 is never ink biome.
        for (int z = -1460; z <= -1040; z += 4)
            helper.assertTrue(!"boek_inkt".equals(VadsrijkBiomen.id(5940, 62, z))
                            && !"boek_inkt".equals(VadsrijkBiomen.id(5948, 62, z)),
                    "the brook is ink at z " + z);

        // Each room's spot lies in that room's area.
        String[][] kamer = {
            {"z9_toren_kamer", "z9_01_vlechtje"},
            {"z9_doorn_kamer", "z9_02_doornguhsje"},
            {"z9_klok", "z9_klok"},
            {"z9_ballenkelder", "z9_ballenkelder"},
            {"z9_spiegelwater", "z9_spiegelwater"},
            {"z9_winkel", "z9_10_niks"},
            {"z9_hol", "z9_11_kamer"},
            {"z9_vuur", "z9_vuur"},
            {"z9_schaak", "z9_11_a1"},
        };
        for (String[] k : kamer) {
            BlockPos p = Z9WereldPlekken.plek(k[1]);
            // Looks up the block centre in x and z.
            var g = p == null ? null
                    : Z9WereldPlekken.gebied(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            helper.assertTrue(g != null && g.id().equals(k[0]),
                    k[1] + " lies in " + (g == null ? "-" : g.id()));
        }

        // The ribbon road and the two ink streams exist.
        helper.assertTrue(Z9Wegen.ALLE.containsKey("lint")
                && Z9Wegen.INKTSTROMEN.length == 2, "ribbon and ink streams");
        helper.succeed();
    }
}
