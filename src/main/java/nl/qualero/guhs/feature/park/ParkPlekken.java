package nl.qualero.guhs.feature.park;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Templatenamen van het park en plekken binnen die templates. */
public final class ParkPlekken {
    private ParkPlekken() {}

    /**
     * These names are compared against an Identifier's path, so they carry no namespace. The
     * positions below are relative to their template.
     */
    public static final String PLEIN = "knabbelpark/plein";
    public static final String BEELDENTUIN = "knabbelpark/beeldentuin";
    public static final String HERTENKOOI = "knabbelpark/hertenkooi";
    public static final String PARKWACHTER = "knabbelpark/parkwachter";

    /** Plek van de reisguh op het plein. */
    public static final BlockPos REISGUH = new BlockPos(16, 2, 16);

    public static final float REISGUH_YAW = 0f;

    /** Plek van de parkwachter. */
    public static final BlockPos WACHTER = new BlockPos(8, 2, 7);

    public static final float WACHTER_YAW = -90f;

    /** Plek van de kooi-verzorger bij de hertenkooi. */
    public static final BlockPos VERZORGER = new BlockPos(3, 2, 15);

    public static final float VERZORGER_YAW = 180f;

    /** De herten in de hertenkooi. */
    public static final BlockPos HERT_1 = new BlockPos(10, 2, 10);
    public static final BlockPos HERT_2 = new BlockPos(13, 2, 14);
    public static final BlockPos HERT_3 = new BlockPos(15, 2, 9);
    /**
     * All three lie inside KOOI_MIN..KOOI_MAX: x values 10, 13 and 15 fall within 7..17, and z
     * values 10, 14 and 9 within 5..17.
     */
    public static final List<BlockPos> HERTEN = List.of(HERT_1, HERT_2, HERT_3);

    /** Hoeken van de hertenkooi. */
    public static final BlockPos KOOI_MIN = new BlockPos(7, 2, 5);
    /**
     * The box spans y 2..4. VERZORGER, at x 3, lies outside it.
     */
    public static final BlockPos KOOI_MAX = new BlockPos(17, 4, 17);
}
