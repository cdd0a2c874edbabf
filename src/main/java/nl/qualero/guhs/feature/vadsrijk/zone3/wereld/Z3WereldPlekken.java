/*
 * Holds the fixed build coordinates of zone 3. Map positions with the trunk at x 2300, z 0 are
 * shifted by `v2` onto the world trunk. `plek` looks names up in `ALLE` and returns null for
 * unknown ones. `inZone3`, `gebied` and `mobzone` test points against the zone rectangle and the
 * area lists. Because those lists are empty, the area lookups always return null.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * De bouwcoördinaten van Zone 3, rond de stam op (1404, -576).
 *
 * <p>Alleen de plekken die de rest van de code vast noemt staan hier: hun kaartpositie (v2, met de
 * stam op x 2300, z 0) verschoven naar de wereld. Elke andere naam is onbekend; {@link #plek}
 * geeft dan null en de aanroepers vallen terug op hun eigen kaartplek. Zonder mobzones nemen de
 * wezens hun eigen zones.
 */
public final class Z3WereldPlekken {

    private Z3WereldPlekken() {}

    /** Blokgrenzen van de zone, beide kanten inbegrepen. */
    public static final int ZONE_MIN_X = 1024, ZONE_MIN_Z = -1024, ZONE_MAX_X = 1727, ZONE_MAX_Z = -129;

    /** Midden van de stam. */
    public static final int STAM_X = 1404, STAM_Z = -576;

    /** Een kaartpositie (stam op x 2300, z 0) naar de wereld; y blijft. */
    private static BlockPos v2(int x, int y, int z) {
        // x is shifted by 1404 − 2300 = −896 and z by −576. For example, (2215, 167, −88) becomes
        // (1319, 167, −664).
        return new BlockPos(x - 2300 + STAM_X, y, z + STAM_Z);
    }

    /** Een lift tussen een onder- en een bovenstop. */
    public record Lift(String id, BlockPos onder, BlockPos boven) {}

    /** Een windkolom: cilinder rond (x, z) met straal r van y0 tot y1, landing op (lx, lz). */
    public record Windkolom(String id, int x, int z, int y0, int y1, double r, int lx, int lz) {}

    /**
     * Een gebied: een doos van (a,b) tot (c,d), of als cilinder een ring rond (a,b) met binnenstraal
     * c en buitenstraal d; beide binnen minY-maxY.
     */
    public record Gebied3(String id, boolean cilinder, int a, int b, int c, int d, int minY, int maxY,
                          int minLevel, int maxLevel, boolean stad) {
        /**
         * Height counts whole blocks: a `maxY` of 180 admits y up to 180.999.
         */
        public boolean bevat(double x, double y, double z) {
            if (y < minY || y > maxY + 0.999) return false;
            // The box includes its far blocks through +0.999 on `c` and `d`.
            if (!cilinder) return x >= a && x <= c + 0.999 && z >= b && z <= d + 0.999;
            // Distance is taken from the centre of block (a, b). With a = b = 0, c = 2 and d = 5,
            // the point (3.5, y, 0.5) gives dx = 3, dz = 0 and r² = 9. That lies between 4 and 25,
            // so the point is inside.
            double dx = x - (a + 0.5), dz = z - (b + 0.5), r2 = dx * dx + dz * dz;
            return r2 >= (double) c * c && r2 <= (double) d * d;
        }
    }

    // === DOK ===================================================================
    public static final BlockPos DOK_LANDING = v2(2215, 167, -88);
    /** De bel hangt aan de dokmast. */
    public static final BlockPos DOK_BEL = v2(2209, 167, -94);

    // === GEBIEDEN, MOBZONES, LIFTEN, WIND ======================================
    public static final List<Gebied3> GEBIEDEN = List.of();
    /**
     * Empty, so `mobzone` always returns null.
     */
    public static final List<Gebied3> MOBZONES = List.of();
    /**
     * No lifts are defined.
     */
    public static final List<Lift> LIFTEN = List.of();
    /**
     * No wind columns are defined.
     */
    public static final List<Windkolom> WINDKOLOMMEN = List.of();
    /**
     * No lookouts are defined.
     */
    public static final List<WereldPlekken.Uitkijk> UITKIJKEN = List.of();

    // === PUNTEN ================================================================
    public static final List<BlockPos> KAMPVUREN = List.of();
    /**
     * No chimneys, beehives, lights or bridges are listed either.
     */
    public static final List<BlockPos> SCHOORSTENEN = List.of();
    public static final List<BlockPos> BIJENKORVEN = List.of();
    public static final List<BlockPos> LICHTJES = List.of();
    public static final List<BlockPos> BRUGGEN = List.of();

    /** Paden per naam, elk punt als {x, y, z}. */
    public static final Map<String, int[][]> PADEN = Map.of();

    // === ALLE ==================================================================
    public static final Map<String, BlockPos> ALLE = Map.ofEntries(
        Map.entry("dok_landing", DOK_LANDING),
        Map.entry("dok_mast", DOK_BEL),
        Map.entry("plein", v2(2292, 167, 51)),
        Map.entry("arena_vahoegnir", v2(2300, 294, 0)),
        Map.entry("nest_eierkuil", v2(2300, 294, 0)),
        Map.entry("nest_rand", v2(2296, 294, -13)),
        Map.entry("hart_nestkamer", v2(2309, 21, 0)),
        Map.entry("hartslag_zaal", v2(2352, 23, 0)),
        Map.entry("ei", v2(2300, 26, 0))
    );

    /** De plek met deze naam, of null als de wereld hem niet kent. */
    @Nullable
    public static BlockPos plek(String id) { return ALLE.get(id); }

    /** Of (x, z) in zone 3 ligt. */
    public static boolean inZone3(double x, double z) {
        // `< MAX + 1` keeps whole blocks inclusive for fractional coordinates: x 1727.9 is inside,
        // 1728 is not.
        return x >= ZONE_MIN_X && x < ZONE_MAX_X + 1 && z >= ZONE_MIN_Z && z < ZONE_MAX_Z + 1;
    }

    /** Het eerste gebied dat het punt bevat, of null. */
    @Nullable
    public static Gebied3 gebied(double x, double y, double z) {
        // The first match in list order wins, so an earlier area shadows an overlapping later one.
        for (Gebied3 g : GEBIEDEN) if (g.bevat(x, y, z)) return g;
        return null;
    }

    /** De eerste mobzone die het punt bevat, of null. */
    @Nullable
    public static Gebied3 mobzone(double x, double y, double z) {
        // Same first-match rule as `gebied`, over the mob zones.
        for (Gebied3 g : MOBZONES) if (g.bevat(x, y, z)) return g;
        return null;
    }
}
