package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7WereldPlekken;

/** De raid-toren: wáár elke verdieping staat, op vaste offsets van één anker. */
public final class Z7RaidPlekken {
    public static final int VERDIEPINGEN = 3;
    public static final int VERDIEPING = 12;       // blokken verticaal per verdieping
    public static final int STRAAL = 21;           // straal van de arena

    public static final BlockPos TEMPLATE_MIN = new BlockPos(-25, -14, -25);

    /** Startplek, offset (x, z) van het anker. */
    public static final int[] START = {-6, 0};
    public static final double START_R = 3.2;
    /** Uitgang, offset (x, z) van het anker. */
    public static final int[] UITGANG = {-20, 0};

    /** Lampen in een ring rond het midden. */
    public static final int LAMPEN = 16;
    public static final double LAMP_R = 22.0;
    public static final int LAMP_Y = 5;

    /** Posters in een ring rond het midden. */
    public static final int POSTERS = 8;
    public static final double POSTER_R = 21.0;

    /** Toeters in een ring op verdieping 2. */
    public static final double TOETER_R = 20.0;
    public static final int TOETER_Y = 3;

    public static final double PLATFORM_R = 15.0;

    /** Test-haak: anker/poort overschrijven. Null = de plekken uit de wereld. */
    @Nullable public static BlockPos testAnker;
    @Nullable public static BlockPos testPoort;

    private Z7RaidPlekken() {
    }

    private static BlockPos wereld(String id, int x, int y, int z) {
        BlockPos b = Z7WereldPlekken.plek(id);
        // Falls back to these fixed coordinates when the world has no spot with this id.
        return b != null ? b : new BlockPos(x, y, z);
    }

    /** Het anker van de toren, afgeleid van de omroep-plek (x − 4, vaste hoogte 15). */
    public static BlockPos anker() {
        if (testAnker != null) return testAnker;
        BlockPos o = wereld("wijstoren_omroep", 3752, 97, -1990);
        // Only x and z follow the omroep spot; the Y is always 15, whatever the spot's height.
        return new BlockPos(o.getX() - 4, 15, o.getZ());
    }

    public static BlockPos poort() {
        return testPoort != null ? testPoort : wereld("wijstoren", 3748, 64, -1971);
    }

    /** Staat de positie in het vak vlak bij de poort? */
    public static boolean bijPoort(double x, double y, double z) {
        BlockPos d = poort();
        // A box relative to the gate: x in [-2, 3), z in [-6, -2), y in [0.5, 6).
        return x >= d.getX() - 2 && x < d.getX() + 3 && z >= d.getZ() - 6 && z < d.getZ() - 2
                && y >= d.getY() + 0.5 && y < d.getY() + 6;
    }

    public static BlockPos buiten() {
        return poort();
    }

    /** Hoogte van verdieping k t.o.v. het anker (1 = ankerhoogte, daarboven elke VERDIEPING). */
    public static int dy(int k) {
        // dy(1) = 0, dy(3) = 24, and dy(0) = -12, one floor below the anchor.
        return VERDIEPING * (k - 1);
    }

    /** Middelpunt van verdieping k. */
    public static BlockPos midden(int k) {
        return anker().offset(0, dy(k), 0);
    }

    public static BlockPos landing(int k) {
        return anker().offset(25, dy(k), 1);
    }

    /** De zes blokken (2 breed, 3 hoog) van de poort op verdieping k. */
    public static BlockPos[] poortBlokken(int k) {
        BlockPos a = anker();
        BlockPos[] l = new BlockPos[6];
        int i = 0;
        for (int x = 28; x <= 29; x++)
            for (int y = 1; y <= 3; y++)
                l[i++] = a.offset(x, dy(k) + y, 2);
        return l;
    }

    public static Vec3 start() {
        // The start and the exit both sit at floor 0, 12 blocks under the anchor.
        return Vec3.atBottomCenterOf(anker().offset(START[0], dy(0), START[1]));
    }

    public static BlockPos uitgang() {
        return anker().offset(UITGANG[0], dy(0), UITGANG[1]);
    }

    /** Een punt op de ring van verdieping k onder hoek `hoek` (radialen, 0 = +X). */
    public static Vec3 ring(int k, double r, double hoek) {
        BlockPos m = midden(k);
        // The y is the floor's own height, without any vertical offset.
        return new Vec3(m.getX() + 0.5 + Math.cos(hoek) * r, m.getY(),
                m.getZ() + 0.5 + Math.sin(hoek) * r);
    }

    static int rond(double v) {
        // Rounds half up: 2.5 gives 3, and -2.5 gives -2.
        return (int) Math.floor(v + 0.5);
    }

    /** Hoek van lamp i, een halve stap verschoven. */
    public static double lampHoek(int i) {
        // The 16 lamps are 22.5° apart with the first at 11.25°, so no lamp lies on an axis.
        return i * Math.PI * 2.0 / LAMPEN + Math.PI / LAMPEN;
    }

    public static BlockPos lamp(int k, int i) {
        double a = lampHoek(i);
        // For example, lamp 0: cos(11.25°)·22 ≈ 21.6 rounds to 22, and sin·22 ≈ 4.3 rounds to 4.
        return anker().offset(rond(Math.cos(a) * LAMP_R), dy(k) + LAMP_Y,
                rond(Math.sin(a) * LAMP_R));
    }

    /** Hoek van poster i, een halve stap verschoven. */
    public static double posterHoek(int i) {
        return i * Math.PI * 2.0 / POSTERS + Math.PI / POSTERS;
    }

    public static Vec3 poster(int k, int i) {
        double a = posterHoek(i);
        BlockPos m = midden(k);
        return new Vec3(m.getX() + 0.5 + Math.cos(a) * POSTER_R, m.getY() + 2.6,
                m.getZ() + 0.5 + Math.sin(a) * POSTER_R);
    }

    /** Acht toeterstanden op verdieping 2. */
    public static double toeterHoek(int i) {
        return i * Math.PI * 2.0 / 8 + Math.PI / 8;
    }

    public static Vec3 toeter(int i) {
        double a = toeterHoek(i);
        BlockPos m = midden(2);
        return new Vec3(m.getX() + 0.5 + Math.cos(a) * TOETER_R, m.getY() + TOETER_Y,
                m.getZ() + 0.5 + Math.sin(a) * TOETER_R);
    }

    /** Ligt de positie binnen de grenzen van de toren? */
    public static boolean inToren(double x, double y, double z) {
        BlockPos a = anker();
        double dx = x - a.getX(), dz = z - a.getZ(), dy = y - a.getY();
        // The x range reaches further on the +X side (to 35) than the others, which takes in the
        // landing and gate at x offsets 25..29. The y range is -15 up to 3·12+9 = 45.
        return dx >= -26 && dx <= 35 && dz >= -26 && dz <= 26
                && dy >= -15 && dy <= VERDIEPINGEN * VERDIEPING + 9;
    }

    /** Op welke verdieping (0 = onder de eerste, 1..3) staat hij? -1 buiten de toren. */
    public static int verdieping(double x, double y, double z) {
        if (!inToren(x, y, z)) return -1;
        double dy = y - anker().getY();
        return Math.max(0, Math.min(VERDIEPINGEN,
                (int) Math.floor((dy + VERDIEPING + 2.0) / VERDIEPING)));
    }

    /** Binnen straal 21 van het midden van verdieping k, en binnen de arenahoogte. */
    public static boolean inArena(int k, double x, double y, double z) {
        BlockPos m = midden(k);
        double dx = x - (m.getX() + 0.5), dz = z - (m.getZ() + 0.5);
        double dy = y - m.getY();
        // 441 is STRAAL squared. The top floor is allowed 17 blocks of height and the others 10,
        // the same values handed to Arena.
        return dx * dx + dz * dz <= 441 && dy > -2 && dy < (k == VERDIEPINGEN ? 17 : 10);
    }
}
