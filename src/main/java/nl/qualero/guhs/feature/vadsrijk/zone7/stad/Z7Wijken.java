package nl.qualero.guhs.feature.vadsrijk.zone7.stad;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.contra.VadswattAnkers;

/**
 * Indeling van zone 7 in wijken. Ligt een plek bij een machine-anker van een wijk, dan
 * wint die wijk; elders beslist de plattegrond rond het middelpunt (3840, -1920).
 */
public final class Z7Wijken {

    private Z7Wijken() {}

    /** Namen van de wijken 0..4. */
    public static final List<String> WIJKEN = List.of(
            "ambacht", "haven", "uitvinder", "station", "platteland");

    public static final int AMBACHT = 0, HAVEN = 1, UITVINDER = 2, STATION = 3,
            PLATTELAND = 4, HOEDEN = 5, MARKT = 6, CENTRALE = 7, BUITEN = -1;

    /** Machineniveau: 0 uit, 1 half, 2 vol. */
    public static final int UIT = 0, HALF = 1, VOL = 2;

    /** Stralen vanaf het middelpunt (3840, -1920). */
    static final double PLEIN_R = 62, RING0 = 126, RING1 = 136;

    /** Omtrek van het ommuurde deel, relatief aan het middelpunt. */
    private static final double[][] MUUR = {
            {188, 229}, {150, 229}, {110, 229}, {70, 229}, {34, 229}, {0, 229},
            {-34, 229}, {-70, 229}, {-110, 229}, {-146, 229}, {-176, 236}, {-204, 222},
            {-222, 190}, {-221, 150}, {-221, 110}, {-221, 70}, {-221, 30}, {-221, -10},
            {-221, -50}, {-221, -90}, {-214, -140}, {-194, -180}, {-156, -216}, {-110, -238},
            {-56, -251}, {0, -257}, {56, -252}, {112, -240}, {166, -214}, {205, -178},
            {229, -138}, {241, -100}, {249, -50}, {251, 0}, {247, 50},
            {237, 100}, {216, 150}};

    /** Wijkindex uit de wijknaam; onbekend → -1. */
    public static int index(String wijk) {
        return WIJKEN.indexOf(wijk.toLowerCase(Locale.ROOT));
    }

    /** Ligt de plek in zone 7? */
    public static boolean inZone(double x, double z) {
        return x >= 3520.0 && x < 4480.0
                && z >= -2496.0 && z < -1600.0;
    }

    /** Welke wijk deze plek heeft, of {@link #BUITEN} buiten de zone. */
    public static int wijk(double x, double z) {
        // Points outside the zone return before the anchor check, so a machine anchor never claims
        // a spot outside zone 7.
        if (!inZone(x, z)) return BUITEN;
        // Machines horen bij hun eigen wijk.
        int m = machineWijk(x, z);
        if (m != -1) return m;
        // Converts to coordinates relative to the centre (3840, -1920); subtracting -1920 adds
        // 1920 to z.
        return plan(x - 3840.0, z - -1920.0);
    }

    /**
     * Wijk volgens de plattegrond, met lx/lz relatief aan het middelpunt: buiten de muur
     * haven of platteland, in de kern de centrale, dan een golvende ring met hoeden en markt,
     * en daarbuiten vier kwadranten.
     */
    static int plan(double lx, double lz) {
        double r = Math.hypot(lx, lz);
        // Angle in degrees, normalised to 0..360, with 0 along +x and 90 along +z.
        double a = (Math.toDegrees(Math.atan2(lz, lx)) + 360) % 360;
        // Adds a wobble of at most ±11 degrees that depends on r, so borders between districts
        // wave. The sum can leave 0..360.
        a += 7 * Math.sin(r / 21.0 + 1.3) + 4 * Math.sin(r / 9.0);
        // Brings the wobbled angle back into 0..360. For example, 359 plus a wobble of 5 gives
        // 364, which becomes 4 and falls under STATION.
        double aa = (a % 360 + 360) % 360;
        // The wall test comes before the radius tests, so nothing outside the wall is ever
        // CENTRALE, HOEDEN or MARKT.
        if (!binnen(lx, lz)) return lz > 180 && Math.abs(lx) < 320 ? HAVEN : PLATTELAND;
        if (r < 64) return CENTRALE;
        // The ring border swings between 121 and 131 with five bulges around the circle. The
        // unnormalised a is fine here because sine repeats every 360 degrees.
        double rb = RING0 + 5 * Math.sin(Math.toRadians(a) * 5 + 0.7);
        if (r < rb) return aa > 180 ? HOEDEN : MARKT;
        // Quadrants: 0..90 is STATION, 90..180 HAVEN, 180..270 AMBACHT, and 270..360 UITVINDER.
        return aa >= 270 ? UITVINDER : aa < 90 ? STATION : aa < 180 ? HAVEN : AMBACHT;
    }

    /** Ray-casting tegen de muur. */
    static boolean binnen(double x, double z) {
        boolean in = false;
        // j trails i, so the first pass pairs the last and first corners and closes the wall.
        for (int i = 0, j = MUUR.length - 1; i < MUUR.length; j = i++) {
            double xi = MUUR[i][0], zi = MUUR[i][1], xj = MUUR[j][0], zj = MUUR[j][1];
            // Even-odd rule: each wall edge crossed to the right of the point flips the result.
            // The check (zi > z) != (zj > z) skips horizontal edges, so the division never has zj
            // == zi.
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) in = !in;
        }
        return in;
    }

    /** Welke wijk bij een anker hoort (op ankerId), of -1 als het bij geen wijk hoort. */
    public static int groep(String ankerId) {
        if (ankerId.startsWith("raderkade") || ankerId.equals("vadsschroef")
                || ankerId.equals("raderlift")) return HAVEN;
        if (ankerId.equals("stormvanger") || ankerId.equals("hemelorrery")) return UITVINDER;
        if (ankerId.startsWith("windvlieger") || ankerId.equals("zonnekroon")) return PLATTELAND;
        if (ankerId.equals("stoomgeisers") || ankerId.equals("stoomcarrousel")
                || ankerId.equals("guhrad") || ankerId.equals("klokspits")) return CENTRALE;
        return -1;
    }

    /** Wijk van het eerste anker waarvan de plek binnen de afmetingen ligt, anders -1. */
    static int machineWijk(double x, double z) {
        // When squares overlap, the first matching anchor in ALLE decides.
        for (VadswattAnkers.Anker a : VadswattAnkers.ALLE) {
            int g = groep(a.id());
            if (g == -1) continue;
            var s = a.soort();
            // straal uit de afmetingen van de soort, hoogstens 16; de vadsschroef krijgt 8 extra in z
            int r = Math.min(16, Math.max(Math.max(-s.x0, s.x1), Math.max(-s.z0, s.z1)));
            if (Math.abs(x - a.pos().getX()) <= r
                    && Math.abs(z - a.pos().getZ()) <= r + (s == ContraSoort.VADSSCHROEF ? 8 : 0))
                return g;
        }
        return -1;
    }

    /** Het effectieve machineniveau voor een wijk, gegeven het getelde {@code licht[wijk]}. */
    public static int niveau(int w, int[] licht, boolean vol) {
        if (w == -1) return VOL;                 // buiten de zone werkt altijd alles
        if (vol) return VOL;
        // Without vol, inner districts get at most HALF; licht needs at least five entries.
        return w <= PLATTELAND ? Math.min(HALF, licht[w]) : UIT;   // hoeden, markt en centrale: uit
    }

    /** Wijknaam; null als de index niet in {@link #WIJKEN} ligt. */
    @Nullable
    public static String naam(int w) {
        return w >= 0 && w < WIJKEN.size() ? WIJKEN.get(w) : null;
    }

    /** Afstand van het midden van het blok tot het middelpunt. */
    public static double straal(BlockPos p) {
        // The +0.5 measures from the block's centre; block (3840, -1920) gives about 0.707.
        return Math.hypot(p.getX() + 0.5 - 3840.0, p.getZ() + 0.5 - -1920.0);
    }
}
