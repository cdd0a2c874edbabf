package nl.qualero.guhs.feature.vadsrijk.zone8.kerker;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * Vaste plekken van de kerker.
 *
 * <ul>
 *   <li>{@link #ZAAL_A}: Deurwachters</li>
 *   <li>{@link #ZAAL_B}: Kruimelwacht</li>
 *   <li>{@link #HAL}: De Lege Harnas</li>
 *   <li>{@link #LIFT}: lift uit de hal</li>
 * </ul>
 */
public final class Z8KerkerPlekken {

    private Z8KerkerPlekken() {
    }

    /** Doos van de kerker. */
    public static final int MIN_X = 5270, MAX_X = 5390, MIN_Y = 8, MAX_Y = 60, MIN_Z = -360, MAX_Z = -240;

    public static final BlockPos ZAAL_A = new BlockPos(5285, 49, -312);
    public static final BlockPos ZAAL_B = new BlockPos(5285, 40, -257);
    public static final BlockPos HAL = new BlockPos(5330, 30, -300);
    public static final int R_A = 12, R_B = 12, R_HAL = 18;

    public static final BlockPos POORT_VOOR = new BlockPos(5328, 60, -312);
    public static final BlockPos POORT_ACHTER = new BlockPos(5323, 60, -312);

    /** Wakkerplekken van de zalen. */
    public static final BlockPos WAKKER_A = new BlockPos(5300, 49, -312);
    public static final BlockPos WAKKER_B = new BlockPos(5285, 40, -273);
    public static final BlockPos WAKKER_HAL = new BlockPos(5330, 30, -268);
    public static final BlockPos LIFT = new BlockPos(5330, 30, -320);
    public static final BlockPos LIFT_LUIK = new BlockPos(5337, 60, -317);
    public static final BlockPos LIFT_VAT = new BlockPos(5338, 60, -316);

    /** De ruine boven de kerker, uit de wereldplekken of anders een vaste plek. */
    public static final BlockPos BOVEN = Z8WereldPlekken.ALLE.getOrDefault("z8_kroonruine",
            new BlockPos(5330, 68, -278));

    /** Verschuivingen (x, z) van de stoelen ten opzichte van {@link #HAL}. */
    public static final List<int[]> STOELEN = List.of(
            new int[]{-2, 5}, new int[]{5, -2}, new int[]{5, 2},
            new int[]{-5, -2}, new int[]{-5, 2}, new int[]{2, 5},
            new int[]{-2, -5}, new int[]{2, -5});

    public static final BlockPos MARKER = new BlockPos(5270, 46, -312);

    public static final BlockPos SJABLOON = new BlockPos(5270, 27, -327);

    /**
     * The box includes the MAX block: for example, x from 5270 up to but not including 5391. Above
     * y 59.4, only the corridor x 5296–5324, z -314 to -310 counts, and only below y 65.
     */
    public static boolean in(double x, double y, double z) {
        return !(x < MIN_X) && !(x >= MAX_X + 1) && !(z < MIN_Z) && !(z >= MAX_Z + 1) && !(y < MIN_Y)
                // Boven y=59.4 telt alleen de gang bij de poort nog mee.
                && (y < 59.4 || (y < 65 && x < 5325 && x >= 5296 && z >= -314 && z < -309));
    }

    /** Middenonder van stoel {@code i} in de hal. */
    public static Vec3 stoel(int i) {
        // i must be 0 to 7, the size of STOELEN, or get throws. Example: stoel(0) gives HAL offset
        // by (-2, 5), which is (5328, 30, -295), so (5328.5, 30, -294.5).
        int[] o = STOELEN.get(i);
        return Vec3.atBottomCenterOf(HAL.offset(o[0], 0, o[1]));
    }
}
