/*
 * Assigns each block position, or each column, an index into the fixed id list IDS by asking
 * sources in a fixed priority: caves, zone 5, zones 6 to 9, the mainland shape, the sea band, the
 * zone 3 layers, and finally indexVak. IDS is built once from the base list, the zone 8 and 9
 * biome lists and the generated sea-band ids. VadsrijkBiomeSource builds its holder array in the
 * same order, so an index names the same biome in both. The zone boxes and ravine bounds are
 * filled in static blocks that run after IDS is set, because they call indexOf on it.
 */
package nl.qualero.guhs.feature.vadsrijk.biomen;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.indeling.VastelandVorm;
import nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Lagen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6Wereld;
import nl.qualero.guhs.feature.vadsrijk.zone7.wereld.Z7Wereld;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8Wereld;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Wereld;

/**
 * Alle biomen van vadsrijk en welk biome op welke positie hoort.
 */
public final class VadsrijkBiomen {

    /**
     * The order of this list fixes the first indices, and zone3Biome accepts only ids placed from
     * honingtak onward.
     */
    private static final List<String> BASIS = List.of(
            "knuffelkamp", "zwamzoet", "haven", "klodderweide", "sporenwoud", "druipgrotten",
            "kloof", "zwamtempel", "tussenland", "zee", "kandijkom", "galmhellingen",
            "knuffelmeer", "splinterkloof", "spiegelburcht", "splinterpieken", "honingtak",
            "kruinzee", "takkenbanen", "schorsstad", "wortelvelden", "wortelduister",
            "zeppelinwerf", "hart", "schemerwortel",
            "lampionhaven", "knuffeltij", "strandfeest", "bloemeneiland",
            "koraalbaai", "vliegereiland", "vuurtoreneiland",
            "pierkop", "mysterie", "schildpadeiland", "wrak", "lampionkust",
            "hoogvads_paleis", "hoogvads_universiteit", "hoogvads_academie",
            "hoogvads_markt", "hoogvads_kathedraal", "hoogvads_luchthaven",
            "hoogvads_staartpark", "hoogvads_ooggaarde", "hoogvads",
            "moeder_wolkwal",
            "grot_zwamgrot", "grot_kristalgrot", "grot_wortelgrot", "grot_koraalgrot",
            "grot_wolkengrot",
            "zijdeland_rozenkloof", "zijdeland_saffraanpoort", "zijdeland_toren",
            "zijdeland_moederoase", "zijdeland_ruinedal", "zijdeland_zoutvlakte",
            "zijdeland_palmenkloven", "zijdeland_roze_duinen", "zijdeland",
            "vadswatt_proefveld", "vadswatt_kopermijn", "vadswatt_stad",
            "vadswatt_hoeves", "vadswatt_oever", "vadswatt",
            "vl_niemandsland", "vl_paradijs", "vl_paradijsbergen", "vl_kieszone_a",
            "vl_kieszone_b", "vl_kieszone_c", "vl_kleine_zone", "vl_keizerrijk");

    /** De vaste tabel: per id de index. */
    public static final List<String> IDS = metZeeband(Stream.of(BASIS,
            Z8Wereld.BIOMEN,
            Z9Wereld.BIOMEN)
            .flatMap(List::stream).toList());

    /**
     * These are cached indices; each one relies on its string being present in BASIS.
     */
    public static final int ZEE = IDS.indexOf("zee");
    public static final int KLOOF = IDS.indexOf("kloof");
    public static final int TUSSENLAND = IDS.indexOf("tussenland");

    /** De lijn van de kloof; alles binnen KLOOF_STRAAL ervan is kloof. */
    private static final int[][] KLOOF_LIJN = {
            {40, -130}, {100, -170}, {170, -230}, {240, -300}, {280, -350}, {360, -260}, {450, -220}
    };
    /**
     * The ravine is 24 blocks wide on each side of the line, so any point within 24 blocks of a
     * segment counts.
     */
    private static final int KLOOF_STRAAL = 24;
    private static final int KLOOF_MIN_X, KLOOF_MAX_X, KLOOF_MIN_Z, KLOOF_MAX_Z;
    static {
        // This computes the bounding box of the line widened by the radius; for the points above
        // that is x -16..474 and z -374..-106.
        int a = Integer.MAX_VALUE, b = Integer.MIN_VALUE, c = Integer.MAX_VALUE, d = Integer.MIN_VALUE;
        for (int[] p : KLOOF_LIJN) {
            a = Math.min(a, p[0]); b = Math.max(b, p[0]);
            c = Math.min(c, p[1]); d = Math.max(d, p[1]);
        }
        KLOOF_MIN_X = a - KLOOF_STRAAL; KLOOF_MAX_X = b + KLOOF_STRAAL;
        KLOOF_MIN_Z = c - KLOOF_STRAAL; KLOOF_MAX_Z = d + KLOOF_STRAAL;
    }

    /**
     * Both bounds are inclusive; index is a position in IDS.
     */
    private record Doos(int minX, int minZ, int maxX, int maxZ, int index) {
        boolean bevat(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
    }

    /** Uitzonderingen: het gebied heet anders dan het biome dat het verzorgt. */
    static String zone2Biome(String gebied) {
        // Any area id starting with kandijkom maps to kandijkom, and an id unknown to IDS becomes
        // splinterpieken; for example, "z2_kandijkom_oost" gives "kandijkom".
        String id = gebied.startsWith("z2_") ? gebied.substring(3) : gebied;
        if (id.startsWith("kandijkom")) return "kandijkom";
        return IDS.contains(id) ? id : "splinterpieken";
    }

    /** Uitzonderingen: het gebied heet anders dan het biome dat het verzorgt; onbekende ids worden schemerwortel. */
    static String zone3Biome(String gebied) {
        String id = gebied.startsWith("z3_") ? gebied.substring(3) : gebied;
        if (id.startsWith("honingtak")) return "honingtak";
        if (id.equals("stamspiraal")) return "schorsstad";
        // Only ids at or after honingtak in IDS are kept, so an earlier base id such as "zee"
        // becomes schemerwortel.
        return IDS.contains(id) && IDS.indexOf(id) >= IDS.indexOf("honingtak") ? id : "schemerwortel";
    }

    private static final Doos[] ZONE2;
    private static final Doos[] ZONE1;
    static {
        List<Doos> z2 = new ArrayList<>();
        for (Gebieden.Gebied g : Z2WereldPlekken.GEBIEDEN) {
            // Boxes keep the order of Z2WereldPlekken.GEBIEDEN, and indexVak takes the first box
            // that matches.
            z2.add(new Doos(g.minX(), g.minZ(), g.maxX(), g.maxZ(), IDS.indexOf(zone2Biome(g.id()))));
        }
        ZONE2 = z2.toArray(Doos[]::new);

        List<Doos> z1 = new ArrayList<>();
        for (String id : List.of("zwamzoet", "haven", "klodderweide", "sporenwoud",
                "druipgrotten", "zwamtempel", "knuffelkamp", "proeftuin", "ring")) {
            Gebieden.Gebied g = Gebieden.van(id);
            // Areas that Gebieden.van does not know are skipped, so ZONE1 can have fewer boxes
            // than ids.
            if (g == null) continue;
            int i = IDS.indexOf(id);
            // An id with no entry in IDS still gets a box, with the TUSSENLAND index.
            z1.add(new Doos(g.minX(), g.minZ(), g.maxX(), g.maxZ(), i < 0 ? TUSSENLAND : i));
        }
        ZONE1 = z1.toArray(Doos[]::new);
    }

    // ---- de zee ----

    private record Kust(int zone, double cx, double cz, double rx, double rz, boolean cirkel, int vanafY) {

        /** Hoeveel blokken buiten de kust (negatief: erbinnen). Onder vanafY telt hij niet. */
        double buiten(double x, double y, double z) {
            // Below vanafY the coast returns MAX_VALUE, so it neither contains the point nor pulls
            // the band toward its zone; the second zone-2 circle counts only from y 100.
            if (y < vanafY) return Double.MAX_VALUE;
            // Circles use rx alone, as a plain distance to the rim.
            if (cirkel) return Math.hypot(x - cx, z - cz) - rx;
            double a = Math.abs(x - cx) / rx, b = Math.abs(z - cz) / rz;
            // An exponent-4 superellipse gives a rounded rectangle, scaled by the smaller radius
            // to read roughly as blocks. For the first coast, the point (715, -20) gives a = 1 and
            // b = 0, which yields 0, exactly on the edge.
            return (Math.pow(a * a * a * a + b * b * b * b, 0.25) - 1) * Math.min(rx, rz);
        }
    }

    /** Ankerbiome per zeezone (4 zones). */
    private static final String[] ANKER = {"tussenland", "splinterpieken", "schemerwortel", "lampionkust"};

    /** De kustlijnen, elk met de zone waarvan ze de tint geven. */
    private static final Kust[] KUSTEN = {
            new Kust(0, 0, -20, 715, 660, false, -64),
            new Kust(0, -560, 600, 120, 110, false, -64),
            new Kust(0, 520, 720, 90, 90, false, -64),
            new Kust(0, -373, 996, 205, 200, false, -64),
            new Kust(1, 704, -1121, 305, 340, false, -64),
            new Kust(2, 1404, -576, 205, 205, true, -64),
            new Kust(2, 1404, -576, 275, 275, true, 100),
            new Kust(2, 1655, -827, 70, 70, true, -64),
            new Kust(3, 2184, -491, 426, 270, false, -64),
    };

    /**
     * Steps 1 to 7 have generated ids; steps 0 and 8 are the anchors of the two zones.
     */
    public static final int ZEEBAND_STAPPEN = 8;
    static final int GEEN_BAND = -1;

    /** Biome-index voor stap k van zone a naar zone b; aan de uiteinden het anker. */
    static int band(int a, int b, int k) {
        // This swaps the pair so that a < b and mirrors the step: band(2, 0, 3) equals band(0, 2,
        // 5).
        if (a > b) return band(b, a, ZEEBAND_STAPPEN - k);
        if (k <= 0) return IDS.indexOf(ANKER[a]);
        if (k >= ZEEBAND_STAPPEN) return IDS.indexOf(ANKER[b]);
        // For example, band(0, 2, 5) looks up "zeeband_z1_z3_5", one of the ids that metZeeband
        // appends.
        return IDS.indexOf("zeeband_z" + (a + 1) + "_z" + (b + 1) + "_" + k);
    }

    /**
     * Zeeband-index voor een punt op zee: een verloop tussen de zones van de twee dichtste kusten.
     * Buiten zee of binnen een kust: {@link #GEEN_BAND}.
     */
    static int zeeband(int x, int y, int z) {
        // Off the sea mask there is no band.
        if (!ZeeVulling.inZee(x, z)) return GEEN_BAND;
        double[] d = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        for (Kust k : KUSTEN) {
            double b = k.buiten(x + 0.5, y, z + 0.5);
            // A point inside any coast that is active at this y gets no band, and later sources
            // decide it.
            if (b <= 0) return GEEN_BAND;
            // d holds the nearest distance per zone; a zone with no active coast at this y stays
            // at MAX_VALUE.
            d[k.zone()] = Math.min(d[k.zone()], b);
        }
        int a = 0;
        // a is the nearest zone and b the second nearest; ties keep the lower zone number.
        for (int i = 1; i < 4; i++) if (d[i] < d[a]) a = i;
        int b = a == 0 ? 1 : 0;
        for (int i = 0; i < 4; i++) if (i != a && d[i] < d[b]) b = i;
        // Because d[a] <= d[b], t lies in 0..0.5, so only steps 0 to 4 are reached, counted from
        // a's side.
        double t = d[a] / (d[a] + d[b]);
        // The +0.30 shifts the step boundaries: d[a] = 30 and d[b] = 90 give t = 0.25 and k =
        // floor(2.3) = 2. Equal distances give k = 4, and t below 0.0875 gives the anchor of a.
        int k = (int) Math.floor(t * ZEEBAND_STAPPEN + 0.30);
        return band(a, b, k);
    }

    /** Vult de basislijst aan met de blend-ids van de zeeband. */
    static List<String> metZeeband(List<String> basis) {
        List<String> l = new ArrayList<>(basis);
        // 4 zones give 6 pairs with 7 steps each, so 42 ids are appended after the base ids,
        // ordered by pair and then by step.
        for (int a = 0; a < 4; a++)
            for (int b = a + 1; b < 4; b++)
                for (int k = 1; k < ZEEBAND_STAPPEN; k++)
                    l.add("zeeband_z" + (a + 1) + "_z" + (b + 1) + "_" + k);
        // List.copyOf makes IDS immutable, so indices cannot shift at runtime.
        return List.copyOf(l);
    }

    private static boolean inKloof(int x, int z) {
        // Snelle toets op de omhullende doos.
        if (x < KLOOF_MIN_X || x > KLOOF_MAX_X || z < KLOOF_MIN_Z || z > KLOOF_MAX_Z) {
            return false;
        }
        // The squared radius is 576, compared against squared distances so that no square root is
        // needed.
        long r2 = KLOOF_STRAAL * KLOOF_STRAAL;
        for (int i = 0; i + 1 < KLOOF_LIJN.length; i++) {
            double ax = KLOOF_LIJN[i][0], az = KLOOF_LIJN[i][1];
            double vx = KLOOF_LIJN[i + 1][0] - ax, vz = KLOOF_LIJN[i + 1][1] - az;
            // t is the projection of the point onto the segment, clamped to 0..1 so that the
            // segment ends act as round caps.
            double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / (vx * vx + vz * vz)));
            double dx = x - (ax + t * vx), dz = z - (az + t * vz);
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /** Index van het biome op deze blokpositie; grotten, zone 5 en zone 3 hangen van de hoogte af. */
    public static int index(int x, int y, int z) {
        // Grotten gaan voor alles.
        String grot = Grotten.biome(x, y, z);
        // Caves come before everything else, at any x and z.
        if (grot != null) return IDS.indexOf(grot);
        String z5 = Z5WereldRegistry.biome(x, y, z);
        if (z5 != null) return IDS.indexOf(z5);
        String z6 = Z6Wereld.biome(x, z);
        if (z6 != null) return IDS.indexOf(z6);
        String z7 = Z7Wereld.biome(x, z);
        if (z7 != null) return IDS.indexOf(z7);
        String z8 = Z8Wereld.biome(x, z);
        if (z8 != null) return IDS.indexOf(z8);
        String z9 = Z9Wereld.biome(x, z);
        if (z9 != null) return IDS.indexOf(z9);
        // Het vasteland gaat voor de zeeband.
        String vastelandVorm = VastelandVorm.biome(x, z);
        if (vastelandVorm != null) return IDS.indexOf(vastelandVorm);
        // The band is taken at the real y, so coasts with a higher vanafY drop out below it.
        int zeeLaag = zeeband(x, y, z);
        if (zeeLaag != GEEN_BAND) return zeeLaag;
        // Zone 3, behalve waar zone 4 ligt: het gebied op deze hoogte, anders schemerwortel.
        if (Z3Lagen.inZone3(x, z)
                && !Z4WereldPlekken.inZone4(x, z)) {
            for (Gebieden.Gebied g : Z3Lagen.GEBIEDEN) {
                // The first zone-3 area that contains the block centre at this height wins.
                if (g.bevat(x + 0.5, y, z + 0.5)) return IDS.indexOf(zone3Biome(g.id()));
            }
            return IDS.indexOf("schemerwortel");
        }
        // A zone-3 column that lies in zone 4 falls through to indexVak.
        return indexVak(x, z);
    }

    public static String id(int x, int y, int z) {
        return IDS.get(index(x, y, z));
    }

    /** Index op kolom-niveau, zonder grotten en zone 5; de zeeband wordt op y 64 bepaald. */
    public static int index(int x, int z) {
        // This keeps the same priority as the block lookup, minus the two height-dependent
        // sources.
        String z6 = Z6Wereld.biome(x, z);
        if (z6 != null) return IDS.indexOf(z6);
        String z7 = Z7Wereld.biome(x, z);
        if (z7 != null) return IDS.indexOf(z7);
        String z8 = Z8Wereld.biome(x, z);
        if (z8 != null) return IDS.indexOf(z8);
        String z9 = Z9Wereld.biome(x, z);
        if (z9 != null) return IDS.indexOf(z9);
        String vastelandVorm = VastelandVorm.biome(x, z);
        if (vastelandVorm != null) return IDS.indexOf(vastelandVorm);
        int zeeLaag = zeeband(x, 64, z);
        if (zeeLaag != GEEN_BAND) return zeeLaag;
        return indexVak(x, z);
    }

    /** Zone 4, zone 3, zone 2, de kloof en zone 1; anders het anker of de zee. */
    private static int indexVak(int x, int z) {
        String z4 = Z4WereldRegistry.biome(x, z);
        if (z4 != null) return IDS.indexOf(z4);
        // A zone-3 column is handed back to the full block lookup at y 64.
        if (Z3Lagen.inZone3(x, z)) return index(x, 64, z);
        // The order matters: zone 2 boxes beat the ravine, and the ravine beats the zone 1 boxes.
        for (Doos d : ZONE2) if (d.bevat(x, z)) return d.index;
        if (inKloof(x, z)) return KLOOF;
        for (Doos d : ZONE1) if (d.bevat(x, z)) return d.index;
        return ankerBinnen(x, z);
    }

    /** Op zee binnen een kust: het anker van de eerste kust die het punt bevat; anders zee. */
    private static int ankerBinnen(int x, int z) {
        if (ZeeVulling.inZee(x, z)) {
            for (Kust k : KUSTEN) {
                // The first coast in KUSTEN order that contains the point wins; at y 64 the circle
                // that starts at y 100 never counts here.
                if (k.buiten(x + 0.5, 64, z + 0.5) <= 0) return IDS.indexOf(ANKER[k.zone()]);
            }
        }
        // Every other column, whether off the sea mask or at sea outside all coasts, becomes ZEE.
        return ZEE;
    }

    public static String id(int x, int z) {
        return IDS.get(index(x, z));
    }

    private VadsrijkBiomen() {}
}
