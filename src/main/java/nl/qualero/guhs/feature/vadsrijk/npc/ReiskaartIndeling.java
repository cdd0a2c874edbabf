/*
 * Holds the fixed world geography of the travel map and turns world block positions into pixels of
 * a 1930×1346 picture. `px` and `py` subtract the picture's top-left world corner and scale by
 * `S`, with zone 5 drawn a bit higher. `Plek` entries place the ten NPC places, `ROUTES` links
 * them, and `NAMEN` plus `PARADIJS` label regions, which `Reiskaart.namen` filters by zone.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;

/**
 * Alle geografie voor de reiskaart (wereldcoördinaten), met de omrekening naar beeldpixels.
 */
public final class ReiskaartIndeling {

    private ReiskaartIndeling() {}

    /** Beeldformaat van het kaartplaatje. */
    public static final int W = 1930;
    public static final int H = 1346;

    /** Bovenhoek van het beeld in wereldcoördinaten, en de schaal (beeld-px per blok).  */
    public static final int X0 = -720;
    public static final int Z0 = -4160;
    public static final float S = 0.25f;

    /**
     * Four blocks make one pixel. Zwamzoet at world (0, 0) lands at ((0+720)·0.25, (0+4160)·0.25)
     * = (180, 1040), and knuffelkamp's z of 1010 gives y 1292.5, still inside `H`.
     */
    public static float px(double x) { return (float) ((x - X0) * S); }
    public static float py(double z) { return (float) ((z - Z0) * S); }

    /** Zone 5 wordt op de kaart zoveel pixels hoger getekend. */
    public static final int Z5_OPTIL = 34;
    /**
     * Only zone 5 is shifted. Hoogvads at z -520 gives (−520+4160)·0.25 = 910, minus 34 = 876.
     */
    public static float py(double z, int zone) { return py(z) - (zone == 5 ? Z5_OPTIL : 0); }

    /**
     * The bounds are half-open: x = 1930 or y = 1346 counts as outside.
     */
    public static boolean inBeeld(float x, float y) { return x >= 0 && x < W && y >= 0 && y < H; }

    /** Een NPC-plek met zone, wereldpositie en landvorm; bx/by geven de beeldpositie. */
    public record Plek(String id, int zone, int x, int z, int[] land) {
        /**
         * Computed again on every call, from the world position and zone.
         */
        public float bx() { return px(x); }
        public float by() { return py(z, zone); }
    }

    /**
     * The ids follow the same order as `Reiskaart.PLEKKEN`, and each zone number equals the
     * entry's position in the list. The land arrays are references to the `VadsrijkZones` arrays,
     * because a record does not copy an array component.
     */
    public static final List<Plek> PLEKKEN = List.of(
        //             zone  x     z
        new Plek("knuffelkamp",     0,  -384, 1010, VadsrijkZones.LAND_KAMP),
        new Plek("zwamzoet",        1,     0,    0, VadsrijkZones.LAND_Z1),
        new Plek("kandijkom",       2,   704,-1057, VadsrijkZones.LAND_Z2),
        new Plek("schemerwortel",   3,  1404, -576, VadsrijkZones.LAND_Z3),
        new Plek("lampionkust",     4,  1846, -470, VadsrijkZones.LAND_Z4),
        new Plek("hoogvads",        5,  2716, -520, VadsrijkZones.LAND_Z5),
        new Plek("zijdeland",       6,  3762, -800, VadsrijkZones.LAND_Z6),
        new Plek("vadswatt",        7,  3840,-1866, VadsrijkZones.LAND_Z7),
        new Plek("ridderrijk",      8,  5190, -248, VadsrijkZones.LAND_Z8),
        new Plek("opengeslagen_boek",9, 5994, -984, VadsrijkZones.LAND_Z9)
    );

    @Nullable
    public static Plek plek(String id) {
        // A linear search that returns the first match. Unknown ids, null included, return null.
        for (Plek p : PLEKKEN) if (p.id().equals(id)) return p;
        return null;
    }

    /** Welk zone-nummer hoort bij een plek-id (-1 als onbekend). */
    public static int zone(String id) {
        // Unknown ids give -1, which lies outside every zone range used elsewhere.
        var p = plek(id);
        return p == null ? -1 : p.zone();
    }

    /** Verbindingen tussen plekken op de kaart. */
    public static final String[][] ROUTES = {
        {"knuffelkamp","zwamzoet"}, {"zwamzoet","kandijkom"}, {"kandijkom","schemerwortel"},
        {"schemerwortel","lampionkust"}, {"lampionkust","hoogvads"}, {"hoogvads","zijdeland"}
    };

    /** Gebiedsnaam op de kaart, in wereldcoördinaten. */
    public record Naam(String gebied, int zone, int x, int z) {}

    /** Piep's paradijs, met eigen zone-nummer 99 buiten de gewone zones. */
    public static final Naam PARADIJS = new Naam("piep_paradijs", 99, 4950, -1380);

    /**
     * Every entry uses zones 1 to 9, so zone 0 has no region labels. `Reiskaart.namen` drops
     * entries for zones the player may not see.
     */
    public static final List<Naam> NAMEN = List.of(
        // zone 1
        new Naam("klodderweide",   1,  380,   50), new Naam("sporenwoud",     1, -380,  120),
        new Naam("druipgrotten",   1, -380, -380), new Naam("zwamtempel",     1,  380, -450),
        // zone 2
        new Naam("z2_splinterkloof",  2, 600, -1250), new Naam("z2_spiegelburcht",   2, 870, -1380),
        new Naam("z2_galmhellingen", 2, 900, -940),   new Naam("z2_knuffelmeer",    2, 520, -930),
        // zone 3
        new Naam("z3_kruinzee",       3, 1340, -790), new Naam("z3_zeppelinwerf",   3, 1643, -827),
        new Naam("z3_honingtak",      3, 1250, -560), new Naam("z3_wortelvelden",   3, 1260, -380),
        new Naam("z3_takkenbanen",    3, 1600, -400),
        // zone 4
        new Naam("z4_strandfeest",   4, 1995, -605), new Naam("z4_koraalbaai",     4, 2185, -565),
        new Naam("z4_vliegereiland", 4, 2300, -665), new Naam("z4_bloemeneiland", 4, 2085, -405),
        new Naam("z4_schildpad",     4, 2290, -420), new Naam("z4_knuffeltij",    4, 1935, -345),
        new Naam("z4_mysterie",      4, 2480, -330),
        // zone 5
        new Naam("z5_ooggaarde",      5, 2551, -600), new Naam("z5_paleisheuvel",   5, 2818, -610),
        new Naam("z5_luchthaven",     5, 2630, -370), new Naam("z5_staartvlakte",   5, 2985, -520),
        // zone 6
        new Naam("z6_palmenkloven",  6, 3500, -930), new Naam("z6_rozenkloof",    6, 3368, -726),
        new Naam("z6_roze_duinen",   6, 3530, -620), new Naam("z6_ruinedal",      6, 4015, -980),
        new Naam("z6_zoutvlakte",    6, 3946, -600), new Naam("z6_moederoase",    6, 4090, -760),
        // zone 7
        new Naam("z7_hoeves",        7, 4230, -2170), new Naam("z7_kopermijn",    7, 3700, -2400),
        new Naam("z7_proefveld",     7, 4240, -2330), new Naam("z7_zijdeoever",   7, 3700, -1630),
        // zone 8
        new Naam("z8_hertenburcht",  8, 4740, -620), new Naam("z8_zwanenburcht",  8, 5560, -660),
        new Naam("z8_berenburcht",   8, 4850, -70),  new Naam("z8_dassenburcht",  8, 5650, -270),
        new Naam("z8_toernooiveld",  8, 5180, -420), new Naam("z8_hertenbos",     8, 4850, -450),
        new Naam("z8_jachtbos",      8, 5340, -110), new Naam("z8_dassenland",    8, 5640, -450),
        // zone 9
        new Naam("z9_boek",          9, 5940, -1250)
    );
}
