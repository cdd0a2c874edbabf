package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

/** De contour van een wapen. binnen() zegt of een pixel van het
 *  32×32-raster binnen de vorm valt; dat wordt per vorm eenmalig
 *  uitgerekend. */
public enum WapenVorm {

    SCHILD,
    ROND,
    HART,
    KAAS,
    SPITS;

    /**
     * Filled by the static block below, which runs after all constants exist.
     */
    private final boolean[] binnen = new boolean[Wapen.N * Wapen.N];

    /** De naam in kleine letters, zoals in de codec. */
    public String id() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }


    /** Valt pixel (x, y) binnen deze vorm? Punt (0, 0) linksboven. */
    public boolean binnen(int x, int y) {
        // x and y must lie in 0..31. x = 32 reads (0, y + 1) instead of failing.
        return binnen[y * Wapen.N + x];
    }

    static {
        for (WapenVorm vorm : values()) {
            for (int y = 0; y < Wapen.N; y++) {
                for (int x = 0; x < Wapen.N; x++) {
                    // This samples pixel centres: x = 0 gives dx = -15.5, and x = 31 gives 15.5.
                    vorm.binnen[y * Wapen.N + x] = vorm.bevat(x + 0.5 - Wapen.N / 2.0, y + 0.5);
                }
            }
        }
    }

    /** Ligt het punt binnen de vorm? dx is de afstand tot het midden in de
     *  breedte, y22 de hoogte vanaf de bovenkant. */
    private boolean bevat(double dx, double y22) {
        double a = Math.abs(dx);
        // Only KAAS depends on the sign of dx; the other shapes are mirror-symmetric.
        return switch (this) {
            // Recht bovenstuk, daaronder een elliptisch afgeronde onderkant.
            case SCHILD -> y22 < 14.0 ? (a < 15.0 && y22 > 0.6)
                    : a < 15.0 * Math.sqrt(Math.max(0.0, 1.0 - Math.pow((y22 - 14.0) / 17.2, 2.0)));
            // Een cirkel.
            case ROND -> dx * dx + (y22 - 16.0) * (y22 - 16.0) < 240.25;
            // Twee bollen boven, naar onder toe spits.
            case HART -> y22 < 12.0
                    ? (a - 7.7) * (a - 7.7) + (y22 - 9.6) * (y22 - 9.6) < 68.89000000000001
                    || (a < 7.7 && y22 > 6.0)
                    : a < 15.8 * (1.0 - Math.max(0.0, y22 - 11.0) / 20.6);
            // Een schuine bovenkant, een gat erin en links een uitsparing.
            case KAAS -> {
                if (y22 > 30.6 || dx > 15.0) yield false;
                // The top slopes down to the left: y22 > 4 at dx = 15, and y22 > 14.2 at dx = -15.
                yield y22 > 4.0 + (15.0 - dx) * 0.34
                        && !((dx - 2.0) * (dx - 2.0) + (y22 - 8.0) * (y22 - 8.0) < 9.5)
                        && y22 > (dx < -13.0 ? 16 : 0);
            }
            // Rechte zijkanten, onderaan een punt.
            case SPITS -> y22 < 1.0 ? false
                    : y22 < 18.0 ? a < 14.2
                    : a < 14.2 * (1.0 - (y22 - 18.0) / 13.6);
        };
    }

    /** De vorm bij deze naam; onbekend geeft SCHILD. */
    public static WapenVorm van(String id) {
        // null or an unknown name gives SCHILD, which then encodes back as "schild".
        for (WapenVorm vorm : values()) {
            if (vorm.id().equals(id)) {
                return vorm;
            }
        }
        return SCHILD;
    }

    /** De vorm op deze index, rondlopend. */
    public static WapenVorm van(int index) {
        // The index wraps both ways: -1 gives SPITS, and 5 gives SCHILD.
        return WapenVorm.values()[Math.floorMod(index, WapenVorm.values().length)];
    }
}
