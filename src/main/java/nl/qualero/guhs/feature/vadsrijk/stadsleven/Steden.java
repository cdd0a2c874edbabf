package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Steden;
import nl.qualero.guhs.feature.vadsrijk.zone9.leven.Z9Steden;

/**
 * De steden van het Vadsrijk: id → zone en de gebieden waarin stadsleven gebeurt. Dit is
 * de waarheid voor "in welke stad ben je".
 */
public final class Steden {
    /** Standaardwaarde voor {@link Stad#muizen()}. */
    public static final double MUIZEN_STANDAARD = 0.3;

    public record Stad(String id, int zone, Set<String> gebieden, boolean koud, double muizen) {
        public Stad(String id, int zone, Set<String> gebieden, boolean koud) {
            this(id, zone, gebieden, koud, MUIZEN_STANDAARD);
        }

        /** Vertaalsleutel voor de naam van de stad. */
        public String naamKey() {
            // For example, id "haven" gives "vadsrijk.stadsleven.stad.haven".
            return "vadsrijk.stadsleven.stad." + id;
        }
    }

    /** Afwijkende kansen per stad; niet-genoemde steden trekken {@link #MUIZEN_STANDAARD}. */
    static final Map<String, Double> MUIZEN = Map.of("kandijkom", 1.0);

    public static final Map<String, Stad> ALLE = new LinkedHashMap<>();

    /** Dev-instelling: binnen {@link #testDoos} geldt deze stad, ongeacht het gebied. */
    @Nullable
    static Stad testStad;
    /** De doos waarbinnen {@link #testStad} geldt. */
    @Nullable
    static AABB testDoos;

    static {
        voeg("knuffelkamp", 1, false, "knuffelkamp");
        voeg("zwamzoet", 1, false, "zwamzoet");
        voeg("haven", 1, false, "haven");
        voeg("kandijkom", 2, true, "z2_kandijkom", "z2_kandijkom_dok");
        voeg("honingtak", 3, false, "z3_honingtak");
        voeg("lampionhaven", 4, false, "z4_lampionhaven", "z4_havenplein");
        voeg("knuffeltij", 4, false, "z4_knuffeltij");
        voeg("strandfeest", 4, false, "z4_strandfeest");
        voeg("bloemeneiland", 4, false, "z4_bloemeneiland");
        voeg("vliegereiland", 4, false, "z4_vliegereiland");
        voeg("vuurtoreneiland", 4, false, "z4_vuurtoreneiland");
        voeg("schildpadeiland", 4, false, "z4_schildpad");
        voeg("hoogvads", 5, false, "z5_hoogvads", "z5_marktlaan", "z5_universiteit", "z5_academie",
                "z5_kathedraal", "z5_staartpark", "z5_ooggaarde", "z5_paleisheuvel", "z5_luchthaven");
        voeg("rozenkloof", 6, false, "z6_rozenkloof");
        voeg("saffraanpoort", 6, false, "z6_saffraanpoort");
        voeg("vadswatt", 7, false, "z7_vadswatt");
        // Zones 8 and 9 are filled from their own tables and are never cold. A repeated id
        // overwrites the earlier city.
        Z8Steden.STADSLEVEN.forEach((id, gebieden) -> voeg(id, 8, false, gebieden.toArray(String[]::new)));
        Z9Steden.STADSLEVEN.forEach((id, gebieden) -> voeg(id, 9, false, gebieden.toArray(String[]::new)));
    }

    private static void voeg(String id, int zone, boolean koud, String... gebieden) {
        // Set.of rejects duplicate region names, so listing one twice fails class initialisation.
        ALLE.put(id, new Stad(id, zone, Set.of(gebieden), koud,
                MUIZEN.getOrDefault(id, Steden.MUIZEN_STANDAARD)));
    }

    private Steden() {
    }

    /**
     * De stad rond je positie, behalve op het speelveld in z8_veld.
     */
    @Nullable
    public static Stad op(Vec3 p) {
        Stad s = kijker(p);
        // This returns null only for z8_veld positions on the playing field. Other cities are
        // returned unchanged.
        return s != null && s.id().equals("z8_veld") && Ridders.speelveld(p) ? null : s;
    }

    /**
     * De stad rond je positie, zonder de speelveld-uitzondering.
     */
    @Nullable
    static Stad kijker(Vec3 p) {
        // The test city overrides the region lookup only when both the city and the box are set.
        if (testStad != null && testDoos != null && testDoos.contains(p)) return testStad;
        Gebieden.Gebied g = Gebieden.op(p.x, p.y, p.z);
        return g == null ? null : vanGebied(g.id());
    }

    @Nullable
    public static Stad vanGebied(String gebied) {
        // This scans in insertion order, so if a region is listed under two cities, the first one
        // registered wins.
        for (Stad s : ALLE.values()) if (s.gebieden().contains(gebied)) return s;
        return null;
    }

    @Nullable
    public static Stad van(String id) {
        return ALLE.get(id);
    }

    public static List<String> ids() {
        // This returns a snapshot copy, in registration order.
        return List.copyOf(ALLE.keySet());
    }
}
