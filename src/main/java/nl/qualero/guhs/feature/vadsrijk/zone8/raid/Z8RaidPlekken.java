package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;

/**
 * De raidweek — de plek waar anker en maatvoering van de burcht staan.
 */
public final class Z8RaidPlekken {
    /** Het vaste anker van de burcht. */
    public static final int X = -12_000;
    public static final int Y = 100;
    public static final int Z = -12_000;

    /** Halve afmetingen van het speelveld rond het vaste anker. */
    public static final int RX = 512;
    public static final int RZ = 256;

    // =====================================================================
    // De burcht
    // =====================================================================

    /** Aantal haltes. */
    public static final int HALTES = 6;

    /** Vloerhoogte per halte, t.o.v. de hoogte van het anker. */
    static final int[] VOET = {0, 0, 19, 32, 45, 58, 71};

    /** Halve afmetingen (x, z) per verdieping 2–5. */
    static final int[][] HALF = {
        null, null,
        {35, 28}, {31, 25}, {28, 23}, {25, 21},
    };

    /**
     * Snel-check: binnen het speelveld rond het vaste anker?
     */
    public static boolean in(double x, double y, double z) {
        // The y argument is ignored. The field spans 1024 blocks in x and 512 in z.
        return Math.abs(x - X) <= RX && Math.abs(z - Z) <= RZ;
    }

    /**
     * Is (x,y,z) in de burcht? Met een testanker een kubus eromheen, anders het
     * hele speelveld.
     */
    public static boolean inBurcht(double x, double y, double z) {
        if (testAnker != null) {
            // Test cube of 160 by 160 blocks, from 30 below to 110 above the test anchor, with
            // both y bounds exclusive.
            return Math.abs(x - testAnker.getX()) <= 80
                && Math.abs(z - testAnker.getZ()) <= 80
                && y > testAnker.getY() - 30 && y < testAnker.getY() + 110;
        }
        return in(x, y, z);
    }

    /** Test-haakje: vervangt het vaste anker. */
    @Nullable
    public static BlockPos testAnker;
    /** Test-haakje: vervangt de opstelplek. */
    @Nullable
    public static BlockPos testStart;

    /** Waar de burcht begint. */
    public static BlockPos anker() {
        return testAnker != null ? testAnker : new BlockPos(X, Y, Z);
    }

    /**
     * Waar je start: de opstelplek uit de wereld, anders een vaste terugval.
     */
    public static BlockPos start() {
        if (testStart != null) return testStart;
        BlockPos gezet = Z8WereldPlekken.plek("z8_opstelplaats");
        return gezet != null ? gezet : new BlockPos(5596, 70, -290);
    }

    /** Zes blokken westelijk van {@link #start()}. */
    public static BlockPos buiten() {
        return start().offset(-6, 0, 0);
    }

    /** Welk deel van de raid bij deze halte hoort. */
    public static int deel(int halte) {
        // Haltes 0 and 1 give part 1, 2 to 4 give 2, 5 gives 3, and 6 or higher give 4.
        return halte <= 1 ? 1 : (halte <= 4 ? 2 : (halte == 5 ? 3 : 4));
    }

    /** Kleine x/z-verschuiving van het midden per halte. */
    static final int[][] MIDDEN = {{0,0},{0,0},{-8, 0},{-6, 0},{-4, 0},{-3, 0},{-3, 0}};
    public static final double STRAAL = 17.0;
    public static final int ARENA = 26;

    /** Het midden van een verdieping, op de vloerhoogte van die halte. */
    public static BlockPos midden(int halte) {
        // Example: halte 2 is the anchor plus (-8, 19, 0).
        return anker().offset(MIDDEN[halte][0], VOET[halte], MIDDEN[halte][1]);
    }

    /** De vloerhoogte van deze halte. */
    public static int voet(int halte) {
        return anker().getY() + VOET[halte];
    }

    /**
     * Landingsplek per halte: voor halte 0–1 op de baan, anders bij x=+18 van
     * de verdieping.
     */
    public static BlockPos landing(int halte) {
        // Haltes 0 and 1 share one landing on the track. Halte 6 lands at z -10, the others at z
        // -9.
        return halte <= 1
            ? anker().offset(48, 0, 44)
            : anker().offset(21, VOET[halte], halte == 6 ? -10 : -9);
    }

    static boolean opBaan(double x, double y, double z) {
        BlockPos a = anker();
        double dx = Math.abs(x - a.getX());
        double dz = Math.abs(z - a.getZ());
        double dy = y - a.getY();
        // Box of ±72 in x and ±60 in z, from 4 below to 14 above the anchor.
        return dx <= 72 && dz <= 60 && dy > -4 && dy < 14;
    }

    /**
     * Zit (x,y,z) in halte {@code halte}? De hoogte bepaalt welke verdieping.
     */
    public static boolean inHalte(int halte, double x, double y, double z) {
        if (halte <= 1) return opBaan(x, y, z);
        BlockPos a = anker();
        double dx = Math.abs(x - a.getX());
        double dz = Math.abs(z - a.getZ());
        double dy = y - a.getY() - VOET[halte];
        // Halte 6 counts up to 26 above its floor, the other floors up to 11.5.
        return dx <= 36 && dz <= 29 && dy > -1.5
            && dy < (halte == 6 ? 26 : 11.5);
    }

    /**
     * Staat de speler op de vrije vloer van halte {@code halte}?
     */
    public static boolean inArena(int halte, double x, double y, double z) {
        if (halte <= 1) return opBaan(x, y, z);
        BlockPos a = anker();
        double dx = x - a.getX(), dz = z - a.getZ();
        double dy = y - a.getY() - VOET[halte];
        if (dy <= -2 || dy >= (halte == 6 ? 18 : 11.5)) return false;
        if (halte == 6) {
            // De hoek met x > 18 en z < 1.5 hoort niet bij de arena.
            return dx > -25 && dx < 25 && Math.abs(dz) < 21 && !(dx > 18 && dz < 1.5);
        }
        // x runs from one block inside the west half-width to the gate line at +18. Example for
        // halte 2: -34 < dx < 18 and |dz| < 27.
        return dx > -HALF[halte][0] + 1 && dx < 18 && Math.abs(dz) < HALF[halte][1] - 1;
    }

    /**
     * In een van de verdiepingen van het gebouw?
     */
    public static boolean inGebouw(double x, double y, double z) {
        BlockPos a = anker();
        // The 0.5 measures from the centre of the anchor block rather than its corner.
        double dx = Math.abs(x - a.getX() - 0.5);
        double dz = Math.abs(z - a.getZ() - 0.5);
        double dy = y - a.getY();
        for (int i = 2; i <= 5; i++) {
            if (dx < HALF[i][0] && dz < HALF[i][1]
                && dy > VOET[i] - 1.5 && dy < VOET[i] + 12.5) return true;
        }
        // The top floor has fixed bounds and reaches 40 blocks above its floor.
        return dx < 25.4 && dz < 21.4 && dy > VOET[6] - 1.5 && dy < VOET[6] + 40;
    }

    /** Welke halte op (x,y,z) — 0 als je nergens binnen staat. */
    public static int halteOp(double x, double y, double z) {
        if (!inBurcht(x, y, z)) return 0;
        // Halte 0 is never returned as a match; it shares the track with halte 1, so 0 only means
        // outside.
        for (int h = HALTES; h >= 1; h--) if (inHalte(h, x, y, z)) return h;
        return 0;
    }

    /**
     * De poortblokken van een verdieping: 3 breed (z=9..11) × 4 hoog op x=+18.
     */
    public static BlockPos[] poort(int halte) {
        // 3 columns × 4 rows = 12 blocks, filled z first, then y.
        BlockPos[] l = new BlockPos[12];
        int i = 0;
        for (int z = 9; z <= 11; z++) {
            for (int y = 0; y < 4; y++) l[i++] = anker().offset(18, VOET[halte] + y, z);
        }
        return l;
    }

    // =====================================================================
    // De châtelet
    // =====================================================================

    /** x-offsets van de wielen. */
    static final int[] WIELEN = {-25, -8, 8, 25};

    /** Vier wielen aan elke kant. */
    public static final int AANTAL_WIELEN = 8;

    public static Vec3 wiel(int i) {
        BlockPos a = anker();
        // Valid i is 0 to 7. i % 4 picks the x offset, and i < 4 puts the wheel at z -30,
        // otherwise at z +30.
        return new Vec3(a.getX() + WIELEN[i % 4] + 0.5, a.getY(),
            a.getZ() + 0.5 + (i < 4 ? -30 : 30));
    }

    /** Plekken (x, z) van de banden op verdieping 2. */
    static final int[][] BANDEN = {{-26,-16}, {-26,16}, {-8,-20}, {-8,20}, {8,-18}, {8,18}};

    /** Een band op de vloer van verdieping 2. */
    public static Vec3 band(int i) {
        return Vec3.atBottomCenterOf(anker().offset(BANDEN[i][0], VOET[2], BANDEN[i][1]));
    }

    /** De hendel naast een band. */
    public static Vec3 hendel(int i) {
        // The handle stands 5.5 blocks towards +x from its band.
        return band(i).add(5.5, 0, 0);
    }

    /** Plekken (x, z) van de kanonnen op verdieping 3. */
    static final int[][] KANONNEN = {{-20,-19}, {-20,19}, {-6,-19}, {-6,19}, {8,-19}, {8,19}};

    /** Een kanon op de vloer van verdieping 3. */
    public static Vec3 kanon(int i) {
        return Vec3.atBottomCenterOf(anker().offset(KANONNEN[i][0], VOET[3], KANONNEN[i][1]));
    }

    /** Stempels in een cirkel rond het midden van halte 4. */
    public static final int STEMPELS = 8;
    public static final double STEMPEL_R = 10, STEMPEL_MAAT = 2.3;

    /** Plek van stempel {@code k} op de cirkel. */
    public static Vec3 stempel(int k) {
        // Eight stamps 45° apart at radius 10. k = 0 lies towards +x and k = 2 towards +z.
        double t = k * Math.PI * 2 / STEMPELS;
        return Vec3.atBottomCenterOf(midden(4)).add(Math.cos(t) * STEMPEL_R, 0, Math.sin(t) * STEMPEL_R);
    }

    // =====================================================================
    // De raidbaan
    // =====================================================================

    public static final double BAAN_X = 56.0;
    public static final double BAAN_Z = 43.5;
    public static final double BAAN_BREED = 10.0;
    public static final double START_R = 3.4;

    static final int KARTON_X = -28;
    static final int KARTON_Y0 = 33;
    static final int KARTON_Y1 = 40;
    static final int KARTON_Z = 12;

    /** De raidbaan als gesloten rechthoek rond het anker. */
    public static List<Vec3> baan() {
        Vec3 a = Vec3.atBottomCenterOf(anker());
        // Five points, with the last repeating the first so the loop closes. The corners match
        // BAAN_X and BAAN_Z.
        return List.of(a.add(56, 0, 43.5), a.add(-56, 0, 43.5), a.add(-56, 0, -43.5),
            a.add(56, 0, -43.5), a.add(56, 0, 43.5));
    }

    /** Sprongplekken rond het anker (zuid, oost, noord). */
    public static Vec3 sprong(int i) {
        Vec3 a = Vec3.atBottomCenterOf(anker());
        return switch (i) {
            case 0 -> a.add(4, 0, 42);
            case 1 -> a.add(57, 0, 0);
            // Any i other than 0 or 1 gives the north spot.
            default -> a.add(4, 0, -42);
        };
    }

    private Z8RaidPlekken() {
    }
}
