/*
 * Collects fixed block positions and sizes for three zone-2 boss arenas, the mirror castle's
 * puzzle rooms and one fort. Each named position first asks Z2WereldPlekken for a stored location
 * by id and uses the hard-coded coordinates, passed through VadsrijkZones.z2, only when that
 * lookup returns null. Castle puzzle positions are built from a fixed castle x and height plus a z
 * shift. The class holds only static members and is never instantiated.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * Vaste plekken van de z2-bazen: arena's, deuren, borden en de puzzelkamers van de spiegelburcht.
 */
public final class Z2BazenPlekken {

    private Z2BazenPlekken() {
    }

    /** Plek-lookup met zone-fallback. */
    private static BlockPos plekOfZone(String id, int x, int y, int z) {
        // A null result counts as "no stored position for this id" and triggers the coordinate
        // fallback on the next line.
        BlockPos plek = Z2WereldPlekken.plek(id);
        return plek != null ? plek : VadsrijkZones.z2(x, y, z);
    }

    // ===== ARENA GALMWOLF =====
    public static final BlockPos GALM_CENTRUM = plekOfZone("arena_galmwolf", 430, 121, -2280);
    public static final int GALM_STRAAL = 32;
    public static final BlockPos GALM_DEUR = plekOfZone("arena_galmwolf_deur", 392, 121, -2280);
    public static final BlockPos GALM_BORD = plekOfZone("arena_galmwolf_bord", 393, 121, -2276);
    public static final int GALM_RESPAWN = 1200;

    /** De 8 pilaar-offsets (x, z) in een kring rond het centrum, en de pilaarhoogte. */
    public static final int[][] GALM_PILAREN = {
            {19, 4}, {10, 16}, {-4, 19}, {-16, 10}, {-19, -4}, {-10, -16}, {4, -19}, {16, -10}
    };
    public static final int GALM_PILAAR_HOOG = 9;

    /**
     * Builds a fresh list on each call, so callers may modify it. Every pillar keeps the centre's
     * y and is shifted only in x and z, so {19, 4} lands 19 blocks east and 4 south of
     * GALM_CENTRUM. GALM_PILAAR_HOOG is not applied here.
     */
    public static List<BlockPos> galmPilaarPlekken() {
        List<BlockPos> plekken = new ArrayList<>();
        for (int[] o : GALM_PILAREN) plekken.add(GALM_CENTRUM.offset(o[0], 0, o[1]));
        return plekken;
    }

    // ===== ARENA SPIEGELZUCHT =====
    public static final int BURCHT_X = 854;
    /**
     * Worked example: burchtPosOffset(-14, -2885) shifts z to -2885 + 1566 = -1319 and calls k.
     * That gives BlockPos(840, 176, -1319), which lies inside the lichtkamer's z span from -1333
     * to -1315.
     */
    public static final int DZ = 1566; // lokale z + DZ = wereld-z
    public static final int BURCHT_Y = 176;
    public static final int BURCHT_DEUR_Z = -1290;
    public static final BlockPos BURCHT_VOOR = plekOfZone("deur_spiegelburcht_voor", 854, 176, -1285);
    public static final int VOORHAL_X = 16;
    public static final int VOORHAL_Z0 = -1313;
    public static final int VOORHAL_Z1 = -1291;
    public static final int POORT_BREED = 2;
    public static final int POORT_HOOG = 4;
    public static final int GANG_X = 9;
    public static final int GANG_Z0 = -1351;
    public static final int GANG_Z1 = -1335;
    public static final int GANG_POORT = -1352;

    public static final BlockPos SPIEGEL_CENTRUM = plekOfZone("arena_spiegelzucht", 854, 176, -1397);
    public static final int SPIEGEL_STRAAL = 22;
    public static final BlockPos SPIEGEL_DEUR = plekOfZone("arena_spiegelzucht_deur", 854, 176, -1371);
    public static final BlockPos SPIEGEL_BORD = plekOfZone("arena_spiegelzucht_bord", 858, 176, -1370);
    public static final int SPIEGEL_RESPAWN = 300;
    /** Offsets (x, z) van de spiegels in de hal. */
    public static final int[][] HAL_SPIEGELS = {{15, 9}, {0, 17}, {-15, 9}, {-15, -9}, {0, -17}, {15, -9}};

    public static final int KOEPEL_ONDER = 14;
    public static final int KOEPEL_BOVEN = 38;
    public static final int KOEPEL_STRAAL = 24;

    /** Een oog in de hal: offset (dx, dz), richting, spiegelindex en spiegel-offset (sdx, sdz). */
    public record Oog(int dx, int dz, int richting, int spiegel, int sdx, int sdz) {}

    /**
     * The spiegel values 0, 2, 5 and 3 all fall within the six entries of HAL_SPIEGELS.
     */
    public static final List<Oog> HAL_OGEN = List.of(
            new Oog(19, 9, 3, 0, 0, 9),
            new Oog(-19, 9, 1, 2, 0, 9),
            new Oog(19, -9, 3, 5, 0, -9),
            new Oog(-19, -9, 1, 3, 0, -9)
    );

    /** Burchtpositie: x relatief aan BURCHT_X, op BURCHT_Y, met wereld-z. */
    public static BlockPos k(int x, int z) {
        // The height is always BURCHT_Y, so every position built this way sits on one floor level.
        // Only x is relative to the castle, while z is used as a world z.
        return new BlockPos(BURCHT_X + x, BURCHT_Y, z);
    }

    /** Als {@link #k}, maar met lokale z (wordt met DZ naar wereld-z verschoven). */
    private static BlockPos burchtPosOffset(int x, int z) { return k(x, z + DZ); }

    /** Een burchtpuzzel: kamer, bronnen met richting, spiegels met start- en oplossingsstand, en sloten. */
    public record Puzzel(String id, int x, int z0, int z1, int poortZ,
                         List<BlockPos> bronnen, List<Integer> richtingen,
                         List<BlockPos> spiegels, List<Integer> startStanden,
                         List<Integer> oplossing, List<BlockPos> sloten) {}
    /**
     * Within each puzzle the lists are index-aligned. bronnen pairs with richtingen, with one
     * entry each in the first room and two in the second. spiegels pairs with both startStanden
     * and oplossing, with five entries each. Changing one list's length requires the same change
     * to its partners.
     */
    public static final List<Puzzel> PUZZELS = List.of(
            new Puzzel("lichtkamer", 14, -1333, -1315, -1334,
                    List.of(burchtPosOffset(-14, -2885)), List.of(1),
                    List.of(burchtPosOffset(-7, -2885), burchtPosOffset(-7, -2894), burchtPosOffset(7, -2894), burchtPosOffset(7, -2885), burchtPosOffset(0, -2890)),
                    List.of(1, 1, 2, 0, 0),
                    List.of(0, 0, 0, -1, -1),
                    List.of(burchtPosOffset(7, -2899))),
            new Puzzel("prismazaal", 14, -1371, -1353, -1372,
                    List.of(burchtPosOffset(-14, -2923), burchtPosOffset(14, -2923)), List.of(1, 3),
                    List.of(burchtPosOffset(-8, -2923), burchtPosOffset(-8, -2933),
                            burchtPosOffset(8, -2923), burchtPosOffset(8, -2933), burchtPosOffset(0, -2928)),
                    List.of(1, 2, 0, 1, 0),
                    List.of(0, 1, 1, 0, -1),
                    List.of(burchtPosOffset(-14, -2933), burchtPosOffset(14, -2933))));

    /** Of de positie binnen de spiegelburcht valt. */
    public static boolean inBurcht(double x, double y, double z) {
        // Checks an axis-aligned box. x must be within 26 of 854, z must lie from 26 past the
        // arena centre's z up to BURCHT_DEUR_Z + 1 (-1289), and y must be from 172 to 216. The
        // bounds are inclusive, and the z lower bound follows SPIEGEL_CENTRUM, so a stored arena
        // position moves the box.
        return Math.abs(x - BURCHT_X) <= 26 && z <= BURCHT_DEUR_Z + 1 && z >= SPIEGEL_CENTRUM.getZ() - 26
                && y >= BURCHT_Y - 4 && y <= BURCHT_Y + 40;
    }

    // ===== ARENA BOORMEESTER =====
    public static final BlockPos BOOR_CENTRUM = plekOfZone("arena_boormeester", -500, 66, -2836);
    public static final int BOOR_STRAAL = 20;
    public static final BlockPos BOOR_DEUR = plekOfZone("arena_boormeester_deur", -500, 66, -2779);
    public static final int BOOR_TERUG_SECONDEN = 600;

    /**
     * Uses the same id-then-coordinates fallback as the arena positions.
     */
    public static final BlockPos MIKA_FORT = plekOfZone("mika_fort", 300, 140, -2885);
}
