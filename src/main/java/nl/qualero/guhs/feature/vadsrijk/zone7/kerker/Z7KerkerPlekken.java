/*
 * Holds the fixed coordinates, levels and bounds of the zone-7 dungeon and the copper mine, plus a
 * few geometry helpers that read them. Most rooms are anchored through Z7WereldPlekken.plek by id
 * and fall back to a hard-coded position when that lookup returns null. All anchors are static
 * finals, so they are resolved once, when the class initialises. inKerker and inMijn test a point
 * against the two boxes. luikCellen and gangPunt build the hatch ring around the spiral and walk
 * the gear corridor.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/**
 * Vaste plekken en grenzen van de kerker en de kopermijn in zone 7.
 */
public final class Z7KerkerPlekken {

    // ---- Niveaus ----
    public static final int Y0 = 64;          // tegelvlak
    public static final int LAAG_A = 55;       // Kerkerhart
    public static final int LAAG_B = 45;       // Tandwielgang
    public static final int LAAG_C = 28;       // De Guhkern
    public static final int VOORKAMER_Y = 36;  // voorkamer van de kern

    /** De hele kerkerbox. */
    public static final int MIN_X = 3786, MAX_X = 3892;
    /**
     * MAX_Y is Y0 - 1 = 63, so the box stops one block under the tile plane. MIN_Y 24 still
     * reaches below LAAG_C (28).
     */
    public static final int MIN_Y = 24,   MAX_Y = Y0 - 1;
    public static final int MIN_Z = -1964, MAX_Z = -1868;

    // ---- Ankers: uit Z7WereldPlekken, anders de reservepositie ----
    private static BlockPos p(String id, BlockPos reserve) { BlockPos b = Z7WereldPlekken.plek(id); return b != null ? b : reserve; }

    /**
     * The fallback sits at Y0 + 3 = 67, above the tile plane. It is used only when no
     * "kerker_ingang" place is known.
     */
    public static final BlockPos INGANG = p("kerker_ingang", new BlockPos(3840, Y0 + 3, -1921));
    /**
     * Unlike most rooms, AANKOMST, REUZENRAD and KERN are not anchored and always use these
     * coordinates.
     */
    public static final BlockPos AANKOMST = new BlockPos(3840, LAAG_A, -1919);
    public static final int SPIRAAL_X = 3839, SPIRAAL_Z = -1925;
    /**
     * The height of the hatch blocks that luikCellen returns.
     */
    public static final int LUIK_Y = 66;
    public static final BlockPos KETELZAAL = p("kerker_ketelzaal", new BlockPos(3810, LAAG_A, -1924));
    public static final BlockPos DRUKKAMER = p("kerker_drukkamer", new BlockPos(3864, LAAG_A, -1926));
    public static final BlockPos RADERKAMER = p("kerker_raderkamer", new BlockPos(3798, LAAG_B, -1918));
    public static final BlockPos WERKHOEK = p("kerker_werkhoek", new BlockPos(3866, LAAG_B, -1936));
    public static final BlockPos REUZENRAD = new BlockPos(3826, LAAG_B, -1946);
    public static final BlockPos VOORKAMER = p("kerker_voorkamer", new BlockPos(3812, VOORKAMER_Y, -1950));
    public static final BlockPos KERN = new BlockPos(3840, LAAG_C, -1924);
    public static final BlockPos KERNHAL = p("kerker_kernhal", new BlockPos(3840, LAAG_C, -1912));
    public static final BlockPos KERNLIFT = p("kerker_kernlift", new BlockPos(3874, LAAG_C, -1924));
    public static final BlockPos BOVEN_PLEIN = p("centrale_plein", new BlockPos(3840, Y0, -1866));

    // ---- Arena's ----
    public static final int KETEL_STRAAL = 12;
    public static final int DRUK_STRAAL = 9;
    public static final int RADER_STRAAL = 9;
    /**
     * These are room radii. Z7KerkerRegistry builds the ketel arena with KETEL_STRAAL + 2 = 14 and
     * the kern arena with KERN_STRAAL + 1 = 18. It uses RADER_STRAAL unchanged.
     */
    public static final int KERN_STRAAL = 17;

    /** De zes ketels in de ketelzaal. */
    public static final java.util.List<BlockPos> KETELS = java.util.List.of(
            new BlockPos(3798, LAAG_A, -1930), new BlockPos(3810, LAAG_A, -1932), new BlockPos(3822, LAAG_A, -1930),
            new BlockPos(3798, LAAG_A, -1916), new BlockPos(3810, LAAG_A, -1914), new BlockPos(3822, LAAG_A, -1916));

    /** De vier haken rond de kern, diagonaal op een straal van 10.6. */
    public static final java.util.List<net.minecraft.world.phys.Vec3> HAKEN;
    static {
        // The hooks are placed at 45, 135, 225 and 315 degrees around the centre of the KERN
        // block. For k = 0, cos and sin of 45° times 10.6 are about 7.5, which gives roughly
        // (3848.0, 28, -1916.0).
        java.util.List<net.minecraft.world.phys.Vec3> h = new java.util.ArrayList<>();
        for (int k = 0; k < 4; k++) {
            double a = Math.toRadians(45 + k * 90);
            h.add(new net.minecraft.world.phys.Vec3(3840.5 + Math.cos(a) * 10.6, LAAG_C, -1923.5 + Math.sin(a) * 10.6));
        }
        // List.copyOf makes HAKEN unmodifiable after the static block.
        HAKEN = java.util.List.copyOf(h);
    }
    /**
     * LAAG_C + 5 gives the blanket height 33.
     */
    public static final int DEKEN_Y = LAAG_C + 5;
    public static final double DEKEN_R = 3.6;

    /** Uitgangen van de drukkamer. */
    public static final Vec3 DRUK_UIT_A = new Vec3(3870.5, LAAG_A, -1921.5), DRUK_UIT_B = new Vec3(3878.5, LAAG_A, -1913.5);

    /** Punten van de tandwielgang, in looprichting. */
    public static final List<Vec3> TANDWIELGANG = List.of(new Vec3(3880.5, LAAG_B, -1905.5),
            new Vec3(3876.5, LAAG_B, -1891.5), new Vec3(3860.5, LAAG_B, -1881.5), new Vec3(3840.5, LAAG_B, -1877.5),
            new Vec3(3820.5, LAAG_B, -1881.5), new Vec3(3804.5, LAAG_B, -1893.5), new Vec3(3798.5, LAAG_B, -1909.5));

    // ============================================================================================
    //  DE KOPERMIJN
    // ============================================================================================

    public static final int STATION_X0 = 3682, STATION_X1 = 3698;
    public static final int STATION_Z0 = -2430, STATION_Z1 = -2416;
    public static final int STATION_Y = 52;
    public static final String MIJN = "kopermijn";               // naam van de mijn
    public static final net.minecraft.core.BlockPos MIJN_INGANG = p("kopermijn_ingang", new net.minecraft.core.BlockPos(3690, Y0 + 1, -2386));
    public static final net.minecraft.core.BlockPos MIJN_BINNEN = new net.minecraft.core.BlockPos(3690, STATION_Y, -2419);

    /**
     * The door lies three blocks past STATION_Z1, at z = -2413.
     */
    public static final int DEUR_Z = STATION_Z1 + 3;

    // ---- Schacht en kooi ----
    public static final int SCHACHT_X = 3690, SCHACHT_Z = -2436;
    /**
     * These are half-widths measured from the shaft centre, so the shaft spans 9 blocks and the
     * cage spans 7.
     */
    public static final int SCHACHT_HALF = 4, KOOI_HALF = 3;

    // ---- De haltes van de kooi ----
    public static final int[] STOP_Y = {51, 41, 30, 19, 6};
    /**
     * Each index matches the same index in STOP_Y. The last stop (y 6) has -1, meaning no side.
     */
    public static final int[] STOP_KANT = {0, 1, 2, 3, -1};              // 0=N(-z) 1=O(+x) 2=Z(+z) 3=W(-x), -1=geen
    /** De galerij bij een halte, of null als die halte er geen heeft. */
    @Nullable public static BlockPos galerij(int stop) {
        // Stops 1 to 3 have a gallery 14 blocks from the shaft centre, one block above the stop
        // height. For example, stop 1 gives (3704, 42, -2436). Stop 0, stop 4 and any other value
        // give null.
        return switch (stop) {
            case 0 -> null;
            case 1 -> new BlockPos(SCHACHT_X + 14, STOP_Y[1] + 1, SCHACHT_Z);   // oost
            case 2 -> new BlockPos(SCHACHT_X - 14, STOP_Y[2] + 1, SCHACHT_Z);   // west
            case 3 -> new BlockPos(SCHACHT_X, STOP_Y[3] + 1, SCHACHT_Z - 14);   // noord
            default -> null;
        };
    }
    /** De boorput onder de laatste halte. */
    public static BlockPos boorput() { return new BlockPos(SCHACHT_X, STOP_Y[4] + 1, SCHACHT_Z); }
    /**
     * The radius around boorput(), which itself is one block above the last stop, at y 7.
     */
    public static final int BOORPUT_STRAAL = 13;

    /**
     * Both are fixed positions: the crack at LAAG_C + 3 = 31 and the chamber at LAAG_C - 8 = 20.
     */
    public static final net.minecraft.core.BlockPos SCHEUR = new net.minecraft.core.BlockPos(3667, LAAG_C + 3, -2441);
    public static final net.minecraft.core.BlockPos GUHRAD_KAMER = new net.minecraft.core.BlockPos(3656, LAAG_C - 8, -2441);

    /** De hele Kopermijn. */
    public static final int MIJN_X0 = 3640, MIJN_X1 = 3726;
    /**
     * The mine box runs from y 1 up to STATION_Y + 8 = 60.
     */
    public static final int MIJN_Y0 = 1,   MIJN_Y1 = STATION_Y + 8;
    /**
     * The z range ends at STATION_Z1 + 2 = -2414.
     */
    public static final int MIJN_Z0 = -2470, MIJN_Z1 = STATION_Z1 + 2;

    public static boolean inKerker(double x, double y, double z) {
        // Comparing against MAX + 1 with < counts every fractional position inside the last block.
        // For example, x 3892.9 is inside and 3893.0 is outside.
        return x >= MIN_X && x < MAX_X + 1 && y >= MIN_Y && y < MAX_Y + 1 && z >= MIN_Z && z < MAX_Z + 1;
    }

    /** De luikblokken rond de spiraal, zonder het middelste 3x3-vak. */
    public static List<BlockPos> luikCellen() {
        // Walks a 5x5 square at LUIK_Y and skips its middle 3x3. That leaves the 16 border blocks.
        List<BlockPos> l = new ArrayList<>();
        for (int x = 3838; x <= 3842; x++) {
            for (int z = -1926; z <= -1922; z++) {
                boolean kern = x >= 3839 && x <= 3841 && z >= -1925 && z <= -1923;
                if (!kern) {
                    l.add(new BlockPos(x, LUIK_Y, z));
                }
            }
        }
        return l;
    }

    public static boolean inMijn(double x, double y, double z) {
        // Uses the same half-open test as inKerker, so the whole of each last block counts.
        return x >= MIJN_X0 && x < MIJN_X1 + 1 && y >= MIJN_Y0 && y < MIJN_Y1 + 1 && z >= MIJN_Z0 && z < MIJN_Z1 + 1;
    }

    /** Punt en richting op de tandwielgang bij t in [0,1]. */
    public static net.minecraft.world.phys.Vec3[] gangPunt(double t) {
        // Adds up the straight-line lengths between consecutive corridor points to get the total
        // path length.
        double totaal = 0;
        for (int i = 1; i < TANDWIELGANG.size(); i++) totaal += TANDWIELGANG.get(i).distanceTo(TANDWIELGANG.get(i - 1));
        // t is scaled to a distance along that length. t 0 gives the first point and t 1 gives the
        // last.
        double doel = t * totaal;
        for (int i = 1; i < TANDWIELGANG.size(); i++) {
            net.minecraft.world.phys.Vec3 a = TANDWIELGANG.get(i - 1), b = TANDWIELGANG.get(i);
            double l = b.distanceTo(a);
            // The last segment takes any leftover distance. Capping f at 1 means t above 1 stops
            // at the final point. A negative t gives a negative f on the first segment, which
            // places the point before the start. For example, the first segment runs (-4, 0, 14),
            // about 14.56 long.
            if (doel <= l || i == TANDWIELGANG.size() - 1) {
                double f = Math.min(1.0, doel / l);
                // Element 0 is the interpolated position. Element 1 is the unit direction of the
                // segment it lies on, not a smoothed tangent.
                return new net.minecraft.world.phys.Vec3[]{a.lerp(b, f), b.subtract(a).normalize()};
            }
            doel -= l;
        }
        // Reached only if TANDWIELGANG had fewer than two points. It then returns the first point
        // facing +z.
        return new net.minecraft.world.phys.Vec3[]{TANDWIELGANG.get(0), new net.minecraft.world.phys.Vec3(0, 0, 1)};
    }
}
