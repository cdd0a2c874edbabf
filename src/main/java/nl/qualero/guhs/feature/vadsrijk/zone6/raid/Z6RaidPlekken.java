package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Alle posities van de raid-toren, afgeleid van één anker en de hoogte van de
 * verdiepingen.
 */
public final class Z6RaidPlekken {

    /** Hoogteverschil tussen twee verdiepingen. */
    public static final int VERDIEPING = 12;
    /** De straal van een arena. */
    public static final int STRAAL = 21;

    /** De minimumhoek van het raid-template. */
    public static final net.minecraft.core.BlockPos TEMPLATE_MIN =
            new net.minecraft.core.BlockPos(-25, -14, -25);

    /** Offsets t.o.v. het anker van de twee platen. */
    public static final int[][] PLATEN = {{-12, 0}, {12, 0}};
    /**
     * Radius around a plate's block centre. Its check is not in this class.
     */
    public static final double PLAAT_R = 2.6;
    /** Offset t.o.v. het anker van de startplek. */
    public static final int[] START = {-6, 0};
    /**
     * Radius around the start point. Its check is not in this class.
     */
    public static final double START_R = 3.2;
    /** Offset t.o.v. het anker van de uitgang. */
    public static final int[] UITGANG = {-20, 0};

    private Z6RaidPlekken() {
    }

    /** Lazy: de wereld-plekken worden pas bij de eerste aanroep via reflectie opgezocht. */
    private static boolean gezocht;
    @Nullable
    private static java.lang.reflect.Method wereldPlek;

    /** De wereld-plek met deze naam uit Z6WereldPlekken, of null als die er niet is. */
    @Nullable
    public static net.minecraft.core.BlockPos wereld(String naam) {
        // The flag is set before the lookup, so a failed lookup is never retried; later calls fall
        // back to the fixed coordinates.
        if (!gezocht) {
            gezocht = true;
            try {
                Class<?> pl = Class.forName("nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken");
                wereldPlek = pl.getMethod("plek", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                wereldPlek = null;
            }
        }
        // Also reached when Z6WereldPlekken is absent or has no plek(String).
        if (wereldPlek == null) {
            return null;
        }
        try {
            Object uit = wereldPlek.invoke(null, naam);
            if (uit instanceof net.minecraft.core.BlockPos pos) {
                return pos;
            }
            // plek may return a BlockPos or an int[] of at least three coordinates. Any other
            // result, or an exception, yields null.
            if (uit instanceof int[] c && c.length >= 3) {
                return new net.minecraft.core.BlockPos(c[0], c[1], c[2]);
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A position from the world lookup wins over the fixed coordinate.
     */
    private static net.minecraft.core.BlockPos plekOrDefault(String naam, int x, int y, int z) {
        var w = wereld(naam);
        return w != null ? w : new net.minecraft.core.BlockPos(x, y, z);
    }

    /** Het anker: testAnker, anders de wereld-plek `raid_toren_binnen`, anders de vaste
     *  coördinaat. */
    public static net.minecraft.core.BlockPos anker() {
        // Every position below derives from this, so setting testAnker moves the whole tower.
        return testAnker != null ? testAnker
                : plekOrDefault("raid_toren_binnen", 4140, 16, -688);
    }

    /** Vast anker voor tests (null = wereld-plek of vaste coördinaat). */
    @Nullable
    public static net.minecraft.core.BlockPos testAnker;

    /** Vaste poort voor tests (null = wereld-plek of vaste coördinaat). */
    @Nullable
    public static net.minecraft.core.BlockPos testPoort;

    /** De poort: testPoort, anders de wereld-plek `raid_toren_poort`, anders de vaste
     *  coördinaat. */
    public static net.minecraft.core.BlockPos poort() {
        if (testPoort != null) {
            return testPoort;
        }
        net.minecraft.core.BlockPos b = wereld("raid_toren_poort");
        if (b != null) {
            return b;
        }
        return new net.minecraft.core.BlockPos(4123, 71, -688);
    }

    /** Ligt dit punt vlak bij de poort? */
    public static boolean bijPoort(double x, double y, double z) {
        net.minecraft.core.BlockPos p = poort();
        // The box covers x from gate-1 to gate+4 (exclusive), y from gate-1 to gate+4, and z
        // within 5 of the gate's block centre.
        return x >= p.getX() - 1 && x < p.getX() + 4
                && Math.abs(z - (p.getZ() + 0.5)) < 5.0
                && y >= p.getY() - 1 && y < p.getY() + 4;
    }

    /** Het buitenpunt: zonder testpoort de wereld-plek `raid_toren_buiten` als die niet bij de
     *  poort ligt, anders vier blokken naast de poort (x-4). */
    public static net.minecraft.core.BlockPos buiten() {
        // A test gate skips the world lookup, so tests never pick up a world exit point.
        net.minecraft.core.BlockPos b = testPoort != null ? null : wereld("raid_toren_buiten");
        // A world point inside the gate zone is rejected so the exit point never lies in that
        // zone.
        if (b != null && !bijPoort(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)) {
            return b;
        }
        // Gate x-4, tested at its block centre (gate-3.5), lies below the zone's lower x bound of
        // gate-1, so this fallback is always outside the zone.
        return poort().offset(-4, 0, 0);
    }

    /**
     * Floor 1 sits at anchor height. Example: floor 0 is 12 below the anchor and floor 4 is 36
     * above it.
     */
    public static int dy(int verdiep) {
        return VERDIEPING * (verdiep - 1);
    }

    /** Het middelpunt van verdieping k. */
    public static net.minecraft.core.BlockPos midden(int verdiep) {
        return anker().offset(0, dy(verdiep), 0);
    }

    /** De landingsplek van verdieping k. */
    public static net.minecraft.core.BlockPos landing(int verdiep) {
        return anker().offset(25, dy(verdiep), 1);
    }

    /** De zes poortblokken (2 breed, 3 hoog) van verdieping k. */
    public static net.minecraft.core.BlockPos[] poortBlokken(int verdiep) {
        net.minecraft.core.BlockPos a = anker();
        net.minecraft.core.BlockPos[] uit = new net.minecraft.core.BlockPos[6];
        int i = 0;
        // x-major order: indices 0-2 are x=28 and indices 3-5 are x=29, each at y 1..3 above the
        // floor and z+2.
        for (int x = 28; x <= 29; x++) {
            for (int y = 1; y <= 3; y++) {
                uit[i++] = a.offset(x, dy(verdiep) + y, 2);
            }
        }
        return uit;
    }

    /** De wereldpositie van plaat i op verdieping 1. */
    public static Vec3 plaat(int i) {
        // Plates always lie on floor 1, at anchor height.
        return Vec3.atBottomCenterOf(anker().offset(PLATEN[i][0], dy(1), PLATEN[i][1]));
    }

    /**
     * dy(0) = -12, so the start point is on the ground floor, below the anchor.
     */
    public static Vec3 start() {
        return Vec3.atBottomCenterOf(anker().offset(START[0], dy(0), START[1]));
    }

    /** De uitgang op de begane grond. */
    public static net.minecraft.core.BlockPos uitgang() {
        return anker().offset(UITGANG[0], dy(0), UITGANG[1]);
    }

    /** Een punt op afstand straal en onder hoek rond het midden van verdieping k. */
    public static net.minecraft.world.phys.Vec3 ring(int verdiep, double straal, double hoek) {
        // hoek is in radians. The point sits at floor height, measured from the block centre.
        net.minecraft.core.BlockPos mid = midden(verdiep);
        return new net.minecraft.world.phys.Vec3(
                mid.getX() + 0.5 + Math.cos(hoek) * straal, mid.getY(),
                mid.getZ() + 0.5 + Math.sin(hoek) * straal);
    }

    /** Valt dit punt in de toren? */
    public static boolean inToren(double x, double y, double z) {
        net.minecraft.core.BlockPos a = anker();
        double dx = x - a.getX();
        double dz = z - a.getZ();
        double dy = y - a.getY();
        // Box relative to the anchor: x -26..35, z -26..26, y -15..53. It reaches one block past
        // TEMPLATE_MIN on x, y and z.
        return dx >= -26 && dx <= 35 && dz >= -26 && dz <= 26
                && dy >= -15 && dy <= 53;
    }

    /** De verdieping van dit punt (0..4, 0 = begane grond), -1 als het niet in de toren valt. */
    public static int verdieping(double x, double y, double z) {
        if (!inToren(x, y, z)) {
            return -1;
        }
        // The +2 makes each floor begin two blocks below its level. Example: anchor-2 gives 12/12,
        // floor 1; anchor-13 gives floor 0. Values outside 0..4 are clamped.
        int uit = (int) Math.floor((y - anker().getY() + 12.0 + 2.0) / VERDIEPING);
        return Math.max(0, Math.min(4, uit));
    }

    /** Ligt dit punt in de arena van verdieping k (binnen de straal en de hoogteband)? */
    public static boolean inArena(int verdiep, double x, double y, double z) {
        net.minecraft.core.BlockPos mid = midden(verdiep);
        double dx = x - (mid.getX() + 0.5);
        double dz = z - (mid.getZ() + 0.5);
        double dy = y - mid.getY();
        // Horizontal distance squared up to 441 (21²) from the block centre. Height runs from
        // above -2 to below 10, or below 16 on the taller floor 4.
        return dx * dx + dz * dz <= STRAAL * STRAAL
                && dy > -2 && dy < (verdiep == 4 ? 16 : 10);
    }
}
