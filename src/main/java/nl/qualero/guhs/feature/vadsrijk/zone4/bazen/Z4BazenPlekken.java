package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensPlekken;

/**
 * De zone-4-bazenplekken: de arena's van de Zeeslurf en de Vliegervanger, met vaste
 * terugvalcoördinaten.
 */
public final class Z4BazenPlekken {
    public static final int ZEE_Y = 62;

    private Z4BazenPlekken() {
    }

    /** Plek uit Z4WezensPlekken, of de vaste terugval als die ontbreekt. */
    private static BlockPos vindPlek(String id, int x, int y, int z) {
        BlockPos w = Z4WezensPlekken.wereld(id);
        // A position placed in the world takes precedence. The coordinates are only the fallback.
        return w != null ? w : new BlockPos(x, y, z);
    }

    /**
     * These fields are not final, so herlaad() can replace them. Values read before the world
     * positions exist hold the fallbacks.
     */
    public static BlockPos ZEESLURF_CENTRUM = vindPlek("arena_zeeslurf", 2185, 64, -565);
    public static BlockPos ZEESLURF_DEUR = vindPlek("arena_zeeslurf_deur", 2185, 65, -585);
    /** Zeeslurfs grotje onder de arena. */
    public static BlockPos ZEESLURF_GROTJE = vindPlek("zeeslurf_grotje", 2171, 47, -565);
    public static BlockPos ZEESLURF_BORD = vindPlek("arena_zeeslurf_bord", 2184, 65, -587);
    public static final int ZEESLURF_STRAAL = 26;
    public static final int ZEESLURF_ONDER = 22;
    public static final int ZEESLURF_BOVEN = 14;
    /**
     * This gives 20 * 60 = 1200, twice WRAK_RESPAWN's 600.
     */
    public static final int ZEESLURF_RESPAWN = 20 * 60;

    public static BlockPos WRAK_CENTRUM = vindPlek("arena_vliegervanger", 2158, 67, -700);
    public static BlockPos WRAK_DEUR = vindPlek("arena_vliegervanger_deur", 2165, 67, -700);
    public static BlockPos WRAK_BORD = vindPlek("arena_vliegervanger_bord", 2178, 67, -697);
    public static final int WRAK_STRAAL = 12;
    public static final int WRAK_ONDER = 5;
    public static final int WRAK_BOVEN = 30;
    public static final int WRAK_RESPAWN = 20 * 30;

    /** De drie lieren rond het wrak (i is 0, 1 of 2). */
    public static BlockPos lier(int i) {
        // The ids are 1-based (wrak_lier_1 to wrak_lier_3), while i is 0-based. The offsets are
        // used only without a world position. Then an i outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        int[][] o = {{-5, 0, -3}, {5, 0, -3}, {0, 0, 4}};
        // Geplaatste lier uit de wereld, anders een vaste verschuiving vanaf het centrum.
        BlockPos w = Z4WezensPlekken.wereld("wrak_lier_" + (i + 1));
        // The offset is taken from the current WRAK_CENTRUM, so it follows herlaad().
        return w != null ? w : WRAK_CENTRUM.offset(o[i][0], o[i][1], o[i][2]);
    }

    /** Leest alle arena-plekken opnieuw uit Z4WezensPlekken. */
    public static void herlaad() {
        // The fallback coordinates must stay equal to those in the field initialisers, or a reload
        // gives different positions.
        ZEESLURF_CENTRUM = vindPlek("arena_zeeslurf", 2185, 64, -565);
        ZEESLURF_DEUR = vindPlek("arena_zeeslurf_deur", 2185, 65, -585);
        ZEESLURF_GROTJE = vindPlek("zeeslurf_grotje", 2171, 47, -565);
        ZEESLURF_BORD = vindPlek("arena_zeeslurf_bord", 2184, 65, -587);
        WRAK_CENTRUM = vindPlek("arena_vliegervanger", 2158, 67, -700);
        WRAK_DEUR = vindPlek("arena_vliegervanger_deur", 2165, 67, -700);
        WRAK_BORD = vindPlek("arena_vliegervanger_bord", 2178, 67, -697);
    }
}
