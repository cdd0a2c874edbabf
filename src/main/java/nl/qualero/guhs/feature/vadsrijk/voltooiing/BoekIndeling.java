package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Indeling van de voltooiingsgids: volgorde en tussenkoppen. Leest alleen de
 * zone-ids die meegegeven worden.
 */
public final class BoekIndeling {
    private BoekIndeling() {}

    public static final int KOP = 0, ZONE = 1, PLAATS = 2, SUB = 3;

    /**
     * index is a position in ids, or -1 for headings and plaats rows. nr is 0 for headings, ERNA
     * rows and overig rows.
     */
    public record Rij(int soort, String groep, int index, int nr) {}

    /** Een `_niemandsland`-zone: extra voltooiing op een bestaande plaats, geen eigen hoofdstuk. */
    public static final String NIEMANDSLAND = "_niemandsland";
    public static final int MAX_ZONE = 12;
    public static final int EILANDEN = 5;

    /** Bestandsnummer uit een zone-id ("zone06" -> 6), anders 0. */
    public static int nr(String id) {
        // Accepts "zone" plus one or two digits only: "zone6" and "zone06" give 6, while "zone",
        // "zone100" and "zone6a" give 0. The length check stops parseInt from getting an empty
        // string.
        if (!id.startsWith("zone") || id.length() < 5 || id.length() > 6) return 0;
        for (int i = 4; i < id.length(); i++) if (!Character.isDigit(id.charAt(i))) return 0;
        return Integer.parseInt(id.substring(4));
    }

    /** Voor een `_niemandsland`-zone het nummer van zijn moederzone (zone06_niemandsland -> 6). */
    public static int ouder(String id) {
        // Strips the suffix and numbers what is left, so "zone06_niemandsland" gives 6 and
        // "zone_niemandsland" gives 0.
        return id.endsWith(NIEMANDSLAND) ? nr(id.substring(0, id.length() - NIEMANDSLAND.length())) : 0;
    }

    // Zones zonder hoofdstuknummer die onder een vaste plaats horen.
    public static final java.util.Map<String, Integer> ERNA = java.util.Map.of("zone_piep", 7);

    public static final String EILAND = "eilanden";
    public static final String VASTELAND = "vasteland";
    public static final String OVERIG = "overig";

    /**
     * Rijen in vaste volgorde voor de genummerde hoofdstukken, met koppen voor
     * eilanden en vasteland, daarna eventueel een overig-kop voor zones die
     * nergens onder vallen. Een nummer zonder eigen zonebestand krijgt een
     * plaats-rij (index -1).
     */
    public static List<Rij> rijen(List<String> ids) {
        List<Rij> l = new ArrayList<>();
        int max = MAX_ZONE;
        // Numbers above MAX_ZONE raise the loop bound so those chapters still get rows. nr caps
        // this at 99.
        for (String id : ids) max = Math.max(max, Math.max(nr(id), ouder(id)));
        l.add(new Rij(KOP, EILAND, -1, 0));
        for (int n = 1; n <= max; n++) {
            // The vasteland heading goes right after the last island chapter.
            if (n == EILANDEN + 1) l.add(new Rij(KOP, VASTELAND, -1, 0));
            // Only the first id with this number becomes the ZONE row. Another id with the same
            // number, such as "zone6" next to "zone06", gets no row.
            int i = index(ids, n);
            l.add(i >= 0 ? new Rij(ZONE, n <= EILANDEN ? EILAND : VASTELAND, i, n)
                    : new Rij(PLAATS, n <= EILANDEN ? EILAND : VASTELAND, -1, n));
            for (int j = 0; j < ids.size(); j++) if (ouder(ids.get(j)) == n) l.add(new Rij(SUB, n <= EILANDEN ? EILAND : VASTELAND, j, n));
            // Zones uit ERNA die bij deze plaats horen.
            for (int j = 0; j < ids.size(); j++) if (ERNA.getOrDefault(ids.get(j), 0) == n) l.add(new Rij(ZONE, n <= EILANDEN ? EILAND : VASTELAND, j, 0));
        }
        boolean kop = false;
        // The overig heading is added once, and only if at least one id falls outside every
        // chapter.
        for (int j = 0; j < ids.size(); j++) if (nr(ids.get(j)) == 0 && ouder(ids.get(j)) == 0 && !ERNA.containsKey(ids.get(j))) {
            if (!kop) { l.add(new Rij(KOP, OVERIG, -1, 0)); kop = true; }
            l.add(new Rij(ZONE, OVERIG, j, 0));
        }
        return l;
    }

    private static int index(List<String> ids, int n) {
        for (int i = 0; i < ids.size(); i++) if (nr(ids.get(i)) == n) return i;
        return -1;
    }
}
