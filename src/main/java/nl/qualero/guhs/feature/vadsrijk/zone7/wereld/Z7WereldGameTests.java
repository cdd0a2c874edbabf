/*
 * A single game test checks that zone 7 is fully wired in. It loads every map tile of the zone and
 * places the tile chunk that holds the Ophaalbrug in an empty, far-off chunk to count its copper
 * and water. It then checks zone and gate membership at named spots, switches the open-zone
 * setting and restores it afterwards, and checks language keys, biome ids, level ranges and
 * anchors. The spot positions all come from Z7WereldPlekken.plek.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wereld;

import java.util.Optional;

import net.minecraft.core.BlockPos;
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
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhTest;

public class Z7WereldGameTests {
    private static final String ZONE7_BATCH_NAME = "vadsrijk_z7wereld";

    /** Zone 7 staat in de kaart: alle 210 tegels, de Ophaalbrug-chunk, zone, poort, biomen, namen en ankers. */
    @GuhTest(template = "empty", batch = "vadsrijk_z7wereld", timeoutTicks = 400)
    public static void zone7Laadt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();

        // Alle 15x14 tegels (x 55..69, z -39..-26) staan in KaartFeature; op tegel (60,-27) na
        // worden ze na de check weer vergeten.

        int n = 0;
        for (int tx = 55; tx <= 69; tx++) for (int tz = -39; tz <= -26; tz++) {
            Optional<StructureTemplate> t = KaartFeature.tegel(sl, tx, tz);
            helper.assertTrue(t.isPresent(), "zone-7 tile " + tx + "," + tz + " is in the map");
            n++;
            // The kept tile comes from coordinates: 3840/64 = 60, and -1670/64 = -26.09, which
            // floors to -27.
            if (tx != Math.floorDiv(3840, 64) || tz != Math.floorDiv(-1670, 64)) KaartFeature.vergeet(sl, tx, tz);
        }
        // 15 x values times 14 z values gives 210, so a change to either loop bound breaks this
        // count.
        helper.assertTrue(n == 210, "15 x 14 tiles: " + n);

        // De Ophaalbrug: plaats de chunk van de tegel waarin die ligt ver weg en tel koper en water.
        BlockPos brug = Z7WereldPlekken.plek("ophaalbrug");
        helper.assertTrue(brug != null, "the Ophaalbrug spot");
        // For example, x = 3890 gives tile 60, remainder 50 and local chunk 3; z = -1670 gives
        // tile -27, floorMod 58 and local chunk 3.
        int tx = Math.floorDiv(brug.getX(), 64), tz = Math.floorDiv(brug.getZ(), 64);
        int lcx = Math.floorMod(brug.getX(), 64) / 16, lcz = Math.floorMod(brug.getZ(), 64) / 16;
        StructureTemplate t = KaartFeature.tegel(sl, tx, tz).orElseThrow();
        int cx = 21000, cz = 21000; // een chunk ver weg
        // The target chunk is loaded first so that the placement below has blocks to write into.
        sl.getChunk(cx, cz);
        int x0 = cx * 16, z0 = cz * 16;
        var chunk = new BoundingBox(x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15);
        // The bounding box clips placement to that single chunk, and entities from the template
        // are skipped.
        var s = new StructurePlaceSettings().setBoundingBox(chunk).setIgnoreEntities(true).setKnownShape(true);
        // The origin is shifted back by the local chunk offset, so the tile's chunk (lcx,lcz)
        // lands exactly on chunk (cx,cz).
        BlockPos hoek = new BlockPos(x0 - lcx * 16, 0, z0 - lcz * 16);
        // Flags 18 are Minecraft's 2 (send to clients) plus 16 (skip neighbour shape updates).
        t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 18);
        KaartFeature.vergeet(sl, tx, tz);
        int koper = 0, water = 0;
        var m = new BlockPos.MutableBlockPos();
        // The scan covers y 50 to 119 over the 16x16 columns, which is 70 × 256 = 17920 blocks.
        for (int y = 50; y < 120; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            BlockState st = sl.getBlockState(m.set(x0 + x, y, z0 + z));
            String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
            // A block counts as copper if its registry path contains "copper" or is exactly
            // gouden_kroonlijst.
            if (id.contains("copper") || id.equals("gouden_kroonlijst")) koper++;
            if (st.is(Blocks.WATER)) water++;
        }
        // Both floors must hold: more than 40 copper blocks and more than 200 water blocks.
        helper.assertTrue(koper > 40 && water > 200, "the bridge chunk: copper " + koper + ", water " + water);

        // Gebieden + zone + poort.
        BlockPos plein = Z7WereldPlekken.plek("centrale_plein");
        helper.assertTrue(VadsrijkZones.zoneVan(plein.getX(), plein.getZ()) == VadsrijkZones.Zone.Z7, "the Centrale is zone 7");
        helper.assertTrue(ZonePoort.zoneOp(plein.getX(), 64.0, plein.getZ()) == 7, "zoneOp: 7");
        // Het weiland ten zuiden van de gracht hoort bij zone 7.
        BlockPos zuid = Z7WereldPlekken.plek("zuidweg_zuidrand");
        helper.assertTrue(ZonePoort.zoneOp(zuid.getX(), 64.0, zuid.getZ()) == 7, "the meadow south of the moat is zone 7 (continent layout)");
        // De oude kanaalrij bij x 3840 is geen zone 7.
        helper.assertTrue(VadsrijkZones.zoneVan(3840.0, -1100.0) != VadsrijkZones.Zone.Z7, "the old canal row (now continent land) is not zone 7");
        helper.assertTrue(Barrieres.vrij(plein.getX(), 64.0, plein.getZ()), "zone 7 is free land (no barrier push)");
        // De schakelaar: openZones 6 houdt zone 7 dicht, 7 zet hem open; daarna de oude waarde terug.
        Integer oud = ZonePoortConfig.TEST;
        // The finally block restores the old value even when an assertion throws, so later tests
        // see the live setting.
        try {
            ZonePoortConfig.TEST = 6;
            // ZonePoort.open() follows ZonePoortConfig.TEST, so with 6 zone 7 lies above the open
            // limit.
            helper.assertTrue(ZonePoort.open() == 6 && 7 > ZonePoort.open(), "openZones 6 (live) keeps zone 7 closed");
            ZonePoortConfig.TEST = 7;
            helper.assertTrue(ZonePoort.open() == 7, "openZones 7 opens it");
        } finally { ZonePoortConfig.TEST = oud; }

        Language taal = Language.getInstance();
        helper.assertTrue(taal.has("vadsrijk.zonepoort.zone.7"), "zone name");
        // Z7Wereld.biome and VadsrijkBiomen.id must both give the same city biome id at the plaza.
        helper.assertTrue("vadswatt_stad".equals(Z7Wereld.biome(plein.getX(), plein.getZ())), "city biome");

        // Biomen, namen, levels, ankers.
        helper.assertTrue(VadsrijkBiomen.id(plein.getX(), 64, plein.getZ()).equals("vadswatt_stad"), "VadsrijkBiomen asks zone 7");
        for (var g : Z7WereldPlekken.GEBIEDEN) {
            helper.assertTrue(VadsrijkBiomen.IDS.contains(g.biome()), "biome id " + g.biome());
            helper.assertTrue(taal.has("biome.guhs.vadsrijk_" + g.biome()) && taal.has(g.naamKey()), "names of " + g.id());
            // Each area's level range must lie within 62 to 70.
            helper.assertTrue(g.minLevel() >= 62 && g.maxLevel() <= 70, "levels 62-70: " + g.id());
        }
        helper.assertTrue(Z7WereldPlekken.ANKERS.size() >= 20 && Z7WereldPlekken.KAMPVUREN.size() >= 5, "anchors + campfires");
        for (String a : Z7WereldPlekken.ANKERS) {
            BlockPos p = Z7WereldPlekken.plek("anker_" + a);
            // Each anchor name is looked up as "anker_" plus the name, and it must both resolve
            // and fall inside zone 7's tiles.
            helper.assertTrue(p != null && Z7WereldPlekken.inTegels(p.getX(), p.getZ()), "anchor " + a + " in zone 7's tiles");
        }
        helper.succeed();
    }
}
