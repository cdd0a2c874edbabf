/*
 * Describes zone 7's world layout as fixed data and answers two lookups: which block position a
 * place name maps to, and which area rectangle a horizontal point falls in. Point lookups go
 * through gebied. It first rejects points outside the block bounds via inTegels, then scans
 * GEBIEDEN in list order and returns the first Gebied whose bevat accepts the point. Name lookups
 * go straight to the immutable ALLE map through plek, while KAMPVUREN and ANKERS are separate
 * hand-kept name lists that point back into ALLE keys. All state is static, final and built once
 * when the class initialises.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wereld;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Zone 7's wereld-indeling: de gebieden van Vadswatt en een centrale
 * naam\u2192co\xF6rdinaat-map voor de bekende plekken.
 */
public final class Z7WereldPlekken {

    /**
     * Holds only static constants and lookups, so it is never instantiated.
     */
    private Z7WereldPlekken() {}

    /**
     * Tile indices and block bounds are written out separately but agree at 64 blocks per tile:
     * MIN_X = 55 × 64 = 3520 and MAX_X = (69 + 1) × 64 − 1 = 4479, likewise MIN_Z = −39 × 64 =
     * −2496 and MAX_Z = (−26 + 1) × 64 − 1 = −1601, so changing one set means updating the other
     * by hand.
     */
    public static final int TEGEL_X0 = 55;
    public static final int TEGEL_X1 = 69;
    public static final int TEGEL_Z0 = -39;
    public static final int TEGEL_Z1 = -26;
    /**
     * These inclusive block bounds drive inTegels and equal z7_land's rectangle exactly, which is
     * why every in-tile point finds an area.
     */
    public static final int MIN_X = 3520;
    public static final int MAX_X = 4479;
    public static final int MIN_Z = -2496;
    public static final int MAX_Z = -1601;

    /**
     * Matches the x of every centrale_* entry and of anker_tram_ring in ALLE.
     */
    public static final int CENTRALE_X = 3840;

    /**
     * anker_tram_ring sits exactly at (CENTRALE_X, CENTRALE_Z), while centrale_asput is one block
     * off at z −1921.
     */
    public static final int CENTRALE_Z = -1920;

    /**
     * Shares its z with ophaalbrug, anker_poortwachter and anker_raderlift, and lies one block
     * before z7_zijdeoever's z1 of −1669.
     */
    public static final int GRACHT_Z = -1670;

    public static final int GRACHT_X = 3585;

    /**
     * Span the lowest and highest level found in GEBIEDEN: 62 (z7_vadswatt, z7_zijdeoever,
     * z7_land) up to 70 (z7_proefveld, z7_land).
     */
    public static final int MIN_LEVEL = 62;
    public static final int MAX_LEVEL = 70;

    /**
     * Een wereld-rechthoek (blokco\xF6rdinaten, x2/z2 inclusief) met naam, bioom,
     * levelbereik en of het om stad gaat.
     */
    public record Gebied(String id, int x1, int z1, int x2, int z2, String biome, int minLevel, int maxLevel,
                         boolean stad) {
        /**
         * Treats the inclusive block bounds as a half-open range on doubles, x1 ≤ x < x2 + 1, so
         * the whole last block counts: with x2 = 4479, x = 4479.7 matches but 4480.0 does not. A
         * rectangle with x1 > x2 or z1 > z2 matches no point at all.
         */
        public boolean bevat(double x, double z) {
            return x >= x1 && x < (x2 + 1) && z >= z1 && z < (z2 + 1);
        }

        /** Vertaalsleutel van de gebiedsnaam. */
        public String naamKey() {
            // Builds the key from the id alone, e.g. "vadsrijk.kern.gebied.z7_kopermijn", so
            // renaming an id also changes its translation key.
            return "vadsrijk.kern.gebied." + id;
        }
    }

    // Volgorde telt: het eerste gebied dat (x,z) bevat wint; z7_land vangt de rest.
    public static final List<Gebied> GEBIEDEN = List.of(
            new Gebied("z7_proefveld", 4136, -2394, 4314, -2216, "vadswatt_proefveld", 68, 70, false),
            new Gebied("z7_kopermijn", 3640, -2440, 3780, -2320, "vadswatt_kopermijn", 66, 68, false),
            new Gebied("z7_vadswatt", 3604, -2182, 4096, -1680, "vadswatt_stad", 62, 64, true),
            new Gebied("z7_hoeves", 3940, -2250, 4380, -2060, "vadswatt_hoeves", 64, 66, false),
            new Gebied("z7_zijdeoever", 3520, -1669, 4479, -1601, "vadswatt_oever", 62, 62, false),
            new Gebied("z7_land", 3520, -2496, 4479, -1601, "vadswatt", 62, 70, false)
    );

    /** Alle bekende plekken op naam. */
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
            Map.entry("academie", new BlockPos(3977, 64, -2066)),
            Map.entry("academie_proeftuin", new BlockPos(3992, 64, -2082)),
            Map.entry("anker_bubbelbatterijen", new BlockPos(3871, 67, -1945)),
            Map.entry("anker_guhrad", new BlockPos(3840, 96, -1890)),
            Map.entry("anker_hemelorrery", new BlockPos(3960, 87, -2067)),
            Map.entry("anker_klokspits_parade", new BlockPos(3770, 80, -1822)),
            Map.entry("anker_ophaalbrug_deel", new BlockPos(3840, 65, -1676)),
            Map.entry("anker_poortwachter", new BlockPos(3821, 62, -1670)),
            Map.entry("anker_raderkade_1", new BlockPos(3912, 66, -1686)),
            Map.entry("anker_raderkade_2", new BlockPos(3939, 66, -1686)),
            Map.entry("anker_raderkade_3", new BlockPos(3966, 66, -1686)),
            Map.entry("anker_raderkade_4", new BlockPos(3993, 66, -1686)),
            Map.entry("anker_raderlift", new BlockPos(3743, 62, -1670)),
            Map.entry("anker_stoomcarrousel", new BlockPos(3878, 64, -1828)),
            Map.entry("anker_stoomgeisers", new BlockPos(3810, 64, -1846)),
            Map.entry("anker_stormvanger", new BlockPos(4015, 84, -2340)),
            Map.entry("anker_tram_perron", new BlockPos(3932, 108, -1828)),
            Map.entry("anker_tram_ring", new BlockPos(3840, 110, -1920)),
            Map.entry("anker_vadsschip", new BlockPos(3900, 62, -2482)),
            Map.entry("anker_vadsschroef", new BlockPos(3588, 62, -1770)),
            Map.entry("anker_windvlieger_1", new BlockPos(4225, 72, -2159)),
            Map.entry("anker_windvlieger_2", new BlockPos(4277, 75, -2131)),
            Map.entry("anker_windvlieger_3", new BlockPos(4329, 86, -2103)),
            Map.entry("anker_zonnekroon", new BlockPos(4385, 64, -2390)),
            Map.entry("binnenhaven", new BlockPos(3689, 64, -1774)),
            Map.entry("bloementoren", new BlockPos(3885, 64, -2080)),
            Map.entry("boerderij_kaaskassen", new BlockPos(4340, 64, -1976)),
            Map.entry("boerderij_oogsters", new BlockPos(3680, 65, -2246)),
            Map.entry("boerderij_plantagebakken", new BlockPos(3820, 64, -2336)),
            Map.entry("boerderij_scheerstal", new BlockPos(4220, 65, -1756)),
            Map.entry("brughoofd", new BlockPos(3840, 64, -1648)),
            Map.entry("buispostkantoor", new BlockPos(3918, 64, -1742)),
            Map.entry("centrale_asput", new BlockPos(3840, 67, -1921)),
            Map.entry("centrale_deur", new BlockPos(3840, 67, -1874)),
            Map.entry("centrale_guhrad", new BlockPos(3840, 96, -1890)),
            Map.entry("centrale_koepel", new BlockPos(3840, 130, -1924)),
            Map.entry("centrale_plein", new BlockPos(3840, 64, -1866)),
            Map.entry("ertsstation", new BlockPos(3816, 64, -2133)),
            Map.entry("gieterij", new BlockPos(3699, 64, -2083)),
            Map.entry("glazen_passage", new BlockPos(3840, 64, -1986)),
            Map.entry("hoevepoort", new BlockPos(4079, 64, -2063)),
            Map.entry("hoevepoort_binnen", new BlockPos(4057, 64, -2053)),
            Map.entry("hoogkas", new BlockPos(3777, 64, -2077)),
            Map.entry("kadepoortje", new BlockPos(3597, 64, -1950)),
            Map.entry("kadepoortje_binnen", new BlockPos(3621, 64, -1950)),
            Map.entry("kampvuur_hoevepoort", new BlockPos(4101, 65, -2106)),
            Map.entry("kampvuur_noordweg", new BlockPos(3909, 79, -2420)),
            Map.entry("kampvuur_oostweg", new BlockPos(4319, 64, -1860)),
            Map.entry("kampvuur_poortplein", new BlockPos(3825, 64, -1720)),
            Map.entry("kampvuur_zuidoever", new BlockPos(3779, 64, -1620)),
            Map.entry("kerker_drukkamer", new BlockPos(3864, 55, -1926)),
            Map.entry("kerker_ingang", new BlockPos(3840, 67, -1921)),
            Map.entry("kerker_kernhal", new BlockPos(3840, 28, -1912)),
            Map.entry("kerker_kernlift", new BlockPos(3874, 28, -1924)),
            Map.entry("kerker_ketelzaal", new BlockPos(3810, 55, -1924)),
            Map.entry("kerker_raderkamer", new BlockPos(3798, 45, -1918)),
            Map.entry("kerker_voorkamer", new BlockPos(3812, 36, -1950)),
            Map.entry("kerker_werkhoek", new BlockPos(3866, 45, -1936)),
            Map.entry("klokspits", new BlockPos(3770, 64, -1814)),
            Map.entry("knabbelhoeve", new BlockPos(4140, 64, -2115)),
            Map.entry("koekjesbakkerij", new BlockPos(3768, 64, -1759)),
            Map.entry("kopermijn_ingang", new BlockPos(3690, 65, -2386)),
            Map.entry("kopermijn_kamer", new BlockPos(3690, 52, -2422)),
            Map.entry("luchtschiphaven", new BlockPos(4025, 64, -1816)),
            Map.entry("markt", new BlockPos(3878, 64, -1814)),
            Map.entry("meermast", new BlockPos(3990, 64, -1755)),
            Map.entry("mijnpoort", new BlockPos(3840, 67, -2189)),
            Map.entry("mijnpoort_binnen", new BlockPos(3840, 64, -2165)),
            Map.entry("noordhaven", new BlockPos(3900, 64, -2458)),
            Map.entry("noordhaven_havenmeester", new BlockPos(3950, 68, -2443)),
            Map.entry("noordhaven_pakhuis", new BlockPos(3862, 64, -2454)),
            Map.entry("noordhaven_vuurtoren", new BlockPos(3845, 64, -2481)),
            Map.entry("oostpoort", new BlockPos(4102, 64, -1920)),
            Map.entry("oostpoort_binnen", new BlockPos(4078, 64, -1920)),
            Map.entry("ophaalbrug", new BlockPos(3840, 66, -1670)),
            Map.entry("ophaalbrug_scharnier", new BlockPos(3840, 64, -1682)),
            Map.entry("pijpensteeg", new BlockPos(3872, 64, -1740)),
            Map.entry("plein_bloemenhof", new BlockPos(3884, 64, -2087)),
            Map.entry("plein_buispostplein", new BlockPos(3918, 64, -1768)),
            Map.entry("plein_dokplein", new BlockPos(4025, 64, -1830)),
            Map.entry("plein_ertsplein", new BlockPos(3819, 64, -2137)),
            Map.entry("plein_geiserplein", new BlockPos(3810, 64, -1842)),
            Map.entry("plein_gietersplein", new BlockPos(3750, 64, -2034)),
            Map.entry("plein_hoedenplein", new BlockPos(3880, 64, -1996)),
            Map.entry("plein_klokplein", new BlockPos(3770, 64, -1821)),
            Map.entry("plein_kraanplein", new BlockPos(3689, 64, -1789)),
            Map.entry("plein_poortplein", new BlockPos(3840, 64, -1712)),
            Map.entry("plein_spiraalplein", new BlockPos(4000, 64, -1951)),
            Map.entry("plein_spoelplein", new BlockPos(3930, 64, -2046)),
            Map.entry("plein_tweelinghof", new BlockPos(3675, 64, -1898)),
            Map.entry("pluishoeve", new BlockPos(4270, 64, -2175)),
            Map.entry("poortplein", new BlockPos(3840, 64, -1714)),
            Map.entry("raderhoeve", new BlockPos(3990, 64, -2132)),
            Map.entry("raderstation", new BlockPos(3958, 64, -1829)),
            Map.entry("raderstation_perron", new BlockPos(3935, 108, -1828)),
            Map.entry("sluis", new BlockPos(3743, 64, -1706)),
            Map.entry("stadhuis", new BlockPos(3893, 64, -2003)),
            Map.entry("stoomwals_1", new BlockPos(4120, 67, -2040)),
            Map.entry("stoomwals_2", new BlockPos(4260, 70, -2040)),
            Map.entry("stoomwals_3", new BlockPos(4360, 75, -1930)),
            Map.entry("stoomwals_4", new BlockPos(4360, 70, -1740)),
            Map.entry("stoomwals_5", new BlockPos(4220, 64, -1690)),
            Map.entry("stoomwals_6", new BlockPos(4110, 64, -1760)),
            Map.entry("stoomwals_7", new BlockPos(4130, 64, -1890)),
            Map.entry("taarttoren_oost", new BlockPos(3935, 64, -1971)),
            Map.entry("taarttoren_west", new BlockPos(3690, 64, -2009)),
            Map.entry("terugportaal_vadswatt", new BlockPos(3830, 64, -1860)),
            Map.entry("teslatoren", new BlockPos(4170, 64, -2345)),
            Map.entry("toren_academietoren", new BlockPos(3948, 64, -2153)),
            Map.entry("toren_gieterstoren", new BlockPos(3626, 64, -2040)),
            Map.entry("toren_hoevetoren", new BlockPos(4073, 64, -2022)),
            Map.entry("toren_kadetoren", new BlockPos(3618, 64, -1818)),
            Map.entry("toren_kanaaltoren", new BlockPos(3943, 64, -1700)),
            Map.entry("toren_mijntoren", new BlockPos(3732, 64, -2151)),
            Map.entry("toren_sluistoren", new BlockPos(3734, 64, -1700)),
            Map.entry("toren_zuidoosttoren", new BlockPos(4057, 64, -1797)),
            Map.entry("tweelingtorens", new BlockPos(3688, 64, -1900)),
            Map.entry("uitkijk_centrale_dak", new BlockPos(3840, 150, -1924)),
            Map.entry("uitkijk_zuidoever", new BlockPos(3770, 64, -1620)),
            Map.entry("vadsschroef_reservoir", new BlockPos(3635, 64, -1757)),
            Map.entry("vadsspiraal", new BlockPos(4002, 64, -1942)),
            Map.entry("weerheuvel", new BlockPos(4015, 81, -2325)),
            Map.entry("wijstoren", new BlockPos(3748, 64, -1971)),
            Map.entry("wijstoren_archief", new BlockPos(3751, 121, -1990)),
            Map.entry("wijstoren_omroep", new BlockPos(3752, 97, -1990)),
            Map.entry("wijstoren_posterzaal", new BlockPos(3748, 67, -1984)),
            Map.entry("wijstoren_top", new BlockPos(3748, 163, -1990)),
            Map.entry("wijstoren_wijsplatform", new BlockPos(3758, 141, -1990)),
            Map.entry("windpark", new BlockPos(4264, 74, -2120)),
            Map.entry("wortelhoeve", new BlockPos(3750, 64, -2280)),
            Map.entry("zeppelinwrak", new BlockPos(4270, 65, -2330)),
            Map.entry("zuidpoort", new BlockPos(3840, 64, -1694)),
            Map.entry("zuidpoort_klok", new BlockPos(3840, 86, -1682)),
            Map.entry("zuidweg_zuidrand", new BlockPos(3840, 65, -1606))
    );

    /** Namen van de kampvuren in {@link #ALLE}. */
    public static final List<String> KAMPVUREN = List.of(
            "kampvuur_hoevepoort",
            "kampvuur_noordweg", "kampvuur_oostweg",
            "kampvuur_poortplein", "kampvuur_zuidoever"
    );

    /** Ankernamen, zonder het voorvoegsel "anker_" dat ze in {@link #ALLE} hebben. */
    public static final List<String> ANKERS = List.of(
            "bubbelbatterijen", "guhrad", "hemelorrery", "klokspits_parade",
            "ophaalbrug_deel", "poortwachter", "raderkade_1", "raderkade_2",
            "raderkade_3", "raderkade_4", "raderlift", "stoomcarrousel",
            "stoomgeisers", "stormvanger", "tram_perron", "tram_ring",
            "vadsschip", "vadsschroef", "windvlieger_1", "windvlieger_2",
            "windvlieger_3", "zonnekroon"
    );

    /**
     * Exact, case-sensitive key lookup in ALLE; an unknown name yields null rather than a
     * fallback. Anchor positions need the prefix that ANKERS leaves off: plek("anker_" + "guhrad")
     * gives (3840, 96, −1890), the same position as centrale_guhrad. Each KAMPVUREN name is
     * already a full ALLE key.
     */
    @Nullable
    public static BlockPos plek(String naam) {
        // ALLE comes from Map.ofEntries, which throws on duplicate keys during class
        // initialisation, but duplicate positions are allowed: centrale_asput and kerker_ingang
        // both map to (3840, 67, −1921).
        return ALLE.get(naam);
    }

    /** Ligt (x,z) binnen de tegels van zone 7? */
    public static boolean inTegels(double x, double z) {
        // Same half-open test as Gebied.bevat, applied to the zone's block bounds: x = 3519.9 is
        // outside, x = 4479.99 is inside, x = 4480 is outside.
        return x >= MIN_X && x < MAX_X + 1 && z >= MIN_Z && z < MAX_Z + 1;
    }

    /** Het eerste gebied dat (x,z) bevat, of null buiten de tegels. */
    @Nullable
    public static Gebied gebied(double x, double z) {
        // Points outside MIN_X..MAX_X or MIN_Z..MAX_Z return null here without scanning the list.
        if (!inTegels(x, z)) return null;
        // Rectangles overlap, so list order decides: (4000, −2100) lies in both z7_vadswatt and
        // z7_hoeves and yields z7_vadswatt because it comes first, and (4200, −2230) lies in
        // z7_proefveld and z7_hoeves and yields z7_proefveld.
        for (Gebied g : GEBIEDEN) {
            // A point in no specific area falls through to z7_land: (3530, −2490) misses all five
            // earlier rectangles and matches only the last one.
            if (g.bevat(x, z)) return g;
        }
        // Reached only when no entry contains the point, which z7_land prevents for in-tile points
        // as long as it stays last and keeps the full tile bounds.
        return null;
    }
}
