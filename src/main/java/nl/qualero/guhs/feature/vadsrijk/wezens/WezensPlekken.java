package nl.qualero.guhs.feature.vadsrijk.wezens;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Kaart-plekken van de wezens: wandelpaden, vijvers, knoopkamers, gangen en het bergpad.
 * Elk pad is een reeks waypoints {x, z}.
 */
public final class WezensPlekken {

    private WezensPlekken() {
    }

    /** Kaart-coördinaat met vaste Y 65. */
    private static BlockPos p(int x, int z) {
        // Every point made here has Y 65, whatever the ground height.
        return new BlockPos(x, 65, z);
    }

    /** Plek uit {@link WereldPlekken}, verschoven in x en z. */
    private static BlockPos w(String id, int dx, int dz) {
        // Only x and z are shifted; Y comes from the named place.
        return WereldPlekken.plek(id).offset(dx, 0, dz);
    }

    // ── Wandelpaden ──
    // Naam → waypoints {x, z}; PAD_NAMEN[i] hoort bij PADEN[i].
    private static final String[] PAD_NAMEN = {
            "weide", "woud", "grotten", "grotten2", "grotten3", "grotten4", "berg",
            "weide2", "weide3", "slijm", "slijm2", "woud2",
            "druip", "brug", "haven", "zuid"};
    /**
     * Must stay the same length and order as PAD_NAMEN. Branches start on a waypoint of another
     * path, such as {-260, -300} from "grotten", so the paths join up.
     */
    private static final int[][][] PADEN = {
            // weide
            {{30, -40}, {90, -40}, {220, -80}, {300, -20}, {360, 30}, {374, 90}},
            // woud
            {{-60, 20}, {-130, 20}, {-220, 40}, {-350, 120}, {-430, 230}, {-300, 340}},
            // grotten
            {{-60, -70}, {-110, -120}, {-180, -220}, {-260, -300}, {-300, -220}},
            // grotten2
            {{-260, -300}, {-420, -300}},
            // grotten3
            {{-260, -300}, {-180, -360}, {-180, -480}},
            // grotten4
            {{-260, -300}, {-380, -400}, {-460, -460}},
            // berg
            {{119, -219}, {140, -270}, {190, -330}, {240, -375}, {290, -385}, {330, -366}},
            // weide2
            {{220, -80}, {230, -130}, {330, -200}},
            // weide3
            {{360, 30}, {480, -80}, {515, -222}},
            // slijm, slijm2
            {{374, 90}, {410, 200}, {455, 362}},
            {{410, 200}, {330, 260}, {300, 262}},
            // woud2
            {{-220, 40}, {-300, -40}, {-420, 40}, {-496, -27}},
            // druip
            {{-180, -360}, {-109, -493}},
            // brug
            {{30, -100}, {70, -112}, {120, -150}, {151, -181}},
            // haven
            {{10, 100}, {20, 130}, {80, 180}, {100, 300}, {95, 400}, {92, 470}},
            // zuid
            {{100, 300}, {160, 375}},
    };

    /** Alle wandelpaden, op naam, in vaste volgorde. */
    public static java.util.Map<String, int[][]> allePaden() {
        // LinkedHashMap keeps the PAD_NAMEN order. The arrays are the same objects as in PADEN,
        // not copies.
        java.util.Map<String, int[][]> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < PAD_NAMEN.length; i++) m.put(PAD_NAMEN[i], PADEN[i]);
        return m;
    }

    /** Breedte van het pad: het bergpad is breder. */
    public static double padBreedte(String naam) {
        // Only the exact name "berg" gets the wider path.
        return naam.equals("berg") ? 4.5 : 2.8;
    }

    /** De paden bij de gegeven namen, in de volgorde van de namen. */
    public static java.util.List<int[][]> paden(String... namen) {
        // Unknown names are skipped, and a name given twice yields its path twice.
        java.util.List<int[][]> uit = new java.util.ArrayList<>();
        for (String n : namen) {
            for (int i = 0; i < PAD_NAMEN.length; i++) {
                if (PAD_NAMEN[i].equals(n)) uit.add(PADEN[i]);
            }
        }
        return uit;
    }

    // ── KAARTPUNTEN — vijvers en de plekken van de bazen ────────────────────
    /** Vijvers: {x, z, straal}. */
    public static final int[][] VIJVERS = {
            {330, -70, 30}, {470, 160, 25}, {250, 260, 22}, {520, 40, 20}, {300, 120, 14}};
    /** Arena van de koning en de slaapheuvel: {x, z, straal}. */
    public static final int[] ARENA_KONING = {410, 90, 44};
    public static final int[] SLAAPHEUVEL = {300, 300, 50};

    /** Vaste plekken van de moederklodders. */
    public static final BlockPos[] MOEDERKLODDER = {p(230, 40), p(560, -240)};

    /** De knoopkamers: {x, top-y, z, straal}. */
    public static final int[][] KNOPEN = {
            {-320, 52, -300, 11}, {-400, 48, -380, 12}, {-260, 50, -420, 10}, {-460, 46, -470, 9}};

    /** Grotingangen {x, z}. */
    public static final int[][] GROT_INGANGEN = {{-300, -220}, {-420, -300}, {-180, -360}};

    /** Gang tussen twee punten; {@link #punt} slingert er zijdelings omheen. */
    public record Gang(double ax, double ay, double az, double bx, double by, double bz) {
        public double lengte() {
            return Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        }
        /**
         * t runs from 0 at a to 1 at b. At t = 1/6, sin(π/2) = 1 gives the full 5-block sideways
         * swing, and at both ends the swing is 0.
         */
        public int[] punt(double t) {
            // Clamping to 1 avoids dividing by zero when a and b coincide. Because the full 3D
            // length is used, sloped gangs swing a little less than 5 blocks sideways.
            double L = Math.max(1, lengte());
            double w = Math.sin(t * Math.PI * 3) * 5; // kleine slinger
            double x = ax + (bx - ax) * t + w * (bz - az) / L;
            double y = ay + (by - ay) * t;
            double z = az + (bz - az) * t - w * (bx - ax) / L;
            // x and z are rounded and y is floored.
            return new int[]{(int) Math.round(x), (int) Math.floor(y), (int) Math.round(z)};
        }
    }

    /** Vloerhoogte van een knoopkamer. */
    public static int knoopVoet(int[] k) {
        // For example, {-320, 52, -300, 11} gives 52 - (int) 7.7 + 1 = 46.
        return k[1] - (int) (k[3] * 0.7) + 1;
    }

    public static java.util.List<Gang> gangen() {
        java.util.List<Gang> uit = new java.util.ArrayList<>();
        // Van elke grotingang naar zijn knoop.
        for (int i = 0; i < 3; i++) {
            // Entrances 1 to 3 pair with KNOPEN[0] to KNOPEN[2]; KNOPEN[3] gets no entrance gang.
            BlockPos in = WereldPlekken.plek("grot_ingangen." + (i + 1));
            int[] k = KNOPEN[i];
            // The direction runs from the knoop to the entrance, so the gang starts 7 blocks
            // outside the entrance. The clamp to 1 guards against a zero distance.
            double L0 = Math.max(1, Math.hypot(in.getX() - k[0], in.getZ() - k[2]));
            double bx = in.getX() + (in.getX() - k[0]) / L0 * 7;   // 7 blokken voorbij de ingang
            double bz = in.getZ() + (in.getZ() - k[2]) / L0 * 7;
            uit.add(new Gang(bx, in.getY() + 1, bz, k[0], knoopVoet(k) + 2, k[2]));
        }
        // Tussen de knopen.
        int[][] paren = {{0, 1}, {1, 2}, {1, 3}, {0, 2}};
        // Knoop 3 is only linked through knoop 1.
        for (int[] pr : paren) {
            int[] a = KNOPEN[pr[0]], b = KNOPEN[pr[1]];
            uit.add(new Gang(a[0], knoopVoet(a) + 2, a[2], b[0], knoopVoet(b) + 2, b[2]));
        }
        return uit;
    }

    // ── Bergpad ──────
    // Volgt het pad "berg"; de hoogte stijgt lineair van voet tot top.
    public static final int[][] BERGPAD = PADEN[6];
    public static final int TEMPEL_PLATEAU = 151; // plateau-vloer
    public static final int BERG_TOP = 144;       // de piek
    /**
     * This is evaluated once, when the class loads; 72 is used when the place "fossielbrug.naar"
     * is unknown.
     */
    public static final int BERG_VOET = WereldPlekken.plek("fossielbrug.naar") != null
            ? WereldPlekken.plek("fossielbrug.naar").getY() - 1 : 72; // net onder de fossielbrug, anders 72

    /** Hoogte op fractie {@code f} (0=voet → 1=top), lineair naar de piek. */
    public static double bergY(double f) {
        // f is clamped to 0 to 1. With a foot at 72, f = 0.5 gives 72 + 72 × 0.5 = 108.
        return BERG_VOET + (BERG_TOP - BERG_VOET) * Math.max(0, Math.min(1, f));
    }

    /** Punt {x, z} op het bergpad, {@code langs} blokken vanaf de start. */
    public static int[] bergPunt(double langs) {
        // This walks the segments until the running length reaches langs. Beyond the end it
        // returns the last waypoint, and a negative langs extends back before the first one. For
        // example, the first segment is about √3042 ≈ 55.2 blocks long.
        double acc = 0;
        for (int i = 0; i + 1 < BERGPAD.length; i++) {
            double ax = BERGPAD[i][0], az = BERGPAD[i][1];
            double dx = BERGPAD[i + 1][0] - ax, dz = BERGPAD[i + 1][1] - az;
            double L = Math.hypot(dx, dz);
            if (acc + L >= langs) {
                double t = (langs - acc) / L;
                return new int[]{(int) Math.round(ax + t * dx), (int) Math.round(az + t * dz)};
            }
            acc += L;
        }
        return BERGPAD[BERGPAD.length - 1];
    }

    /** Hoe ver (x, z) langs het bergpad ligt, gemeten vanaf de start. */
    public static double bergLangs(double x, double z) {
        // Each point is projected onto every segment and the nearest projection wins; on a tie the
        // earlier segment is kept.
        double best = Double.MAX_VALUE, uit = 0, acc = 0;
        for (int i = 0; i + 1 < BERGPAD.length; i++) {
            double ax = BERGPAD[i][0], az = BERGPAD[i][1];
            double dx = BERGPAD[i + 1][0] - ax, dz = BERGPAD[i + 1][1] - az;
            double L = Math.hypot(dx, dz);
            double t = Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / (L * L)));
            double d = Math.hypot(x - (ax + t * dx), z - (az + t * dz));
            if (d < best) { best = d; uit = acc + t * L; }
            acc += L;
        }
        return uit;
    }

    /** Tempelridders en een sporenpriester bij de voorhal van de zwamtempel. */
    public static final BlockPos[] TEMPELRIDDER = {w("zwamtempel_voorhal", -9, 0), w("zwamtempel_voorhal", 9, 0)};
    public static final BlockPos[] SPORENPRIESTER = {w("zwamtempel_voorhal", 0, -3)};
    public static final BlockPos KAMPKLODDER = VadsrijkZones.kamp(70, 87, 1052);
}
