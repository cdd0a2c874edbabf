/*
 * Holds the fixed geometry of zone 4 as static data and answers point queries against it.
 * Positions are BlockPos constants, grouped in unmodifiable lists by kind and gathered by string
 * id in the ALLE map that plek reads. Areas and mob zones are axis-aligned ellipses, arenas are
 * vertical cylinders, and the zone itself is the half-open rectangle spanned by the tile
 * constants. gebied, mobzone and arena scan their lists in order and return the first shape
 * holding the point, or null. stroming and mist turn a position into a strength from 0 to 1, based
 * on normalized ellipse distances and, for the current, the distance to the rectangle edge.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wereld;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Zone 4: vaste plekken, gebieden, arena's, steigers en de stroom- en mistvelden.
 * <p>De zone beslaat de tegels (64 blokken) x 27..39 en z -12..-5, dus x in [1728,2560) en
 * z in [-768,-256).
 */
public final class Z4WereldPlekken {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private Z4WereldPlekken() {}

    /**
     * Reads ALLE by exact, case-sensitive id, such as "plein" or "gebouw.bank.deur". An id that
     * has no entry gives null, so callers must check the result before using it as a position.
     */
    public static BlockPos plek(String id) {
        return ALLE.get(id);
    }

    // ---- Tegels ----
    public static final int TEGEL_X0 = 27, TEGEL_X1 = 39;   // x [1728,2560)
    /**
     * Tile indices are inclusive at both ends. inZone4 and stroming multiply by 64 and add one to
     * the upper index. So x runs from 27*64 = 1728 up to, but not including, 40*64 = 2560. z runs
     * from -12*64 = -768 up to, but not including, -4*64 = -256.
     */
    public static final int TEGEL_Z0 = -12, TEGEL_Z1 = -5;  // z [-768,-256)

    // ---- Zonegrenzen ----
    public static final int ZONE_MIN_X = 1740, ZONE_MIN_Z = -716;
    /**
     * These bounds lie inside the tile rectangle: 1740 is 12 blocks past its lower x edge at 1728,
     * and -266 is 10 blocks short of its exclusive upper z edge at -256. inZone4, gebied and
     * stroming test the tile rectangle, not these values.
     */
    public static final int ZONE_MAX_X = 2540, ZONE_MAX_Z = -266;
    public static final int ZEE = 62;                                                      // zeeniveau

    // ---- Stroming: ellips over de zee, sterker naar de rand ----
    public static final int STROOM_X = 2150, STROOM_Z = -470;                              // midden van de ellips
    /**
     * The current ellipse shares its center with the catch-all z4_zee area but is smaller, 470 by
     * 255 against 510 by 315. So the ellipse term of stroming reaches 1 before the edge of that
     * area.
     */
    public static final int STROOM_RX = 470, STROOM_RZ = 255;                              // stralen van de ellips
    /**
     * Width of the edge ramp in stroming. The edge term falls linearly from 1 at the rectangle
     * edge to 0 at 26 blocks in, so a point 13 blocks from the nearest edge gets 0.5 from this
     * term.
     */
    public static final int STROOM_RAND = 26;                                              // breedte randstroming langs de zonegrens (blokken)
    /**
     * Normalized ellipse distance at which the ellipse term of stroming leaves zero. With the
     * radii above, it starts about 0.93*470 = 437 blocks from the center along x and 0.93*255 =
     * 237 along z. It then climbs to 1 over the last 7 percent of the radius.
     */
    public static final double STROOM_D = 0.93;                                            // relatieve afstand waar de stroming begint

    // ---- Mist ----
    public static final int MIST_X = 2490, MIST_Z = -320;
    /**
     * Outer mist ellipse: mist returns 0 on and beyond it. mist does not call inZone4, so only
     * this ellipse limits where the mist is non-zero.
     */
    public static final int MIST_RX = 120, MIST_RZ = 80;                                   // mistrand
    /**
     * Core ellipse, half the outer width along x and a little over half along z (42 of 80). Inside
     * it, mist returns full strength; between the core and the outer ellipse, mist blends down to
     * zero.
     */
    public static final int MIST_KERN_RX = 60, MIST_KERN_RZ = 42;                          // dichte kern

    /**
     * gebied returns the first entry whose ellipse holds the point, so list order settles
     * overlaps, and z4_zee must stay last to catch only what the islands miss. Even z4_zee does
     * not reach the rectangle corners. At (1728, -768), its normalized distance squared is 0.83^2
     * + 0.95^2 ≈ 1.58, so gebied returns null there. Only z4_lampionhaven has stad set. In every
     * row minLevel is at most maxLevel.
     */
    public static final List<Gebied4> GEBIEDEN = List.of(
        // id,                    cx,    cz,    rx, rz, minLevel, maxLevel, stad
        new Gebied4("z4_lampionhaven", 1846, -470, 78, 72, 50, 50, true),
        new Gebied4("z4_knuffeltij", 1935, -345, 88, 62, 50, 51, false),
        new Gebied4("z4_strandfeest", 1995, -605, 78, 62, 51, 52, false),
        new Gebied4("z4_bloemeneiland", 2085, -405, 74, 66, 51, 52, false),
        new Gebied4("z4_koraalbaai", 2185, -565, 88, 86, 53, 54, false),
        new Gebied4("z4_vliegereiland", 2300, -665, 70, 56, 52, 53, false),
        new Gebied4("z4_vuurtoreneiland", 2400, -500, 56, 52, 54, 55, false),
        new Gebied4("z4_pierkop", 2470, -565, 50, 46, 55, 56, false),
        new Gebied4("z4_mysterie", 2480, -330, 60, 54, 55, 56, false),
        new Gebied4("z4_wrak", 2165, -700, 30, 22, 54, 55, false),
        new Gebied4("z4_schildpad", 2290, -420, 92, 74, 52, 53, false),
        new Gebied4("z4_zee", 2150, -470, 510, 315, 50, 56, false));                   // vangnet: de hele zee

    /**
     * Mobzones: kleinere ellipsen binnen de gebieden.
     */
    public static final List<Gebied4> MOBZONES = List.of(
        new Gebied4("z4_bloemeneiland", 2085, -405, 42, 34, 51, 52, false),
        new Gebied4("z4_koraalbaai", 2185, -565, 56, 54, 53, 54, false),
        new Gebied4("z4_vliegereiland", 2300, -665, 38, 24, 52, 53, false),
        new Gebied4("z4_mysterie", 2480, -330, 28, 22, 55, 56, false),
        new Gebied4("z4_wrak", 2165, -700, 18, 8, 54, 55, false));

    // ---- Arena's ----
    /**
     * Arena: cilinder met straal r rond het midden, van y0 tot en met y1.
     */
    public record Arena(String id, BlockPos midden, int r, int y0, int y1) {
        /**
         * y counts from y0 inclusive up to y1 + 0.999, so the whole top block y1 is inside while
         * y1 + 1 is not. For arena_zeeslurf (y0 50, y1 82), y 82.5 is inside, while 83.0 and 49.9
         * are outside.
         */
        public boolean bevat(double x, double y, double z) {
            // Adding 0.5 moves the axis to the middle of the center block. For arena_zeeslurf the
            // axis runs at x 2185.5, z -565.5 rather than at the block corner.
            double dx = x - (midden.getX() + 0.5), dz = z - (midden.getZ() + 0.5);
            // The horizontal test compares squared distances, so no square root is needed. With r
            // 24, a point 24 blocks straight out along x gives 576 <= 576 and is inside; at 24.1
            // blocks it gives 580.81 and is outside.
            return y >= y0 && y <= y1 + 0.999 && dx * dx + dz * dz <= (double) r * r;
        }
    }

    /**
     * arena returns the first cylinder that holds the point, so list order settles overlaps. Both
     * centers also appear in ALLE under the same arena ids as separate literals, so moving an
     * arena means changing both places.
     */
    public static final List<Arena> ARENAS = List.of(
        new Arena("arena_zeeslurf", new BlockPos(2185, 64, -565), 24, 50, 82),
        new Arena("arena_vliegervanger", new BlockPos(2158, 67, -700), 9, 64, 81));

    // ---- Bootsteigers: plek op de steiger en aanlegplek in het water ----
    public record Dok(String id, BlockPos steiger, BlockPos water) {}

    /**
     * Each steiger and water position here equals the boot_dok_<id> and boot_dok_<id>_water
     * entries of ALLE. They are written out twice as literals, so a moved dock has to be edited in
     * both places. Every water spot sits at y 63, one above ZEE.
     */
    public static final List<Dok> DOKKEN = List.of(
        new Dok("bloemeneiland", new BlockPos(2028, 65, -405), new BlockPos(2026, 63, -403)),
        new Dok("knuffeltij", new BlockPos(2002, 65, -345), new BlockPos(2004, 63, -343)),
        new Dok("koraalbaai", new BlockPos(2114, 65, -565), new BlockPos(2112, 63, -563)),
        new Dok("lampionhaven", new BlockPos(1891, 65, -464), new BlockPos(1894, 63, -464)),
        new Dok("mysterie", new BlockPos(2441, 65, -330), new BlockPos(2439, 63, -328)),
        new Dok("pierkop", new BlockPos(2470, 65, -530), new BlockPos(2472, 63, -528)),
        new Dok("schildpad", new BlockPos(2258, 64, -431), new BlockPos(2260, 63, -429)),
        new Dok("strandfeest", new BlockPos(1995, 65, -558), new BlockPos(1997, 63, -556)),
        new Dok("vliegereiland", new BlockPos(2300, 65, -621), new BlockPos(2302, 63, -619)),
        new Dok("vuurtoreneiland", new BlockPos(2365, 65, -500), new BlockPos(2363, 63, -498)),
        new Dok("wrak", new BlockPos(2192, 64, -700), new BlockPos(2192, 63, -697)));

    // ---- Kampvuren ----
    public static final List<BlockPos> KAMPVUREN = List.of(
        new BlockPos(2089, 70, -401),   // bloemeneiland
        new BlockPos(1949, 67, -343),   // knuffeltij
        new BlockPos(2177, 71, -615),   // koraalbaai
        new BlockPos(1839, 67, -460),   // lampionhaven
        new BlockPos(2466, 77, -324),   // mysterie
        new BlockPos(2466, 71, -573),   // pierkop
        new BlockPos(1989, 68, -595),   // strandfeest
        new BlockPos(2278, 64, -641),   // vliegereiland
        new BlockPos(2404, 82, -486));  // vuurtoreneiland

    // ---- Uitkijken ----
    public static final List<WereldPlekken.Uitkijk> UITKIJKEN = List.of(
        new WereldPlekken.Uitkijk("lampionduin", new BlockPos(1860, 90, -517)),
        new WereldPlekken.Uitkijk("pierkop", new BlockPos(2509, 73, -559)),
        new WereldPlekken.Uitkijk("vliegerheuvel", new BlockPos(2301, 91, -663)),
        new WereldPlekken.Uitkijk("vuurtoren", new BlockPos(2400, 128, -495)));

    // ---- Schildpad ----
    /** Startpositie van de Schildpad. */
    public static final BlockPos SCHILDPAD = new BlockPos(2239, 72, -445);

    /** Route van de Schildpad als x/z-waypoints. */
    public static final int[][] SCHILDPAD_ROUTE = {
        {2239, -445}, {2250, -453}, {2263, -459}, {2279, -463}, {2295, -463}, {2311, -461},
        {2325, -456}, {2337, -448}, {2346, -438}, {2351, -427}, {2351, -416}, {2348, -404},
        {2340, -394}, {2329, -386}, {2316, -380}, {2300, -376}, {2284, -376}, {2268, -378},
        {2254, -383}, {2242, -391}, {2233, -401}, {2228, -412}, {2228, -423}, {2231, -435},
    };

    // ---- Schoorstenen ----
    public static final List<BlockPos> SCHOORSTENEN = List.of(
        new BlockPos(1807, 77, -487), new BlockPos(1811, 75, -439), new BlockPos(1813, 82, -499), new BlockPos(1813, 75, -455),
        new BlockPos(1817, 87, -515), new BlockPos(1821, 76, -419), new BlockPos(1823, 89, -501), new BlockPos(1823, 80, -483),
        new BlockPos(1823, 75, -469), new BlockPos(1825, 77, -435), new BlockPos(1827, 74, -451), new BlockPos(1831, 94, -519),
        new BlockPos(1833, 93, -504), new BlockPos(1837, 74, -429), new BlockPos(1837, 74, -415), new BlockPos(1841, 83, -487),
        new BlockPos(1841, 76, -443), new BlockPos(1850, 77, -443), new BlockPos(1851, 75, -431), new BlockPos(1853, 90, -496),
        new BlockPos(1853, 75, -417), new BlockPos(1858, 73, -445), new BlockPos(1863, 92, -499), new BlockPos(1865, 76, -431),
        new BlockPos(1869, 74, -496), new BlockPos(1873, 94, -507), new BlockPos(1875, 77, -496), new BlockPos(1875, 74, -440),
        new BlockPos(1877, 93, -519), new BlockPos(1882, 76, -496), new BlockPos(1882, 75, -440), new BlockPos(1888, 76, -440),
        new BlockPos(1890, 75, -496), new BlockPos(1895, 74, -440), new BlockPos(1896, 74, -496), new BlockPos(1901, 75, -440),
        new BlockPos(1903, 77, -496), new BlockPos(1905, 74, -499), new BlockPos(1926, 76, -364), new BlockPos(2080, 81, -416),
        new BlockPos(2232, 78, -446), new BlockPos(2283, 84, -652), new BlockPos(2409, 91, -497));

    // ---- Index ----
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
        Map.entry("arena_vliegervanger", new BlockPos(2158, 67, -700)),
        Map.entry("arena_vliegervanger_bord", new BlockPos(2178, 67, -697)),
        Map.entry("arena_vliegervanger_deur", new BlockPos(2165, 67, -700)),
        Map.entry("arena_zeeslurf", new BlockPos(2185, 64, -565)),
        Map.entry("arena_zeeslurf_bord", new BlockPos(2184, 65, -587)),
        Map.entry("arena_zeeslurf_deur", new BlockPos(2185, 65, -585)),
        Map.entry("bank_kluis", new BlockPos(1825, 72, -480)),
        Map.entry("bijenkorven", new BlockPos(2094, 71, -406)),
        Map.entry("boot_dok_bloemeneiland", new BlockPos(2028, 65, -405)),
        Map.entry("boot_dok_bloemeneiland_wal", new BlockPos(2038, 65, -405)),
        Map.entry("boot_dok_bloemeneiland_water", new BlockPos(2026, 63, -403)),
        Map.entry("boot_dok_knuffeltij", new BlockPos(2002, 65, -345)),
        Map.entry("boot_dok_knuffeltij_wal", new BlockPos(1992, 65, -345)),
        Map.entry("boot_dok_knuffeltij_water", new BlockPos(2004, 63, -343)),
        Map.entry("boot_dok_koraalbaai", new BlockPos(2114, 65, -565)),
        Map.entry("boot_dok_koraalbaai_wal", new BlockPos(2124, 64, -565)),
        Map.entry("boot_dok_koraalbaai_water", new BlockPos(2112, 63, -563)),
        Map.entry("boot_dok_lampionhaven", new BlockPos(1891, 65, -464)),
        Map.entry("boot_dok_lampionhaven_water", new BlockPos(1894, 63, -464)),
        Map.entry("boot_dok_mysterie", new BlockPos(2441, 65, -330)),
        Map.entry("boot_dok_mysterie_wal", new BlockPos(2451, 65, -330)),
        Map.entry("boot_dok_mysterie_water", new BlockPos(2439, 63, -328)),
        Map.entry("boot_dok_pierkop", new BlockPos(2470, 65, -530)),
        Map.entry("boot_dok_pierkop_wal", new BlockPos(2470, 64, -540)),
        Map.entry("boot_dok_pierkop_water", new BlockPos(2472, 63, -528)),
        Map.entry("boot_dok_schildpad", new BlockPos(2258, 64, -431)),
        Map.entry("boot_dok_schildpad_water", new BlockPos(2260, 63, -429)),
        Map.entry("boot_dok_strandfeest", new BlockPos(1995, 65, -558)),
        Map.entry("boot_dok_strandfeest_wal", new BlockPos(1995, 65, -568)),
        Map.entry("boot_dok_strandfeest_water", new BlockPos(1997, 63, -556)),
        Map.entry("boot_dok_vliegereiland", new BlockPos(2300, 65, -621)),
        Map.entry("boot_dok_vliegereiland_wal", new BlockPos(2300, 64, -631)),
        Map.entry("boot_dok_vliegereiland_water", new BlockPos(2302, 63, -619)),
        Map.entry("boot_dok_vuurtoreneiland", new BlockPos(2365, 65, -500)),
        Map.entry("boot_dok_vuurtoreneiland_wal", new BlockPos(2375, 65, -500)),
        Map.entry("boot_dok_vuurtoreneiland_water", new BlockPos(2363, 63, -498)),
        Map.entry("boot_dok_wrak", new BlockPos(2192, 64, -700)),
        Map.entry("boot_dok_wrak_water", new BlockPos(2192, 63, -697)),
        Map.entry("droogveld", new BlockPos(1933, 67, -346)),
        Map.entry("duiksteiger", new BlockPos(2185, 64, -605)),
        Map.entry("duiksteiger_eind", new BlockPos(2185, 65, -585)),
        Map.entry("eiland_bloemeneiland", new BlockPos(2085, 71, -405)),
        Map.entry("eiland_knuffeltij", new BlockPos(1935, 67, -345)),
        Map.entry("eiland_koraalbaai", new BlockPos(2185, 64, -565)),
        Map.entry("eiland_mysterie", new BlockPos(2480, 79, -330)),
        Map.entry("eiland_pierkop", new BlockPos(2470, 73, -565)),
        Map.entry("eiland_strandfeest", new BlockPos(1995, 68, -605)),
        Map.entry("eiland_vliegereiland", new BlockPos(2299, 89, -665)),
        Map.entry("eiland_vuurtoreneiland", new BlockPos(2404, 83, -490)),
        Map.entry("gebouw.bank.binnen", new BlockPos(1825, 72, -480)),
        Map.entry("gebouw.bank.deur", new BlockPos(1829, 72, -480)),
        Map.entry("gebouw.bank.doos_max", new BlockPos(1828, 82, -476)),
        Map.entry("gebouw.bank.doos_min", new BlockPos(1822, 71, -484)),
        Map.entry("gebouw.bank.npc", new BlockPos(1824, 73, -480)),
        Map.entry("gebouw.bijenboerderij.binnen", new BlockPos(2083, 74, -414)),
        Map.entry("gebouw.bijenboerderij.deur", new BlockPos(2083, 74, -411)),
        Map.entry("gebouw.bijenboerderij.doos_max", new BlockPos(2087, 83, -412)),
        Map.entry("gebouw.bijenboerderij.doos_min", new BlockPos(2079, 73, -417)),
        Map.entry("gebouw.bijenboerderij.npc", new BlockPos(2083, 74, -415)),
        Map.entry("gebouw.botenverhuur.binnen", new BlockPos(1870, 66, -494)),
        Map.entry("gebouw.botenverhuur.deur", new BlockPos(1870, 66, -490)),
        Map.entry("gebouw.botenverhuur.doos_max", new BlockPos(1872, 76, -491)),
        Map.entry("gebouw.botenverhuur.doos_min", new BlockPos(1868, 65, -497)),
        Map.entry("gebouw.botenverhuur.npc", new BlockPos(1870, 67, -495)),
        Map.entry("gebouw.havenmeester.binnen", new BlockPos(1860, 66, -443)),
        Map.entry("gebouw.havenmeester.deur", new BlockPos(1860, 66, -447)),
        Map.entry("gebouw.havenmeester.doos_max", new BlockPos(1862, 75, -440)),
        Map.entry("gebouw.havenmeester.doos_min", new BlockPos(1857, 65, -446)),
        Map.entry("gebouw.havenmeester.npc", new BlockPos(1860, 67, -442)),
        Map.entry("gebouw.herberg.binnen", new BlockPos(1825, 68, -466)),
        Map.entry("gebouw.herberg.deur", new BlockPos(1829, 68, -466)),
        Map.entry("gebouw.herberg.doos_max", new BlockPos(1828, 77, -463)),
        Map.entry("gebouw.herberg.doos_min", new BlockPos(1822, 67, -470)),
        Map.entry("gebouw.herberg.npc", new BlockPos(1824, 68, -466)),
        Map.entry("gebouw.kookhuis.binnen", new BlockPos(1852, 67, -441)),
        Map.entry("gebouw.kookhuis.deur", new BlockPos(1852, 67, -445)),
        Map.entry("gebouw.kookhuis.doos_max", new BlockPos(1854, 79, -438)),
        Map.entry("gebouw.kookhuis.doos_min", new BlockPos(1849, 66, -444)),
        Map.entry("gebouw.kookhuis.npc", new BlockPos(1852, 67, -440)),
        Map.entry("gebouw.lampionwerkplaats.binnen", new BlockPos(1830, 67, -448)),
        Map.entry("gebouw.lampionwerkplaats.deur", new BlockPos(1835, 67, -448)),
        Map.entry("gebouw.lampionwerkplaats.doos_max", new BlockPos(1834, 76, -445)),
        Map.entry("gebouw.lampionwerkplaats.doos_min", new BlockPos(1826, 66, -452)),
        Map.entry("gebouw.lampionwerkplaats.npc", new BlockPos(1828, 67, -448)),
        Map.entry("gebouw.opvangcentrum.binnen", new BlockPos(1933, 67, -361)),
        Map.entry("gebouw.opvangcentrum.deur", new BlockPos(1933, 67, -356)),
        Map.entry("gebouw.opvangcentrum.doos_max", new BlockPos(1940, 78, -357)),
        Map.entry("gebouw.opvangcentrum.doos_min", new BlockPos(1925, 66, -365)),
        Map.entry("gebouw.opvangcentrum.npc", new BlockPos(1933, 68, -363)),
        Map.entry("gebouw.schildpadhutje.binnen", new BlockPos(2234, 72, -444)),
        Map.entry("gebouw.schildpadhutje.deur", new BlockPos(2234, 72, -441)),
        Map.entry("gebouw.schildpadhutje.doos_max", new BlockPos(2236, 80, -442)),
        Map.entry("gebouw.schildpadhutje.doos_min", new BlockPos(2231, 71, -447)),
        Map.entry("gebouw.schildpadhutje.npc", new BlockPos(2234, 72, -445)),
        Map.entry("gebouw.stal.binnen", new BlockPos(1815, 67, -452)),
        Map.entry("gebouw.stal.deur", new BlockPos(1818, 67, -452)),
        Map.entry("gebouw.stal.doos_max", new BlockPos(1817, 77, -449)),
        Map.entry("gebouw.stal.doos_min", new BlockPos(1812, 66, -456)),
        Map.entry("gebouw.stal.npc", new BlockPos(1814, 67, -452)),
        Map.entry("gebouw.visrestaurant.binnen", new BlockPos(1909, 66, -496)),
        Map.entry("gebouw.visrestaurant.deur", new BlockPos(1909, 66, -492)),
        Map.entry("gebouw.visrestaurant.doos_max", new BlockPos(1914, 76, -493)),
        Map.entry("gebouw.visrestaurant.doos_min", new BlockPos(1904, 65, -500)),
        Map.entry("gebouw.visrestaurant.npc", new BlockPos(1909, 67, -498)),
        Map.entry("gebouw.vliegerwerkplaats.binnen", new BlockPos(2287, 77, -650)),
        Map.entry("gebouw.vliegerwerkplaats.deur", new BlockPos(2287, 77, -646)),
        Map.entry("gebouw.vliegerwerkplaats.doos_max", new BlockPos(2291, 86, -647)),
        Map.entry("gebouw.vliegerwerkplaats.doos_min", new BlockPos(2282, 76, -653)),
        Map.entry("gebouw.vliegerwerkplaats.npc", new BlockPos(2287, 77, -651)),
        Map.entry("gebouw.vliegerwinkel.binnen", new BlockPos(1844, 75, -485)),
        Map.entry("gebouw.vliegerwinkel.deur", new BlockPos(1844, 75, -481)),
        Map.entry("gebouw.vliegerwinkel.doos_max", new BlockPos(1848, 85, -482)),
        Map.entry("gebouw.vliegerwinkel.doos_min", new BlockPos(1840, 74, -488)),
        Map.entry("gebouw.vliegerwinkel.npc", new BlockPos(1844, 76, -486)),
        Map.entry("gebouw.vuurtorenwachter.binnen", new BlockPos(2411, 85, -495)),
        Map.entry("gebouw.vuurtorenwachter.deur", new BlockPos(2411, 85, -492)),
        Map.entry("gebouw.vuurtorenwachter.doos_max", new BlockPos(2414, 93, -493)),
        Map.entry("gebouw.vuurtorenwachter.doos_min", new BlockPos(2408, 84, -498)),
        Map.entry("gebouw.vuurtorenwachter.npc", new BlockPos(2411, 85, -496)),
        Map.entry("gebouw.winkel.binnen", new BlockPos(1843, 67, -441)),
        Map.entry("gebouw.winkel.deur", new BlockPos(1843, 67, -445)),
        Map.entry("gebouw.winkel.doos_max", new BlockPos(1846, 78, -438)),
        Map.entry("gebouw.winkel.doos_min", new BlockPos(1840, 66, -444)),
        Map.entry("gebouw.winkel.npc", new BlockPos(1843, 68, -440)),
        Map.entry("gebouw.woning_1.binnen", new BlockPos(1809, 70, -485)),
        Map.entry("gebouw.woning_1.deur", new BlockPos(1809, 70, -482)),
        Map.entry("gebouw.woning_1.doos_max", new BlockPos(1812, 79, -483)),
        Map.entry("gebouw.woning_1.doos_min", new BlockPos(1806, 69, -488)),
        Map.entry("gebouw.woning_1.npc", new BlockPos(1809, 70, -486)),
        Map.entry("gebouw.woning_10.binnen", new BlockPos(1840, 67, -427)),
        Map.entry("gebouw.woning_10.deur", new BlockPos(1840, 67, -431)),
        Map.entry("gebouw.woning_10.doos_max", new BlockPos(1843, 76, -424)),
        Map.entry("gebouw.woning_10.doos_min", new BlockPos(1836, 66, -430)),
        Map.entry("gebouw.woning_10.npc", new BlockPos(1840, 67, -426)),
        Map.entry("gebouw.woning_11.binnen", new BlockPos(1839, 67, -413)),
        Map.entry("gebouw.woning_11.deur", new BlockPos(1839, 67, -417)),
        Map.entry("gebouw.woning_11.doos_max", new BlockPos(1842, 76, -410)),
        Map.entry("gebouw.woning_11.doos_min", new BlockPos(1836, 66, -416)),
        Map.entry("gebouw.woning_11.npc", new BlockPos(1839, 67, -412)),
        Map.entry("gebouw.woning_12.binnen", new BlockPos(1853, 67, -429)),
        Map.entry("gebouw.woning_12.deur", new BlockPos(1853, 67, -433)),
        Map.entry("gebouw.woning_12.doos_max", new BlockPos(1856, 77, -426)),
        Map.entry("gebouw.woning_12.doos_min", new BlockPos(1850, 66, -432)),
        Map.entry("gebouw.woning_12.npc", new BlockPos(1853, 67, -428)),
        Map.entry("gebouw.woning_13.binnen", new BlockPos(1855, 83, -494)),
        Map.entry("gebouw.woning_13.deur", new BlockPos(1855, 83, -491)),
        Map.entry("gebouw.woning_13.doos_max", new BlockPos(1858, 92, -492)),
        Map.entry("gebouw.woning_13.doos_min", new BlockPos(1852, 82, -497)),
        Map.entry("gebouw.woning_13.npc", new BlockPos(1855, 83, -495)),
        Map.entry("gebouw.woning_14.binnen", new BlockPos(1855, 67, -415)),
        Map.entry("gebouw.woning_14.deur", new BlockPos(1855, 67, -419)),
        Map.entry("gebouw.woning_14.doos_max", new BlockPos(1857, 77, -413)),
        Map.entry("gebouw.woning_14.doos_min", new BlockPos(1852, 66, -418)),
        Map.entry("gebouw.woning_14.npc", new BlockPos(1855, 67, -414)),
        Map.entry("gebouw.woning_15.binnen", new BlockPos(1865, 85, -497)),
        Map.entry("gebouw.woning_15.deur", new BlockPos(1865, 85, -494)),
        Map.entry("gebouw.woning_15.doos_max", new BlockPos(1867, 94, -495)),
        Map.entry("gebouw.woning_15.doos_min", new BlockPos(1862, 84, -500)),
        Map.entry("gebouw.woning_15.npc", new BlockPos(1865, 85, -498)),
        Map.entry("gebouw.woning_16.binnen", new BlockPos(1867, 67, -429)),
        Map.entry("gebouw.woning_16.deur", new BlockPos(1867, 67, -433)),
        Map.entry("gebouw.woning_16.doos_max", new BlockPos(1869, 78, -427)),
        Map.entry("gebouw.woning_16.doos_min", new BlockPos(1864, 66, -432)),
        Map.entry("gebouw.woning_16.npc", new BlockPos(1867, 67, -428)),
        Map.entry("gebouw.woning_17.binnen", new BlockPos(1875, 87, -505)),
        Map.entry("gebouw.woning_17.deur", new BlockPos(1875, 87, -502)),
        Map.entry("gebouw.woning_17.doos_max", new BlockPos(1878, 96, -503)),
        Map.entry("gebouw.woning_17.doos_min", new BlockPos(1872, 86, -508)),
        Map.entry("gebouw.woning_17.npc", new BlockPos(1875, 87, -506)),
        Map.entry("gebouw.woning_18.binnen", new BlockPos(1877, 66, -494)),
        Map.entry("gebouw.woning_18.deur", new BlockPos(1877, 66, -490)),
        Map.entry("gebouw.woning_18.doos_max", new BlockPos(1879, 79, -491)),
        Map.entry("gebouw.woning_18.doos_min", new BlockPos(1874, 65, -497)),
        Map.entry("gebouw.woning_18.npc", new BlockPos(1877, 66, -495)),
        Map.entry("gebouw.woning_19.binnen", new BlockPos(1877, 66, -438)),
        Map.entry("gebouw.woning_19.deur", new BlockPos(1877, 66, -442)),
        Map.entry("gebouw.woning_19.doos_max", new BlockPos(1879, 76, -435)),
        Map.entry("gebouw.woning_19.doos_min", new BlockPos(1874, 65, -441)),
        Map.entry("gebouw.woning_19.npc", new BlockPos(1877, 66, -437)),
        Map.entry("gebouw.woning_2.binnen", new BlockPos(1814, 66, -437)),
        Map.entry("gebouw.woning_2.deur", new BlockPos(1814, 66, -441)),
        Map.entry("gebouw.woning_2.doos_max", new BlockPos(1817, 77, -434)),
        Map.entry("gebouw.woning_2.doos_min", new BlockPos(1810, 65, -440)),
        Map.entry("gebouw.woning_2.npc", new BlockPos(1814, 66, -436)),
        Map.entry("gebouw.woning_20.binnen", new BlockPos(1879, 86, -517)),
        Map.entry("gebouw.woning_20.deur", new BlockPos(1879, 86, -514)),
        Map.entry("gebouw.woning_20.doos_max", new BlockPos(1881, 95, -515)),
        Map.entry("gebouw.woning_20.doos_min", new BlockPos(1876, 85, -520)),
        Map.entry("gebouw.woning_20.npc", new BlockPos(1879, 86, -518)),
        Map.entry("gebouw.woning_21.binnen", new BlockPos(1884, 66, -494)),
        Map.entry("gebouw.woning_21.deur", new BlockPos(1884, 66, -490)),
        Map.entry("gebouw.woning_21.doos_max", new BlockPos(1887, 78, -491)),
        Map.entry("gebouw.woning_21.doos_min", new BlockPos(1881, 65, -497)),
        Map.entry("gebouw.woning_21.npc", new BlockPos(1884, 66, -495)),
        Map.entry("gebouw.woning_22.binnen", new BlockPos(1883, 66, -438)),
        Map.entry("gebouw.woning_22.deur", new BlockPos(1883, 66, -442)),
        Map.entry("gebouw.woning_22.doos_max", new BlockPos(1885, 77, -435)),
        Map.entry("gebouw.woning_22.doos_min", new BlockPos(1881, 65, -441)),
        Map.entry("gebouw.woning_22.npc", new BlockPos(1883, 66, -437)),
        Map.entry("gebouw.woning_23.binnen", new BlockPos(1890, 66, -438)),
        Map.entry("gebouw.woning_23.deur", new BlockPos(1890, 66, -442)),
        Map.entry("gebouw.woning_23.doos_max", new BlockPos(1892, 78, -435)),
        Map.entry("gebouw.woning_23.doos_min", new BlockPos(1887, 65, -441)),
        Map.entry("gebouw.woning_23.npc", new BlockPos(1890, 66, -437)),
        Map.entry("gebouw.woning_24.binnen", new BlockPos(1891, 66, -494)),
        Map.entry("gebouw.woning_24.deur", new BlockPos(1891, 66, -490)),
        Map.entry("gebouw.woning_24.doos_max", new BlockPos(1893, 77, -491)),
        Map.entry("gebouw.woning_24.doos_min", new BlockPos(1889, 65, -497)),
        Map.entry("gebouw.woning_24.npc", new BlockPos(1891, 66, -495)),
        Map.entry("gebouw.woning_25.binnen", new BlockPos(1896, 66, -438)),
        Map.entry("gebouw.woning_25.deur", new BlockPos(1896, 66, -442)),
        Map.entry("gebouw.woning_25.doos_max", new BlockPos(1898, 76, -435)),
        Map.entry("gebouw.woning_25.doos_min", new BlockPos(1894, 65, -441)),
        Map.entry("gebouw.woning_25.npc", new BlockPos(1896, 66, -437)),
        Map.entry("gebouw.woning_26.binnen", new BlockPos(1898, 66, -494)),
        Map.entry("gebouw.woning_26.deur", new BlockPos(1898, 66, -490)),
        Map.entry("gebouw.woning_26.doos_max", new BlockPos(1900, 76, -491)),
        Map.entry("gebouw.woning_26.doos_min", new BlockPos(1895, 65, -497)),
        Map.entry("gebouw.woning_26.npc", new BlockPos(1898, 66, -495)),
        Map.entry("gebouw.woning_27.binnen", new BlockPos(1903, 66, -438)),
        Map.entry("gebouw.woning_27.deur", new BlockPos(1903, 66, -442)),
        Map.entry("gebouw.woning_27.doos_max", new BlockPos(1905, 77, -435)),
        Map.entry("gebouw.woning_27.doos_min", new BlockPos(1900, 65, -441)),
        Map.entry("gebouw.woning_27.npc", new BlockPos(1903, 66, -437)),
        Map.entry("gebouw.woning_28.binnen", new BlockPos(1905, 66, -494)),
        Map.entry("gebouw.woning_28.deur", new BlockPos(1905, 66, -490)),
        Map.entry("gebouw.woning_28.doos_max", new BlockPos(1908, 79, -491)),
        Map.entry("gebouw.woning_28.doos_min", new BlockPos(1902, 65, -497)),
        Map.entry("gebouw.woning_28.npc", new BlockPos(1905, 66, -495)),
        Map.entry("gebouw.woning_3.binnen", new BlockPos(1815, 75, -497)),
        Map.entry("gebouw.woning_3.deur", new BlockPos(1815, 75, -494)),
        Map.entry("gebouw.woning_3.doos_max", new BlockPos(1817, 84, -495)),
        Map.entry("gebouw.woning_3.doos_min", new BlockPos(1812, 74, -500)),
        Map.entry("gebouw.woning_3.npc", new BlockPos(1815, 75, -498)),
        Map.entry("gebouw.woning_4.binnen", new BlockPos(1819, 80, -513)),
        Map.entry("gebouw.woning_4.deur", new BlockPos(1819, 80, -510)),
        Map.entry("gebouw.woning_4.doos_max", new BlockPos(1821, 89, -511)),
        Map.entry("gebouw.woning_4.doos_min", new BlockPos(1816, 79, -516)),
        Map.entry("gebouw.woning_4.npc", new BlockPos(1819, 80, -514)),
        Map.entry("gebouw.woning_5.binnen", new BlockPos(1823, 66, -417)),
        Map.entry("gebouw.woning_5.deur", new BlockPos(1823, 66, -421)),
        Map.entry("gebouw.woning_5.doos_max", new BlockPos(1826, 78, -414)),
        Map.entry("gebouw.woning_5.doos_min", new BlockPos(1820, 65, -420)),
        Map.entry("gebouw.woning_5.npc", new BlockPos(1823, 66, -416)),
        Map.entry("gebouw.woning_6.binnen", new BlockPos(1825, 82, -499)),
        Map.entry("gebouw.woning_6.deur", new BlockPos(1825, 82, -496)),
        Map.entry("gebouw.woning_6.doos_max", new BlockPos(1828, 91, -497)),
        Map.entry("gebouw.woning_6.doos_min", new BlockPos(1822, 81, -502)),
        Map.entry("gebouw.woning_6.npc", new BlockPos(1825, 82, -500)),
        Map.entry("gebouw.woning_7.binnen", new BlockPos(1827, 67, -433)),
        Map.entry("gebouw.woning_7.deur", new BlockPos(1827, 67, -437)),
        Map.entry("gebouw.woning_7.doos_max", new BlockPos(1830, 79, -430)),
        Map.entry("gebouw.woning_7.doos_min", new BlockPos(1824, 66, -436)),
        Map.entry("gebouw.woning_7.npc", new BlockPos(1827, 67, -432)),
        Map.entry("gebouw.woning_8.binnen", new BlockPos(1833, 87, -517)),
        Map.entry("gebouw.woning_8.deur", new BlockPos(1833, 87, -514)),
        Map.entry("gebouw.woning_8.doos_max", new BlockPos(1836, 96, -515)),
        Map.entry("gebouw.woning_8.doos_min", new BlockPos(1830, 86, -520)),
        Map.entry("gebouw.woning_8.npc", new BlockPos(1833, 87, -518)),
        Map.entry("gebouw.woning_9.binnen", new BlockPos(1835, 86, -502)),
        Map.entry("gebouw.woning_9.deur", new BlockPos(1835, 86, -499)),
        Map.entry("gebouw.woning_9.doos_max", new BlockPos(1837, 95, -500)),
        Map.entry("gebouw.woning_9.doos_min", new BlockPos(1832, 85, -505)),
        Map.entry("gebouw.woning_9.npc", new BlockPos(1835, 86, -503)),
        Map.entry("geheim_knuffel_1", new BlockPos(1916, 63, -426)),
        Map.entry("geheim_knuffel_2", new BlockPos(2201, 48, -563)),
        Map.entry("geheim_knuffel_3", new BlockPos(2350, 70, -585)),
        Map.entry("geheim_knuffel_4", new BlockPos(2488, 81, -326)),
        Map.entry("geheim_knuffel_5", new BlockPos(1790, 69, -610)),
        Map.entry("geheim_knuffel_6", new BlockPos(2241, 69, -457)),
        Map.entry("geheim_schat_1", new BlockPos(2519, 64, -564)),
        Map.entry("geheim_schat_2", new BlockPos(2240, 64, -640)),
        Map.entry("geheim_schat_3", new BlockPos(2183, 46, -579)),
        Map.entry("geheim_schat_4", new BlockPos(2425, 63, -400)),
        Map.entry("grotje_1", new BlockPos(2171, 43, -565)),
        Map.entry("grotje_1_uitgang", new BlockPos(2171, 63, -565)),
        Map.entry("grotje_2", new BlockPos(2201, 48, -563)),
        Map.entry("grotje_2_uitgang", new BlockPos(2201, 63, -563)),
        Map.entry("grotje_3", new BlockPos(2183, 46, -579)),
        Map.entry("grotje_3_uitgang", new BlockPos(2183, 63, -579)),
        Map.entry("haven_3_4_bel", new BlockPos(1799, 71, -472)),
        Map.entry("haven_3_4_kapitein", new BlockPos(1798, 71, -467)),
        Map.entry("haven_3_4_landing", new BlockPos(1796, 71, -468)),
        Map.entry("haven_3_4_luchtschip", new BlockPos(1781, 70, -470)),
        Map.entry("haven_3_4_trap_onder", new BlockPos(1802, 67, -477)),
        Map.entry("haven_3_4_vertrekbord", new BlockPos(1799, 71, -469)),
        Map.entry("haven_4_5_bel", new BlockPos(2510, 73, -570)),
        Map.entry("haven_4_5_kapitein", new BlockPos(2512, 73, -564)),
        Map.entry("haven_4_5_landing", new BlockPos(2517, 73, -562)),
        Map.entry("haven_4_5_luchtschip", new BlockPos(2534, 72, -565)),
        Map.entry("haven_4_5_mast", new BlockPos(2515, 103, -565)),
        Map.entry("haven_4_5_vertrekbord", new BlockPos(2510, 73, -570)),
        Map.entry("haven_z4_z3_vertrek", new BlockPos(1791, 71, -470)),
        Map.entry("haven_z4_z5_vertrek", new BlockPos(2524, 73, -565)),
        Map.entry("kade", new BlockPos(1866, 66, -470)),
        Map.entry("kampvuur_bloemeneiland", new BlockPos(2089, 70, -401)),
        Map.entry("kampvuur_knuffeltij", new BlockPos(1949, 67, -343)),
        Map.entry("kampvuur_koraalbaai", new BlockPos(2177, 71, -615)),
        Map.entry("kampvuur_lampionhaven", new BlockPos(1839, 67, -460)),
        Map.entry("kampvuur_mysterie", new BlockPos(2466, 77, -324)),
        Map.entry("kampvuur_pierkop", new BlockPos(2466, 71, -573)),
        Map.entry("kampvuur_strandfeest", new BlockPos(1989, 68, -595)),
        Map.entry("kampvuur_vliegereiland", new BlockPos(2278, 64, -641)),
        Map.entry("kampvuur_vuurtoreneiland", new BlockPos(2404, 82, -486)),
        Map.entry("knuffeltij_feest", new BlockPos(1937, 67, -339)),
        Map.entry("knuffeltij_knuffel_1", new BlockPos(1895, 60, -323)),
        Map.entry("knuffeltij_knuffel_2", new BlockPos(1905, 60, -319)),
        Map.entry("knuffeltij_knuffel_3", new BlockPos(1917, 58, -315)),
        Map.entry("knuffeltij_knuffel_4", new BlockPos(1931, 57, -313)),
        Map.entry("knuffeltij_knuffel_5", new BlockPos(1943, 57, -312)),
        Map.entry("knuffeltij_knuffel_6", new BlockPos(1955, 62, -315)),
        Map.entry("knuffeltij_knuffel_7", new BlockPos(1967, 66, -321)),
        Map.entry("knuffeltij_knuffel_8", new BlockPos(1979, 64, -331)),
        Map.entry("knuffelwas", new BlockPos(1931, 67, -352)),
        Map.entry("kransenbank", new BlockPos(2087, 72, -403)),
        Map.entry("lampionduin_top", new BlockPos(1860, 90, -516)),
        Map.entry("lampionmast", new BlockPos(1849, 67, -457)),
        Map.entry("mysterie_flash", new BlockPos(2480, 79, -332)),
        Map.entry("mysterie_poort", new BlockPos(2480, 80, -327)),
        Map.entry("mysterie_strand", new BlockPos(2454, 66, -326)),
        Map.entry("npc_duikmeester", new BlockPos(2186, 65, -603)),
        Map.entry("npc_imker", new BlockPos(2083, 74, -415)),
        Map.entry("npc_limonadeguh", new BlockPos(2003, 68, -611)),
        Map.entry("npc_opvangleider", new BlockPos(1933, 67, -361)),
        Map.entry("opstijgpier", new BlockPos(2511, 73, -565)),
        Map.entry("opstijgpier_begin", new BlockPos(2472, 71, -565)),
        Map.entry("opstijgpier_cliffhanger", new BlockPos(2521, 73, -565)),
        Map.entry("picknick_1", new BlockPos(2096, 70, -392)),
        Map.entry("picknick_2", new BlockPos(2072, 71, -394)),
        Map.entry("picknick_3", new BlockPos(2104, 72, -406)),
        Map.entry("plein", new BlockPos(1848, 67, -467)),
        Map.entry("plein_fontein", new BlockPos(1848, 67, -466)),
        Map.entry("questbord", new BlockPos(1842, 67, -466)),
        Map.entry("respawn", new BlockPos(1848, 67, -467)),
        Map.entry("schildpad", new BlockPos(2239, 72, -445)),
        Map.entry("schildpad_lus_midden", new BlockPos(2290, 63, -420)),
        Map.entry("schildpad_rug", new BlockPos(2243, 71, -449)),
        Map.entry("soepkraam", new BlockPos(1944, 66, -359)),
        Map.entry("stal_wei", new BlockPos(1807, 66, -452)),
        Map.entry("steiger_1", new BlockPos(1880, 65, -478)),
        Map.entry("steiger_1_eind", new BlockPos(1891, 65, -478)),
        Map.entry("steiger_2", new BlockPos(1880, 65, -464)),
        Map.entry("steiger_2_eind", new BlockPos(1891, 65, -464)),
        Map.entry("steiger_3", new BlockPos(1880, 65, -451)),
        Map.entry("steiger_3_eind", new BlockPos(1891, 65, -451)),
        Map.entry("strandfeest_bar", new BlockPos(2003, 68, -606)),
        Map.entry("strandfeest_dansvloer", new BlockPos(1989, 68, -600)),
        Map.entry("strandfeest_volleybal", new BlockPos(2021, 67, -603)),
        Map.entry("uitkijk_lampionduin", new BlockPos(1860, 90, -517)),
        Map.entry("uitkijk_pierkop", new BlockPos(2509, 73, -559)),
        Map.entry("uitkijk_vliegerheuvel", new BlockPos(2301, 91, -663)),
        Map.entry("uitkijk_vuurtoren", new BlockPos(2400, 128, -495)),
        Map.entry("visrestaurant_terras", new BlockPos(1909, 66, -489)),
        Map.entry("vliegerwedstrijd_finish", new BlockPos(2335, 75, -660)),
        Map.entry("vliegerwedstrijd_start", new BlockPos(2294, 85, -659)),
        Map.entry("vuurtoren_binnen", new BlockPos(2398, 89, -500)),
        Map.entry("vuurtoren_deur", new BlockPos(2400, 89, -492)),
        Map.entry("vuurtoren_lamp", new BlockPos(2400, 128, -500)),
        Map.entry("vuurtorentje", new BlockPos(1912, 64, -436)),
        Map.entry("wedstrijdpaal", new BlockPos(2302, 91, -665)),
        Map.entry("werkplaats_kookvuur", new BlockPos(1853, 68, -440)),
        Map.entry("werkplaats_koraalbank", new BlockPos(2186, 65, -595)),
        Map.entry("werkplaats_lampion", new BlockPos(1837, 67, -447)),
        Map.entry("werkplaats_visplek", new BlockPos(1880, 65, -451)),
        Map.entry("werkplaats_vlieger", new BlockPos(2287, 68, -644)),
        Map.entry("wrak_aanleg", new BlockPos(2192, 64, -700)),
        Map.entry("wrak_ingang", new BlockPos(2178, 67, -700)),
        Map.entry("wrak_knuffelkooi", new BlockPos(2155, 57, -700)),
        Map.entry("wrak_kombuis", new BlockPos(2165, 57, -700)),
        Map.entry("wrak_luik", new BlockPos(2176, 67, -705)),
        Map.entry("wrak_oorlogsvlieger", new BlockPos(2154, 78, -700)),
        Map.entry("wrak_ruim", new BlockPos(2175, 57, -700)),
        Map.entry("wrak_schat", new BlockPos(2153, 58, -697)),
        Map.entry("zeeslurf_grotje", new BlockPos(2171, 47, -565)));

    /**
     * Axis-aligned ellipse centered at (cx, cz), with half-axes rx along x and rz along z. It
     * carries a level range and the stad flag, and serves both GEBIEDEN and MOBZONES.
     */
    public record Gebied4(String id, int cx, int cz, int rx, int rz,
                          int minLevel, int maxLevel, boolean stad) {
        public boolean bevat(double x, double z) {
            // Scaling each offset by its radius turns the ellipse into a unit circle, and the
            // boundary counts as inside. For z4_koraalbaai (2185, -565, 88, 86), the point (2229,
            // -522) gives 0.5 and 0.5, sum of squares 0.5, so it is inside. A zero radius makes
            // every test fail, because the division yields infinity or NaN and neither compares as
            // <= 1.
            double dx = (x - cx) / rx, dz = (z - cz) / rz;
            return dx * dx + dz * dz <= 1.0;
        }
        /**
         * Builds the key by prefixing the id, so z4_wrak gives vadsrijk.kern.gebied.z4_wrak. A mob
         * zone and its area share an id, and therefore the same key.
         */
        public String naamKey() { return "vadsrijk.kern.gebied." + id; }
    }

    public static boolean inZone4(double x, double z) {
        // Half-open on both axes, so each coordinate on a shared tile edge counts for one side
        // only. x 2559.9 is inside and x 2560.0 is not. z -768.0 is inside and -256.0 is not.
        // Doubles are used, so fractional entity positions compare exactly against the block
        // edges.
        return x >= TEGEL_X0 * 64.0 && x < (TEGEL_X1 + 1) * 64.0
            && z >= TEGEL_Z0 * 64.0 && z < (TEGEL_Z1 + 1) * 64.0;
    }

    /**
     * Returns null when the point lies outside the tile rectangle, or when no area ellipse
     * contains it.
     */
    @Nullable
    public static Gebied4 gebied(double x, double z) {
        // The rectangle check comes first because the z4_zee ellipse reaches past the rectangle,
        // to x 2660 and z -785. Without the check, that ellipse would claim points outside zone 4.
        if (!inZone4(x, z)) return null;
        // The first match wins, in GEBIEDEN order, so an island listed earlier takes priority over
        // any later ellipse that also contains the point.
        for (Gebied4 g : GEBIEDEN) if (g.bevat(x, z)) return g;
        return null;
    }

    /**
     * Unlike gebied, this does not call inZone4 and tests the MOBZONES ellipses directly. It
     * returns null when none of them contains the point.
     */
    @Nullable
    public static Gebied4 mobzone(double x, double z) {
        // Each MOBZONES row has the same center, id and level range as a GEBIEDEN row, with both
        // radii smaller. A hit here therefore always lies inside that island's area ellipse too,
        // though gebied may still return an earlier overlapping area.
        for (Gebied4 g : MOBZONES) if (g.bevat(x, z)) return g;
        return null;
    }

    /**
     * Uses the full 3D position and does no zone check first. It returns the first arena whose
     * cylinder holds the point, or null.
     */
    @Nullable
    public static Arena arena(double x, double y, double z) {
        for (Arena a : ARENAS) if (a.bevat(x, y, z)) return a;
        return null;
    }

    /** Stroomsterkte 0..1: oplopend naar de rand van de stroomellips en langs de zonegrens. */
    public static double stroming(double x, double z) {
        // Outside the rectangle the edge distance below would turn negative and push the edge term
        // above 1. Without this early return, every point outside zone 4 would get full current.
        if (!inZone4(x, z)) return 0.0;
        double dx = (x - STROOM_X) / (double) STROOM_RX;
        double dz = (z - STROOM_Z) / (double) STROOM_RZ;
        // Offsets are scaled by the ellipse radii, so d is exactly 1 on the current ellipse, below
        // 1 inside it and above 1 outside.
        double d = Math.sqrt(dx * dx + dz * dz);
        // Linear ramp from 0 at d = STROOM_D to 1 at d = 1. Below 0.93 it is negative, and beyond
        // the ellipse it exceeds 1; both are left for the clamp. At (2150, -716.075), d is 0.965,
        // giving 0.035 / 0.07 = 0.5.
        double kern = (d - STROOM_D) / (1.0 - STROOM_D);
        // Distance in blocks from the point to the nearest edge of the tile rectangle. It is never
        // negative here because of the early return. For (2150, -716.075), the nearest edge is z
        // -768, 51.9 blocks away.
        double rand = Math.min(Math.min(x - TEGEL_X0 * 64.0, (TEGEL_X1 + 1) * 64.0 - x),
                               Math.min(z - TEGEL_Z0 * 64.0, (TEGEL_Z1 + 1) * 64.0 - z));
        // 1 at the rectangle edge, 0 at STROOM_RAND blocks in, and negative further in. For the
        // 51.9-block example it is about 1 - 51.9/26 ≈ -1.0.
        double wand = 1.0 - rand / STROOM_RAND;
        // The stronger of the two terms wins, and the result is then clamped to 0..1. The example
        // gives max(0.5, -1.0) = 0.5. At the ellipse center (2150, -470) both terms are negative,
        // so the result is 0.
        return Math.max(0.0, Math.min(1.0, Math.max(kern, wand)));
    }

    /** Miststerkte 0..1: vol in de kern, aflopend naar de mistrand. */
    public static double mist(double x, double z) {
        double dx = (x - MIST_X) / (double) MIST_RX, dz = (z - MIST_Z) / (double) MIST_RZ;
        // d is the normalized distance to the outer mist ellipse, 1 on its edge.
        double d = Math.sqrt(dx * dx + dz * dz);
        // Points on or beyond the outer ellipse get no mist, so the blend below is only reached
        // with d below 1.
        if (d >= 1.0) return 0.0;
        double kx = (x - MIST_X) / (double) MIST_KERN_RX, kz = (z - MIST_Z) / (double) MIST_KERN_RZ;
        // k measures the same offset against the core radii. Those radii are smaller, so for any
        // point away from the center k is at least about 1.9 times d.
        double k = Math.sqrt(kx * kx + kz * kz);
        // Inside or on the core ellipse the mist is full, and the blend is skipped.
        if (k <= 1.0) return 1.0;
        // Here d < 1 and k > 1, so t blends between the two ellipses. 1 - d shrinks toward the
        // outer edge, while (k - 1) * 0.5 grows away from the core. At (2400, -320), d = 90/120 =
        // 0.75 and k = 90/60 = 1.5, giving 0.25 / (0.25 + 0.25) = 0.5. The divisor is held at
        // 0.001 or more.
        double t = (1.0 - d) / Math.max(0.001, (1.0 - d) + (k - 1.0) * 0.5);
        // The result is clamped to 0..1 in the same way stroming clamps its result.
        return Math.max(0.0, Math.min(1.0, t));
    }
}
