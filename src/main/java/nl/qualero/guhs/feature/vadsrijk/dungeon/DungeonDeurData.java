/*
 * Holds a fixed table of measured door definitions as immutable Deur records. Each cell is an
 * int[4] of x, y, z and a part value, which DungeonDeur.plaats clamps to 0–2 and writes into the
 * block state. The thema string must be the lowercase name of a DungeonDeur.Thema constant,
 * otherwise placing the door throws. DungeonDeur.deuren walks ALLE in order, so the position of an
 * entry in ALLE decides its index in tick, GEZET and DungeonBord. For a luik door, only the first
 * cell's y is used to tell inside from outside; for other doors, the voor and binnen positions are
 * compared.
 */
package nl.qualero.guhs.feature.vadsrijk.dungeon;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Handmatig uitgemeten deuren.
 *
 * Thema's: zwam · kristal · wortel · koraal · wolk · zout · koper.
 */
public final class DungeonDeurData {
    /**
     * Static data holder; it is never instantiated.
     */
    private DungeonDeurData() {
    }

    /**
     * @param dungeon       dungeon-id
     * @param hoofd         hoofd-deur van de dungeon
     * @param thema         thema van de blokken
     * @param luik          liggende deur (binnen = eronder)
     * @param cellen        x,y,z,deel
     * @param voor          plek voor de deur
     * @param yawVoor       kijkrichting bij voor
     * @param binnen        plek binnen de deur
     * @param yawBinnen     kijkrichting bij binnen
     * @param zegel         zegel-deur
     */
    public record Deur(String dungeon, boolean hoofd, String thema, boolean luik,
                       List<int[]> cellen,
                       BlockPos voor, float yawVoor, BlockPos binnen, float yawBinnen,
                       boolean zegel) {
        /**
         * Deur zonder zegel.
         */
        public Deur(String dungeon, boolean hoofd, String thema, boolean luik, List<int[]> cellen,
                         BlockPos voor, float yawVoor, BlockPos binnen, float yawBinnen) {
            // Shorthand for the common case; every entry built this way has zegel false.
            this(dungeon, hoofd, thema, luik, cellen, voor, yawVoor, binnen, yawBinnen, false);
        }
    }

    /**
     * List.of makes the list itself immutable. Each dungeon has one door with hoofd true, and
     * koraalgrot also has a second door with zegel true and hoofd false, whose binnen is the same
     * block as its main door's binnen. The wolkengrot luik has all cells at y 204 with part 2,
     * voor above it at y 205 and binnen below at y 199, which matches the y < 204 check in
     * binnenKant. Other doors have one cell with part 1 among cells with part 0. Adding or
     * removing entries shifts the indices that later doors get in DungeonDeur.tick.
     */
    public static final List<Deur> ALLE = List.of(
            // zwamgrot (x=-415)
            new Deur("zwamgrot", true, "zwam", false, List.of(
                    new int[]{-415, 69, 147, 0}, new int[]{-415, 69, 148, 0}, new int[]{-415, 69, 149, 0},
                    new int[]{-415, 70, 147, 0}, new int[]{-415, 70, 148, 1}, new int[]{-415, 70, 149, 0},
                    new int[]{-415, 71, 147, 0}, new int[]{-415, 71, 148, 0}, new int[]{-415, 71, 149, 0}),
                    new BlockPos(-412, 69, 148), 90f, new BlockPos(-417, 69, 148), 90f),
            // kristalgrot (x=872)
            new Deur("kristalgrot", true, "kristal", false, List.of(
                    new int[]{872, 118, -1107, 0}, new int[]{872, 118, -1106, 0}, new int[]{872, 118, -1105, 0},
                    new int[]{872, 119, -1107, 0}, new int[]{872, 119, -1106, 0}, new int[]{872, 119, -1105, 1}, new int[]{872, 119, -1104, 0},
                    new int[]{872, 120, -1107, 0}, new int[]{872, 120, -1106, 0}, new int[]{872, 120, -1105, 0}, new int[]{872, 120, -1104, 0},
                    new int[]{872, 121, -1107, 0}, new int[]{872, 121, -1106, 0}, new int[]{872, 121, -1105, 0}, new int[]{872, 121, -1104, 0},
                    new int[]{872, 122, -1106, 0}, new int[]{872, 122, -1105, 0}, new int[]{872, 122, -1104, 0}),
                    new BlockPos(869, 119, -1104), -135f, new BlockPos(876, 117, -1107), -90f),
            // wortelgrot (z=-735)
            new Deur("wortelgrot", true, "wortel", false, List.of(
                    new int[]{1409, 69, -735, 0}, new int[]{1409, 70, -735, 0}, new int[]{1409, 71, -735, 0},
                    new int[]{1410, 69, -735, 0}, new int[]{1410, 70, -735, 1}, new int[]{1410, 71, -735, 0},
                    new int[]{1411, 69, -735, 0}, new int[]{1411, 70, -735, 0}, new int[]{1411, 71, -735, 0}),
                    new BlockPos(1410, 69, -737), 0f, new BlockPos(1410, 69, -733), 0f),
            // koraalgrot (x=2230-2232)
            new Deur("koraalgrot", true, "koraal", false, List.of(
                    new int[]{2230, 71, -598, 0}, new int[]{2230, 72, -598, 0}, new int[]{2230, 73, -598, 0},
                    new int[]{2231, 71, -598, 0}, new int[]{2231, 71, -597, 0}, new int[]{2231, 72, -598, 0}, new int[]{2231, 72, -597, 1}, new int[]{2231, 73, -598, 0}, new int[]{2231, 73, -597, 0},
                    new int[]{2232, 71, -597, 0}, new int[]{2232, 71, -596, 0}, new int[]{2232, 72, -597, 0}, new int[]{2232, 72, -596, 0}, new int[]{2232, 73, -597, 0}, new int[]{2232, 73, -596, 0}),
                    new BlockPos(2230, 71, -596), -135f, new BlockPos(2232, 71, -598), -135f),
            // koraalgrot, zegel-deur (x=2267)
            new Deur("koraalgrot", false, "koraal", false, List.of(
                    new int[]{2267, 51, -573, 0}, new int[]{2267, 51, -572, 0}, new int[]{2267, 51, -571, 0},
                    new int[]{2267, 52, -573, 0}, new int[]{2267, 52, -572, 0}, new int[]{2267, 52, -571, 0},
                    new int[]{2267, 53, -573, 0}, new int[]{2267, 53, -572, 0}, new int[]{2267, 53, -571, 0}),
                    new BlockPos(2270, 51, -572), 90f, new BlockPos(2232, 71, -598), 135f, true),
            // wolkengrot, luik (y=204)
            new Deur("wolkengrot", true, "wolk", true, List.of(
                    new int[]{2489, 204, -521, 2}, new int[]{2489, 204, -520, 2}, new int[]{2489, 204, -519, 2},
                    new int[]{2490, 204, -522, 2}, new int[]{2490, 204, -521, 2}, new int[]{2490, 204, -520, 2}, new int[]{2490, 204, -519, 2}, new int[]{2490, 204, -518, 2},
                    new int[]{2491, 204, -523, 2}, new int[]{2491, 204, -522, 2}, new int[]{2492, 204, -523, 2}, new int[]{2492, 204, -522, 2}, new int[]{2493, 204, -523, 2}, new int[]{2493, 204, -522, 2},
                    new int[]{2494, 204, -522, 2}, new int[]{2494, 204, -521, 2}, new int[]{2494, 204, -520, 2}, new int[]{2494, 204, -519, 2}, new int[]{2494, 204, -518, 2},
                    new int[]{2495, 204, -521, 2}, new int[]{2495, 204, -520, 2}, new int[]{2495, 204, -519, 2}),
                    new BlockPos(2494, 205, -520), 90f, new BlockPos(2492, 199, -517), 0f),
            // zoutgrot (z=-523)
            new Deur("zoutgrot", true, "zout", false, List.of(
                    new int[]{3873, 50, -523, 0}, new int[]{3873, 51, -523, 0}, new int[]{3873, 52, -523, 0}, new int[]{3873, 53, -523, 0},
                    new int[]{3874, 50, -523, 0}, new int[]{3874, 51, -523, 1}, new int[]{3874, 52, -523, 0}, new int[]{3874, 53, -523, 0},
                    new int[]{3875, 50, -523, 0}, new int[]{3875, 51, -523, 0}, new int[]{3875, 52, -523, 0}, new int[]{3875, 53, -523, 0}),
                    new BlockPos(3874, 50, -521), -180f, new BlockPos(3874, 50, -526), -180f),
            // kopermijn (z=-2413)
            new Deur("kopermijn", true, "koper", false, List.of(
                    new int[]{3688, 54, -2413, 0}, new int[]{3688, 55, -2413, 0}, new int[]{3688, 56, -2413, 0}, new int[]{3688, 57, -2413, 0}, new int[]{3688, 58, -2413, 0},
                    new int[]{3689, 54, -2413, 0}, new int[]{3689, 55, -2413, 0}, new int[]{3689, 56, -2413, 0}, new int[]{3689, 57, -2413, 0}, new int[]{3689, 58, -2413, 0},
                    new int[]{3690, 54, -2413, 0}, new int[]{3690, 55, -2413, 1}, new int[]{3690, 56, -2413, 0}, new int[]{3690, 57, -2413, 0}, new int[]{3690, 58, -2413, 0},
                    new int[]{3691, 54, -2413, 0}, new int[]{3691, 55, -2413, 0}, new int[]{3691, 56, -2413, 0}, new int[]{3691, 57, -2413, 0}, new int[]{3691, 58, -2413, 0},
                    new int[]{3692, 54, -2413, 0}, new int[]{3692, 55, -2413, 0}, new int[]{3692, 56, -2413, 0}, new int[]{3692, 57, -2413, 0}, new int[]{3692, 58, -2413, 0}),
                    new BlockPos(3690, 55, -2410), -180f, new BlockPos(3690, 52, -2419), -180f));
}
