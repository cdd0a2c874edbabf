/*
 * Immutable description of a quest: who gives it, where it is handed in, its goals, its reward and
 * its dialogue lines. Translation keys come from the id, so id "brood" gives
 * "vadsrijk.npc.q.brood.titel". Category and goal types are parsed from strings, leniently for
 * Soort and strictly for Doel.Type.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Een quest: bij wie aannemen, wat doen, waar inleveren en wat het oplevert.
 * Titel, tekst en doelen worden via vertaalsleutels getoond.
 */
public record Quest(
        String id,
        Soort soort,
        String gever,
        String inleveren,
        int lv,
        List<String> na,
        @Nullable String klasse,
        boolean auto,
        List<Doel> doelen,
        Beloning beloning,
        List<String> aanbod,
        List<String> klaar,
        Map<String, List<String>> praat,
        String actieAanname,
        String actieKlaar,
        List<Beloning.Ding> startItems
) {
    public enum Soort {
        HOOFD, ZIJ, KLASSE, RIJDIER, GEHEIM;
        /** Onbekende namen worden ZIJ. */
        public static Soort van(String s) {
            // Matches without regard to case; null or unknown text falls back to ZIJ, since
            // equalsIgnoreCase(null) is false.
            for (Soort x : values()) if (x.name().equalsIgnoreCase(s)) return x;
            return ZIJ;
        }
    }

    /** Zonder opgegeven plek is die "". */
    public record Doel(Type type, String doel, int n, String bron, double kans, String plek) {
        /**
         * An empty plek has no ':', so QuestPlek.pos returns null for it and tekstKey gives the
         * "overal" key.
         */
        public Doel(Type type, String doel, int n, String bron, double kans) {
            this(type, doel, n, bron, kans, "");
        }
        public enum Type {
            PRAAT, OPVROLIJK, ELITE, VERZAMEL, GEBIED, KAMPVUUR, BAAS, ESCORTE, GEHEIM,
            LEVEL, POP, KLASSE,
            MELD;

            public static Type van(String s) {
                // Locale.ROOT keeps upper-casing independent of the server locale. Unknown names
                // throw IllegalArgumentException, unlike Soort.van.
                return valueOf(s.toUpperCase(Locale.ROOT));
            }
        }
    }

    public record Beloning(long xp, long munten, List<Beloning.Ding> items, boolean wapen, String loot) {
        public record Ding(String item, int n) {}
    }

    public String sleutel() { return "vadsrijk.npc.q." + id; }
    public String titelKey() { return sleutel() + ".titel"; }
    public String tekstKey() { return sleutel() + ".tekst"; }
    /**
     * The index is used as given, so doelKey(0) ends in ".doel.0".
     */
    public String doelKey(int i) { return sleutel() + ".doel." + i; }

    public boolean hoofd() { return soort == Soort.HOOFD; }
}
