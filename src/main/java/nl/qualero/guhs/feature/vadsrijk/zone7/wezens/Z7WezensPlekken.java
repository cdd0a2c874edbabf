package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * Z7-wezens-plekken. Leunt op de Z7-wereld-plekken en benoemt ze: de verzonken
 * straten, de mob-regio's per gebied, de leiders, de veilige plekken en de
 * Stoomwals- en Vonkenkoningin-grotten.
 */
public final class Z7WezensPlekken {

    private Z7WezensPlekken() {}

    /** Benoemde Z7-plekken (id → positie). */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();

    /** Voeg een POI toe als verschuiving ten opzichte van een Z7-wereld-plek;
     *  valt terug op de gegeven coördinaten als die plek ontbreekt. */
    static BlockPos addPoiNear(String id, String wereld, int dx, int dz,
                               int x, int y, int z) {
        BlockPos base = Z7WereldPlekken.plek(wereld);
        // The offset keeps the wereld-plek's own Y and ignores y. The fallback coordinates are
        // used only when the plek is absent.
        BlockPos poi = base != null ? base.offset(dx, 0, dz) : new BlockPos(x, y, z);
        // A repeated id replaces the earlier position but keeps its original place in the
        // LinkedHashMap order.
        POI.put(id, poi);
        return poi;
    }

    static BlockPos addPoi(String id, int x, int y, int z) {
        BlockPos poi = new BlockPos(x, y, z);
        POI.put(id, poi);
        return poi;
    }

    /** Ligt deze (x, z) in de Z7-tegels? */
    public static boolean inZone(double x, double z) {
        return Z7WereldPlekken.inTegels(x, z);
    }

    /** Een Z7-gebied met zijn min- en maxniveau. */
    public record Band(String id, int minLevel, int maxLevel) {}

    /**
     * An immutable list, in the order the gebieden are listed.
     */
    public static final List<Band> GEBIEDEN = List.of(
            new Band("straten",      62, 64),
            new Band("zuidoever",    62, 63),
            new Band("hoeves",       64, 66),
            new Band("weiden",       64, 66),
            new Band("kopermijn",    66, 68),
            new Band("weerheuvel",   66, 68),
            new Band("proefveld",    68, 70));

    @Nullable
    public static Band gebied(String id) {
        // Returns the first band with an equal id, or null for an unknown or null id.
        for (Band g : GEBIEDEN) if (g.id().equals(id)) return g;
        return null;
    }

    /** Een mob-regio: id, gebied, centrum en straal. */
    public record Regio(String id, String gebied, BlockPos centrum, int straal) {}

    public static final List<Regio> REGIOS = new ArrayList<>();
    /** Een verzonken straat; elke straat is ook het centrum van een regio in "straten". */
    public record Straat(String naam, BlockPos centrum, int straal) {
        /** id van het Z7-straatgebied dat bij deze straat hoort. */
        public String gebiedId() { return "z7_stil_" + naam; }
    }
    public static final List<Straat> STRATEN = new ArrayList<>();
    /** Straal van een straat. */
    public static final int STRAAT_STRAAL = 16;
    /** Straal van de spawn-regio van een straat. */
    public static final int STRAAT_SPAWN = 11;

    /** Leiders (naam → plek). */
    public static final Map<String, BlockPos> LEIDERS = new LinkedHashMap<>();

    /** Een veilige plek. */
    public record Veilig(String naam, BlockPos centrum, int straal) {}

    public static final List<Veilig> VEILIG = new ArrayList<>();

    /** Proefnacht-plek. */
    public static BlockPos PROEF_NACHT;
    public static final int PROEF_NACHT_STRAAL = 12;
    /** De Stoomwals-grot. */
    public static BlockPos STOOMWALS;
    /** Stoomwals-deur. */
    public static BlockPos STOOMWALS_DEUR;
    /** Stoomwals-bord bij de deur. */
    public static BlockPos STOOMWALS_BORD;
    public static final int STOOMWALS_STRAAL = 30;
    public static final int STOOMWALS_GEVECHT = 26;
    /** De ronde-plekken (stoomwals_1..7). */
    public static final List<BlockPos> STOOMWALS_RONDE = new ArrayList<>();
    /** De Vonkenkoningin-grot (bij de teslatoren). */
    public static BlockPos VONKENKONINGIN;
    /** Vonkenkoningin-deur. */
    public static BlockPos VONKENKONINGIN_DEUR;
    /** Vonkenkoningin-bord bij de deur. */
    public static BlockPos VONKENKONINGIN_BORD;
    public static final int VONKENKONINGIN_STRAAL = 24;

    static {
        // De verzonken straten, verankerd aan de Z7-wereld-plekken.
        straat("pijpensteeg",   "pijpensteeg",   3872, -1740);
        // The pleinen use a wereld key that differs from the street name. The name alone forms the
        // POI id and gebiedId.
        straat("glazen_passage","glazen_passage",3840, -1986);
        straat("tweelinghof",   "plein_tweelinghof", 3675, -1898);
        straat("spoelplein",    "plein_spoelplein",        3930, -2046);
        straat("ertsplein",     "plein_ertsplein",           3819, -2137);
        straat("spiraalplein",  "plein_spiraalplein",        4000, -1951);
        straat("kraanplein",    "plein_kraanplein",           3689, -1789);

        // Mob-regio's per gebied.
        addRegio("zuidoever",  1, addPoi("z7w_oever_1",     3660, 64, -1636), 10);
        addRegio("zuidoever",  2, addPoi("z7w_oever_2",     3965, 64, -1640), 10);
        addRegio("zuidoever",  3, addPoi("z7w_oever_3",     4185, 64, -1636), 10);
        addRegio("zuidoever",  4, addPoi("z7w_oever_4",     4380, 64, -1640), 10);
        addRegio("hoeves",     1, addPoi("z7w_hoeves_1", 4040, 64, -2200), 11);
        addRegio("hoeves",     2, addPoi("z7w_hoeves_2", 4205, 64, -2212), 11);
        addRegio("hoeves",     3, addPoi("z7w_hoeves_3", 4340, 64, -2100), 11);
        addRegio("hoeves",     4, addPoi("z7w_hoeves_4", 4135, 64, -2165), 10);
        addRegio("weiden",     1, addPoi("z7w_weiden_1", 4250, 66, -1960), 12);
        addRegio("weiden",     2, addPoi("z7w_weiden_2", 4300, 66, -1800), 12);
        addRegio("weiden",     3, addPoi("z7w_weiden_3", 4180, 64, -1830), 11);
        addRegio("kopermijn",  1, addPoi("z7w_koper_1",  3660, 66, -2340), 10);
        addRegio("kopermijn",  2, addPoi("z7w_koper_2",  3750, 66, -2420), 10);
        addRegio("kopermijn",  3, addPoi("z7w_koper_3",  3742, 66, -2336), 10);
        addRegio("weerheuvel", 1, addPoiNear("z7w_weer_1", "weerheuvel", -25, 25, 3990, 78, -2300), 10);
        addRegio("weerheuvel", 2, addPoiNear("z7w_weer_2", "weerheuvel",  45, -35, 4060, 74, -2360), 10);
        addRegio("weerheuvel", 3, addPoi("z7w_weer_3",    3960, 70, -2390), 10);
        addRegio("proefveld",  1, addPoi("z7w_proef_1", 4200, 64, -2280), 11);
        addRegio("proefveld",  2, addPoi("z7w_proef_2", 4250, 64, -2372), 11);
        addRegio("proefveld",  3, addPoi("z7w_proef_3", 4300, 64, -2258), 11);
        addRegio("proefveld",  4, addPoi("z7w_proef_4", 4160, 64, -2240), 10);

        // Set during class initialisation, so it is non-null by the time tpPlekken runs.
        PROEF_NACHT = addPoi("z7w_proef_nacht", 4232, 64, -2300);

        // Leiders.
        LEIDERS.put("snor",          addPoiNear("z7w_leider_snor", "glazen_passage", 6, -4, 3846, 64, -1990));
        LEIDERS.put("kever_ketel",   addPoi("z7w_leider_kever_ketel",   4100, 64, -1640));
        LEIDERS.put("ouwe_ploeg",    addPoi("z7w_leider_ouwe_ploeg",    4180, 64, -2240));
        LEIDERS.put("boorbaas_bram", addPoi("z7w_leider_boorbaas_bram", 3712, 66, -2352));
        LEIDERS.put("flits",         addPoi("z7w_leider_flits",         4292, 64, -2300));

        // De veilige plekken; alleen geregistreerd als de wereld-plek bestaat.
        veilig("noordhaven",       "noordhaven",      64);
        veilig("raderhoeve",       "raderhoeve",       20);
        veilig("knabbelhoeve",     "knabbelhoeve",     20);
        veilig("pluishoeve",       "pluishoeve",       20);
        veilig("wortelhoeve",      "wortelhoeve",      20);
        veilig("kaaskassen",       "boerderij_kaaskassen",     18);
        veilig("scheerstal",       "boerderij_scheerstal",     18);
        veilig("oogsters",         "boerderij_oogsters",       18);
        veilig("plantagebakken",   "boerderij_plantagebakken", 18);
        veilig("kopermijn_ingang", "kopermijn_ingang", 14);
        veilig("zeppelinwrak",     "zeppelinwrak", 12);
        veilig("brughoofd", "brughoofd", 20);

        // Stoomwals-grot, verankerd aan stoomwals_1.
        STOOMWALS = addPoiNear("z7w_stoomwals", "stoomwals_1", 0, 0, 4120, 67, -2040);
        // The door lies 22 blocks toward +Z from the grot, and the fallback agrees. -2040 + 22 =
        // -2018, and the bord at (-3, +24) gives (4117, -2016).
        STOOMWALS_DEUR = addPoiNear("z7w_stoomwals_deur", "stoomwals_1", 0, 22, 4120, 66, -2018);
        STOOMWALS_BORD = addPoiNear("z7w_stoomwals_bord", "stoomwals_1", -3, 24, 4117, 66, -2016);
        // De ronde-plekken stoomwals_1..7 die in de wereld bestaan.
        for (int i = 1; i <= 7; i++) {
            // Missing numbers are skipped, so a list index need not match the ronde number.
            // Without stoomwals_3, index 2 holds stoomwals_4.
            BlockPos p = Z7WereldPlekken.plek("stoomwals_" + i);
            if (p != null) STOOMWALS_RONDE.add(p);
        }
        // STOOMWALS is never null because addPoiNear always returns a position. So after class
        // initialisation this list holds at least one entry.
        if (STOOMWALS_RONDE.isEmpty()) STOOMWALS_RONDE.add(STOOMWALS); // terugval op de grot zelf

        // Vonkenkoningin-grot, verankerd aan de teslatoren.
        VONKENKONINGIN = addPoiNear("z7w_vonkenkoningin", "teslatoren", 0, 0, 4170, 64, -2345);
        // Same layout as the Stoomwals: -2345 + 22 = -2323 for the door, and (4167, -2321) for the
        // bord.
        VONKENKONINGIN_DEUR = addPoiNear("z7w_vonkenkoningin_deur", "teslatoren", 0, 22, 4170, 64, -2323);
        VONKENKONINGIN_BORD = addPoiNear("z7w_vonkenkoningin_bord", "teslatoren", -3, 24, 4167, 64, -2321);
    }

    /** Voeg een mob-regio toe en registreer het centrum als POI. */
    private static void addRegio(String gebied, int n, BlockPos centrum, int straal) {
        String id = "z7w_mobs_" + gebied + "_" + n;
        POI.put(id, centrum);
        REGIOS.add(new Regio(id, gebied, centrum, straal));
    }

    /** Registreer een verzonken straat, ook als regio in het gebied "straten". */
    private static void straat(String naam, String wereld, int x, int z) {
        BlockPos c = addPoiNear("z7w_straat_" + naam, wereld, 0, 0, x, 64, z);
        STRATEN.add(new Straat(naam, c, STRAAT_STRAAL));
        // The regio number is the street's 1-based position in STRATEN, read after the add.
        // Pijpensteeg becomes "z7w_mobs_straten_1". The radius 11 matches STRAAT_SPAWN, not
        // STRAAT_STRAAL.
        addRegio("straten", STRATEN.size(), c, 11);
    }

    private static void veilig(String naam, String wereld, int straal) {
        BlockPos plek = Z7WereldPlekken.plek(wereld);
        // A missing wereld-plek registers neither a POI nor a Veilig. VEILIG may then be empty,
        // and veiligPlek returns false everywhere.
        if (plek != null) {
            POI.put("z7w_veilig_" + naam, plek);
            VEILIG.add(new Veilig(naam, plek, straal));
        }
    }

    /** Ligt (x, z) binnen een veilige plek in de zone? */
    public static boolean veiligPlek(double x, double z) {
        // Positions outside the Z7 tiles are never safe, even within a safe plek's radius.
        if (!inZone(x, z)) return false;
        for (Veilig v : VEILIG) {
            double dx = x - v.centrum().getX();
            double dz = z - v.centrum().getZ();
            // Comparing squared distances avoids a square root. The comparison is inclusive, so a
            // point exactly on the radius counts as safe.
            if (dx * dx + dz * dz <= (double) v.straal() * v.straal()) return true;
        }
        return false;
    }

    /**
     * Is deze positie veilig: binnen de zone en ofwel op een veilige plek,
     * ofwel in een gebied dat als stad geldt.
     */
    public static boolean veilig(double x, double y, double z) {
        if (!inZone(x, z)) return false;
        if (veiligPlek(x, z)) return true;
        // When no gebied covers the position, it is not safe.
        Gebieden.Gebied g = Gebieden.op(x, y, z);
        return g != null && g.stad();
    }

    /** De straat waarin (x, z) ligt, of null buiten elke straat. */
    @Nullable
    public static Straat straat(double x, double z) {
        for (Straat s : STRATEN) {
            // Distance is measured from the block centre (+0.5), unlike veiligPlek, which measures
            // from the block corner. A point on the rim can therefore count for one test and not
            // the other.
            double dx = x - (s.centrum().getX() + 0.5);
            double dz = z - (s.centrum().getZ() + 0.5);
            if (dx * dx + dz * dz <= (double) s.straal() * s.straal()) return s;
        }
        return null;
    }

    /**
     * Registreer elke straat als ringvormig gebied, vooraan in de lijst van gebieden
     * zodat het voor andere gebieden matcht.
     */
    public static void straatGebieden() {
        for (Straat s : STRATEN) {
            int cx = s.centrum().getX(), cz = s.centrum().getZ(), r = s.straal();
            // The square box spans the centre ± straal on both axes. With centre (3872, -1740) and
            // r = 16 it runs from 3856..3888 to -1756..-1724, and the ring narrows it to the full
            // disc.
            Gebieden.voegVooraan(new Gebieden.Gebied(s.gebiedId(),
                    cx - r, cz - r, cx + r, cz + r, 62, 64, false)
                    .metRing(cx, cz, 0, r));
        }
    }

    /**
     * Teleport-doelen: de eerste regio per gebied, de straten, de proefnacht,
     * de grot-deuren en de leiders.
     */
    public static Map<String, BlockPos> tpPlekken() {
        Map<String, BlockPos> m = new LinkedHashMap<>();
        // putIfAbsent keeps only the first regio of each gebied in REGIOS order. "zuidoever"
        // targets z7w_oever_1 and "straten" targets the first street registered.
        for (Regio r : REGIOS) m.putIfAbsent(r.gebied(), r.centrum().above(2));
        // Streets are raised one block, while regio centres, the proefnacht and the leiders are
        // raised two.
        for (Straat s : STRATEN) m.put("straat_" + s.naam(), s.centrum().above(1));
        m.put("proefnacht", PROEF_NACHT.above(2));
        m.put("stoomwals", STOOMWALS_DEUR.above(1));            // de deur
        m.put("vonkenkoningin", VONKENKONINGIN_DEUR.above(1));  // de teslatoren-deur
        LEIDERS.forEach((naam, b) -> m.put("leider_" + naam, b.above(2)));
        return m;
    }
}
