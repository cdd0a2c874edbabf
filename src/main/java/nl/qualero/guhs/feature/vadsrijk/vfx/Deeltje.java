package nl.qualero.guhs.feature.vadsrijk.vfx;

import java.util.Locale;

/**
 * Eigen deeltjes-soorten: eerste sprite-cel, aantal beelden, zwaarte, rem en
 * levensduur.
 */
public enum Deeltje {
    /**
     * Cells run on without gaps: each entry starts at the previous cel plus beelden. A new entry
     * would start at 29.
     */
    STER(0, 4, -0.002, 0.90, 18),
    PLUIS(4, 4, +0.006, 0.93, 34),
    VONK(8, 2, +0.030, 0.92, 14),
    SLIJM(10, 2, +0.050, 0.95, 22),
    SPOOR(12, 2, -0.004, 0.94, 40),
    KRISTAL(14, 2, +0.045, 0.96, 26),
    HONING(16, 2, +0.040, 0.97, 30),
    CONFETTI(18, 2, +0.020, 0.92, 40),
    HART(20, 2, -0.010, 0.93, 30),
    ROOK(22, 2, -0.006, 0.92, 32),
    VEER(24, 2, +0.008, 0.90, 40),
    BLAD(26, 2, +0.012, 0.90, 40),
    GLOED(28, 1, 0.0, 0.85, 10);

    /** Eerste beeld op de atlas. */
    public final int cel;
    /** Aantal beelden in de sprite. */
    public final int beelden;
    public final double zwaarte;
    public final double rem;
    public final int leven;

    Deeltje(int cel, int beelden, double zwaarte, double rem, int leven) {
        this.cel = cel;
        this.beelden = beelden;
        this.zwaarte = zwaarte;
        this.rem = rem;
        this.leven = leven;
    }

    /** Leest een naam; onbekend valt terug op STER. */
    public static Deeltje van(String naam) {
        try {
            // Locale.ROOT keeps the uppercasing independent of the system language. A null name
            // throws before the catch is reached.
            return valueOf(naam.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return STER;
        }
    }
}
