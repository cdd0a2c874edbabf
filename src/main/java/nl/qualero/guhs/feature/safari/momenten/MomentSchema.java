package nl.qualero.guhs.feature.safari.momenten;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.qualero.guhs.feature.safari.ParkData;

public final class MomentSchema {

    public enum Soort { VOEDERTIJD, PRAATJE, NACHTSAFARI, PARADE }

    /** Eén geplande gebeurtenis binnen een dag. */
    public record Moment(Soort soort, String zone, int van, int tot) {
        public boolean bezig(int tijd) { return tijd >= van && tijd < tot; }
    }

    // ── De dagindeling ──────────────────────────────────────────────────────

    /** Lengte van een dag in ticks. */
    public static final int DAG = 24_000;

    /** Hoe lang een voedertijd of praatje duurt. */
    public static final int DUUR = 900;

    /** Hoe ruim van tevoren een moment aangekondigd wordt. */
    public static final int VOORUIT = 3_600;

    /** Begin van de parade. */
    public static final int PARADE_VAN = 8_700;

    /** Lengte van de parade. */
    public static final int PARADE_DUUR = 1_800;

    public static final int MELDING = 1_200;

    /** Begintijden van de twee praatjes per dag. */
    public static final int[] PRAATJES = {6_000, 9_600};

    /** Tijdvak van de nachtsafari, op elke derde dag. */
    public static final int NACHT_VAN = 13_500;
    public static final int NACHT_TOT = 22_500;

    /** Eerste voedertijd, gemeten vanaf de dagstart. */
    private static final int VOEDER_DAGSTART = 1_400;

    public static final Map<String, String> VOEDER_SOORT = Map.ofEntries(
            Map.entry("entree", "geitje"),
            Map.entry("savanne", "olifant"),
            Map.entry("delta", "nijlpaard"),
            Map.entry("regenwoud", "orang_oetan"),
            Map.entry("bamboe", "reuzenpanda"),
            Map.entry("ijskust", "pinguin"),
            Map.entry("oertijd", "mammoet"),
            Map.entry("europa", "otter"),
            Map.entry("australie", "kangoeroe"));

    /** Wanneer de voedertijd van een zone begint: na de eerste voedertijd telkens 1250 ticks
     * verder per zone in de volgorde van het park. */
    public static int voederStart(String zone) {
        // An unknown zone gets index -1, clamped to 0, so it shares the first zone's start. The
        // zone at index 2 starts at 1400 + 2·1250 = 3900.
        int i = Math.max(0, ParkData.ZONE_NAMEN.indexOf(zone));
        return VOEDER_DAGSTART + i * 1250;
    }

    /** Welke zone een praatje krijgt; de eerste zone doet nooit mee. */
    public static String praatjeZone(long dag, int s) {
        int n = ParkData.ZONE_NAMEN.size() - 1;
        // The result is 1 + (0..n-1), so index 0 is never picked. floorMod keeps negative days in
        // range. Fewer than two zones makes n zero, and floorMod then throws ArithmeticException.
        return ParkData.ZONE_NAMEN.get(1 + Math.floorMod(dag * 2L + s, n));
    }

    public static boolean nachtsafariNacht(long dag) {
        // floorMod keeps every third day for negative days too; day 0 has a nachtsafari.
        return Math.floorMod(dag, 3L) == 0L;
    }

    public static boolean nachtsafari(long dag, int tijd) {
        return nachtsafariNacht(dag) && tijd >= NACHT_VAN && tijd < NACHT_TOT;
    }

    /** Drie op de vier nachten verschijnt het noorderlicht. */
    public static boolean noorderlichtNacht(long dag) {
        return Math.floorMod(dag, 4L) != 3L;
    }

    /** De nacht loopt van zonsondergang tot de volgende ochtend. */
    public static boolean nacht(int tijd) {
        return tijd >= 13_000 && tijd < 23_000;
    }

    /** De hele agenda van deze dag, gesorteerd op begintijd. */
    public static List<Moment> dag(long dag) {
        List<Moment> uit = new ArrayList<>();
        for (String zone : ParkData.ZONE_NAMEN) {
            int v = voederStart(zone);
            uit.add(new Moment(Soort.VOEDERTIJD, zone, v, v + DUUR));
        }
        for (int s = 0; s < PRAATJES.length; s++) {
            uit.add(new Moment(Soort.PRAATJE, praatjeZone(dag, s), PRAATJES[s], PRAATJES[s] + DUUR));
        }
        uit.add(new Moment(Soort.PARADE, "ijskust", PARADE_VAN, PARADE_VAN + PARADE_DUUR));
        if (nachtsafariNacht(dag)) {
            uit.add(new Moment(Soort.NACHTSAFARI, "", NACHT_VAN, NACHT_TOT));
        }
        // List.sort is stable, so moments with equal start times keep the order they were added
        // in.
        uit.sort((a, b) -> Integer.compare(a.van(), b.van()));
        return uit;
    }

    /** Loopt de parade op deze tijd? */
    public static boolean parade(int tijd) {
        return tijd >= PARADE_VAN && tijd < PARADE_VAN + PARADE_DUUR;
    }

    /** Momenten die straks beginnen, binnen de aankondigingstermijn - ook die van na
     * middernacht, met hun tijd een dag opgeschoven. */
    public static List<Moment> aankondigen(long dag, int tijd) {
        List<Moment> uit = new ArrayList<>();
        for (Moment m : dag(dag)) {
            // The window is [van - VOORUIT, van). A praatje at 6000 is announced from 2400 through
            // 5999.
            if (tijd >= m.van() - VOORUIT && tijd < m.van()) uit.add(m);
        }
        // Only when the window passes the day's end. Next-day moments are shifted by DAG so they
        // compare with tijd: at 22000, a 1400 start becomes 25400, and 25400 - 3600 = 21800 ≤
        // 22000.
        if (tijd + VOORUIT > DAG) {
            for (Moment m : dag(dag + 1)) {
                if (m.van() + DAG - VOORUIT <= tijd) {
                    uit.add(new Moment(m.soort(), m.zone(), m.van() + DAG, m.tot() + DAG));
                }
            }
        }
        return uit;
    }

    private MomentSchema() {}

    // ── Wie er jarig is ──────────────────────────────────────────────────

    /** Kiest elke dag één soort die jarig is. Berekend uit de dag, niet bijgehouden. */
    public static String jarig(long realDag, List<String> soorten) {
        if (soorten.isEmpty()) return "";
        // Sorting a copy leaves the caller's list untouched and makes the pick depend only on the
        // day and the set of names.
        List<String> s = new ArrayList<>(soorten);
        s.sort(String::compareTo);      // de volgorde van de invoer doet er niet toe
        return s.get(Math.floorMod(realDag * 7L + 3L, s.size()));
    }

    // ── De klok ─────────────────────────────────────────────────────────────

    /** Tijd als **uu:mm**; tick 0 is **06:00**. */
    public static String klok(int tijd) {
        // 1000 ticks make one hour, shifted by six hours: 6000 gives 12:00, and 18000 wraps to
        // 00:00.
        int min = (int) ((tijd / (double) DAG * 24 * 60 + 6 * 60) % (24 * 60));
        return String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
    }


}
