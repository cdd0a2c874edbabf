/*
 * Fixed world data for the five caves and their crafting points of interest, held in two immutable
 * lists. Each cave record carries its zone, an inclusive block bounding box, level range, elite
 * level, biome id and a map of named positions. The crafting entries refer back to a cave by its
 * string id and repeat its zone. Nothing here is computed at runtime apart from the point-in-box
 * test and the named-position lookup.
 */
package nl.qualero.guhs.feature.vadsrijk.grotten;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Data van de grotten (zone, kader, niveaus, biome en benoemde plekken) en hun ambacht-POI's.
 */
public final class GrotData {

    /**
     * Constants only; the class is never instantiated.
     */
    private GrotData() {
    }

    /** Een grot met zijn kader, niveaus, biome en plekken op naam. */
    public record Grot(String id, int zone, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                       int minLv, int maxLv, int eliteLv, String biome, Map<String, BlockPos> plekken) {
        /**
         * The bounds are inclusive block coordinates, and positions are doubles. Comparing against
         * max + 1 takes in the whole last block. For the zwamgrot, maxX is -415, so x = -414.5
         * lies inside and x = -414.0 does not.
         */
        public boolean bevat(double x, double y, double z) {
            return x >= minX && x < maxX + 1 && z >= minZ && z < maxZ + 1 && y >= minY && y < maxY + 1;
        }

        /**
         * Returns null for a name the cave does not define. For example, only the koraalgrot has
         * an "uitgang" position.
         */
        public BlockPos plek(String k) {
            return plekken.get(k);
        }
    }

    /** Ambacht-POI in een grot: soort, tier, aantal, straal en waarop gezocht wordt. */
    public record Amb(String grot, String poi, int zone, String soort, int tier, int aantal, int straal, String zoek) {
    }

    /**
     * Argument order is id, zone, minX, minY, minZ, maxX, maxY, maxZ, minLv, maxLv, eliteLv,
     * biome, then positions. Map.ofEntries throws at class load on a duplicate key, so each
     * position name can appear only once per cave. In every cave the elite level equals or exceeds
     * maxLv; for the wortelgrot it is 47 against a maxLv of 46.
     */
    public static final List<Grot> ALLE = List.of(
            new Grot("zwamgrot", 1, -537, 43, 90, -415, 62, 186, 11, 13, 13, "grot_zwamgrot", Map.ofEntries(
                    Map.entry("ingang", new BlockPos(-412, 69, 148)),
                    Map.entry("binnen", new BlockPos(-437, 49, 147)),
                    Map.entry("hal", new BlockPos(-482, 47, 130)),
                    Map.entry("puzzel", new BlockPos(-506, 43, 99)),
                    Map.entry("elite", new BlockPos(-517, 45, 167)),
                    Map.entry("schat", new BlockPos(-532, 45, 181)),
                    Map.entry("amb_1", new BlockPos(-476, 44, 124)),
                    Map.entry("amb_2", new BlockPos(-488, 44, 136)))),
            new Grot("kristalgrot", 2, 856, 96, -1145, 960, 128, -1020, 22, 24, 24, "grot_kristalgrot", Map.ofEntries(
                    Map.entry("ingang", new BlockPos(856, 119, -1104)),
                    Map.entry("binnen", new BlockPos(892, 114, -1108)),
                    Map.entry("hal", new BlockPos(906, 112, -1127)),
                    Map.entry("puzzel", new BlockPos(916, 110, -1091)),
                    Map.entry("elite", new BlockPos(930, 99, -1034)),
                    Map.entry("schat", new BlockPos(949, 99, -1025)),
                    Map.entry("amb_1", new BlockPos(894, 111, -1111)),
                    Map.entry("amb_2", new BlockPos(921, 108, -1134)))),
            new Grot("wortelgrot", 3, 1349, 42, -765, 1529, 57, -693, 44, 46, 47, "grot_wortelgrot", Map.ofEntries(
                    Map.entry("ingang", new BlockPos(1410, 69, -737)),
                    Map.entry("binnen", new BlockPos(1402, 45, -728)),
                    Map.entry("hal", new BlockPos(1380, 44, -716)),
                    Map.entry("puzzel", new BlockPos(1358, 40, -736)),
                    Map.entry("elite", new BlockPos(1510, 44, -712)),
                    Map.entry("schat", new BlockPos(1524, 44, -698)),
                    Map.entry("amb_1", new BlockPos(1384, 41, -712)),
                    Map.entry("amb_2", new BlockPos(1376, 41, -720)))),
            new Grot("koraalgrot", 4, 2134, 36, -628, 2273, 57, -523, 53, 55, 55, "grot_koraalgrot", Map.ofEntries(
                    Map.entry("ingang", new BlockPos(2269, 63, -568)),
                    Map.entry("binnen", new BlockPos(2222, 44, -597)),
                    Map.entry("hal", new BlockPos(2224, 44, -596)),
                    Map.entry("puzzel", new BlockPos(2212, 40, -578)),
                    Map.entry("elite", new BlockPos(2232, 40, -545)),
                    Map.entry("schat", new BlockPos(2238, 40, -528)),
                    Map.entry("amb_1", new BlockPos(2233, 39, -589)),
                    Map.entry("amb_2", new BlockPos(2220, 41, -598)),
                    Map.entry("uitgang", new BlockPos(2230, 71, -596)))),
            new Grot("wolkengrot", 5, 2477, 177, -560, 2559, 195, -455, 58, 60, 60, "grot_wolkengrot", Map.ofEntries(
                    Map.entry("ingang", new BlockPos(2498, 209, -520)),
                    Map.entry("binnen", new BlockPos(2489, 181, -524)),
                    Map.entry("hal", new BlockPos(2512, 181, -548)),
                    Map.entry("puzzel", new BlockPos(2486, 177, -492)),
                    Map.entry("elite", new BlockPos(2537, 179, -506)),
                    Map.entry("schat", new BlockPos(2554, 179, -520)),
                    Map.entry("amb_1", new BlockPos(2516, 178, -552)),
                    Map.entry("amb_2", new BlockPos(2506, 178, -544)))));

    /**
     * Each poi id is "grot_" + cave id + "_" + a position key (amb_1 or amb_2) of that cave. The
     * zone repeats the one in ALLE for the same cave, so editing a cave's id or zone in ALLE means
     * editing the matching entries here too. Every cave has exactly two entries. Water-based
     * entries use a count of 4 and the rest use 6.
     */
    public static final List<Amb> AMBACHT = List.of(
            new Amb("zwamgrot", "grot_zwamgrot_amb_1", 1, "KRUID", 1, 6, 11, "GROND"),
            new Amb("zwamgrot", "grot_zwamgrot_amb_2", 1, "ERTS", 1, 6, 11, "STEEN"),
            new Amb("kristalgrot", "grot_kristalgrot_amb_1", 2, "ERTS", 2, 6, 10, "STEEN"),
            new Amb("kristalgrot", "grot_kristalgrot_amb_2", 2, "VIS", 2, 4, 9, "WATER"),
            new Amb("wortelgrot", "grot_wortelgrot_amb_1", 3, "HOUT", 3, 6, 11, "BOOM"),
            new Amb("wortelgrot", "grot_wortelgrot_amb_2", 3, "ERTS", 3, 6, 11, "STEEN"),
            new Amb("koraalgrot", "grot_koraalgrot_amb_1", 4, "VIS", 3, 4, 7, "WATER"),
            new Amb("koraalgrot", "grot_koraalgrot_amb_2", 4, "ERTS", 3, 6, 9, "STEEN"),
            new Amb("wolkengrot", "grot_wolkengrot_amb_1", 5, "ERTS", 3, 6, 10, "STEEN"),
            new Amb("wolkengrot", "grot_wolkengrot_amb_2", 5, "KRUID", 3, 6, 10, "GROND"));
}
