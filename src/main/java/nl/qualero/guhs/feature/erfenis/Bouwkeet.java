package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.item.DyeColor;

/**
 * De bloksets die je voor een gebouw kunt kiezen. Elke set is een eigen
 * familie blokken; hoeveel sets er open zijn hangt af van het gebouwniveau
 * (zie {@link #beschikbaar}).
 */
public final class Bouwkeet {

    private Bouwkeet() {}

    /** Het blok dat er altijd is: {@code guhs:pastelbaksteen_roze}. */
    public static final String STANDAARD = "guhs:pastelbaksteen_roze";

    /**
     * 16 colours. Their order is the order of the blocks within sets 1 and 2.
     */
    static final String[] KLEUREN = {
            "vanille", "wolkje", "muisgrijs", "drop", "mokka", "framboos", "perzik",
            "boter", "pistache", "salie", "aqua", "hemelsblauw", "korenbloem",
            "lavendel", "orchidee", "roze"};

    static final String[] HOUT = {
            "eiken", "sparren", "berken", "jungle", "acacia", "donkereiken",
            "mangrove", "kersen", "bleekeiken", "bamboe", "karmozijn", "verwrongen"};

    /** De sets in volgorde, lui opgebouwd door {@link #sets()}. */
    private static List<List<String>> sets;

    /** De sets, in volgorde. Blokken die niet bestaan komen er niet in. */
    public static synchronized List<List<String>> sets() {
        // Built once under the class lock and then cached. A block whose item appears only after
        // the first call never enters a set.
        if (sets == null) {
            List<List<String>> s = new ArrayList<>();
            // Set 1: pastelbaksteen en hout.
            List<String> pastelbaksteen = new ArrayList<>();
            for (String k : KLEUREN) {
                pastelbaksteen.add("pastelbaksteen_" + k);
            }
            for (String h : HOUT) {
                pastelbaksteen.add(h + "_vplaat");
                pastelbaksteen.add(h + "_hoekje");
            }
            s.add(pastelbaksteen);
            // Set 2: pleister en tegels.
            List<String> pleister = new ArrayList<>();
            for (String k : KLEUREN) {
                pleister.add("pleister_" + k);
            }
            for (String t : new String[] {"guhgezicht", "hartjes", "pootjes", "dambord", "visgraat"}) {
                pleister.add("tegel_" + t);
            }
            s.add(pleister);
            // Set 3: knuffelblok, behang, dakpan, constructiehout.
            List<String> knuffel = new ArrayList<>();
            for (String k : new String[] {"roze", "lavendel", "aqua", "hemelsblauw",
                    "boter", "perzik", "vanille", "wolkje"}) {
                knuffel.add("knuffelblok_" + k);
            }
            for (String p : new String[] {"bloemetjes", "streepjes", "wolkjes", "guhtjes"}) {
                knuffel.add("behang_" + p + "_roze");
                knuffel.add("behang_" + p + "_mint");
            }
            for (String d : new String[] {"roze", "kersrood", "hemelsblauw", "mint",
                    "lavendel", "perzik"}) {
                knuffel.add("dakpan_" + d);
            }
            for (String h : HOUT) {
                knuffel.add(h + "_paal");
                knuffel.add(h + "_balk");
            }
            s.add(knuffel);
            // Set 4: de losse details (glas-in-lood, kozijnen, luiken, dakgoot,
            // patrijspoorten, schoorsteen, dakkapellen).
            List<String> deco = new ArrayList<>();
            for (String g : new String[] {"guh", "hartje", "bloem", "regenboog"}) {
                deco.add("glasinlood_" + g);
            }
            for (String k : new String[] {"wit", "roze", "mint", "hemelsblauw"}) {
                deco.add("guh_kozijn_" + k);
                deco.add("guh_luik_" + k);
            }
            deco.add("dakgoot");
            for (String p : new String[] {"koper", "zilver", "goud"}) {
                deco.add("patrijspoort_" + p);
            }
            deco.add("guh_schoorsteen");
            deco.add("dakkapel_roze");
            deco.add("dakkapel_wit");
            s.add(deco);
            // Set 5: dierenknuffelblokken en erfinrichting.
            List<String> dieren = new ArrayList<>(List.of("knuffelblok_zebra", "knuffelblok_giraffe",
                    "knuffelblok_tijger", "knuffelblok_panda", "guh_lantaarnpaal",
                    "guh_bankje_hout", "guh_bankje_roze", "vogelhuisje",
                    "deurmat_welkom"));
            s.add(dieren);

            // Blokken die in dit spel geen item hebben, vallen stil weg.
            List<List<String>> klaar = new ArrayList<>();
            for (List<String> set : s) {
                List<String> echt = new ArrayList<>();
                for (String id : set) {
                    // Ids are written here without the namespace. Only those for which Goed.item
                    // finds an item are kept, with the "guhs:" prefix.
                    if (Goed.item("guhs:" + id) != null) {
                        echt.add("guhs:" + id);
                    }
                }
                // A set that ends empty is still added, so index i stays set i + 1. The lists are
                // unmodifiable, so callers must copy before changing them.
                klaar.add(List.copyOf(echt));
            }
            sets = List.copyOf(klaar);
        }
        return sets;
    }

    /**
     * Hoeveel sets bij een gebouwniveau passen, van 1 tot 5. Zonder
     * {@code meerWerven} blijft het bij hoogstens 3.
     */
    public static int aantalSets(int hoeveLevel, boolean meerWerven) {
        // Level 1 or 2 gives 1 set and level 9 or higher gives 5. Level 0 or below also gives 1.
        int n = hoeveLevel <= 2 ? 1
                : hoeveLevel <= 4 ? 2
                : hoeveLevel <= 6 ? 3
                : hoeveLevel <= 8 ? 4
                : 5;
        // Without meerWerven, level 9 gives min(3, 5) = 3.
        return meerWerven ? n : Math.min(3, n);
    }

    /**
     * De blokken die dit gebouw mag aanbieden: de open sets achter elkaar.
     * Is er niets, dan altijd {@link #STANDAARD}.
     */
    public static List<String> beschikbaar(Gebouw g, Base b) {
        // A building missing from the map counts as having more yards. Level is raised to at least
        // 1.
        Boolean vadskracht = Productie.vadskracht(b).get(g.id);
        int sets = aantalSets(Math.max(1, g.level), vadskracht == null || vadskracht);
        List<String> l = new ArrayList<>();
        List<List<String>> s = sets();
        // The minimum with the real list size keeps the loop inside the list.
        for (int i = 0; i < Math.min(sets, s.size()); i++) {
            l.addAll(s.get(i));
        }
        // Empty only when every open set lost all its blocks to the item filter.
        if (l.isEmpty()) {
            l.add(STANDAARD);
        }
        return l;
    }

    /**
     * De selectie van het gebouw, beperkt tot wat nu beschikbaar is.
     */
    public static List<String> geldig(Gebouw g, Base b) {
        List<String> mag = beschikbaar(g, b);
        List<String> l = new ArrayList<>();
        for (String s : g.selectie) {
            if (mag.contains(s)) {
                l.add(s);
            }
        }
        // Blijft er niets over, dan het eerste beschikbare blok.
        if (l.isEmpty()) {
            // mag is never empty, since beschikbaar falls back to STANDAARD, so index 0 always
            // exists. Duplicates in the selection are kept.
            l.add(mag.get(0));
        }
        return l;
    }

    /** De kaars-variant van een kleur-id (kleur+1): {@code minecraft:<kleur>_candle}, anders {@code minecraft:candle}. */
    
    public static String kaars(int kleur) {
        // Colour ids run from 1 to 16 and map to DyeColor ids 0 to 15. For example, 1 gives
        // "minecraft:white_candle". 0 and anything outside 1 to 16 give the plain candle.
        return kleur <= 0 || kleur > 16
                ? "minecraft:candle"
                : "minecraft:" + DyeColor.byId(kleur - 1).getSerializedName() + "_candle";
    }

    /**
     * Elke set (vanaf 1) en z'n grootte.
     */
    public static Map<Integer, Integer> grootte() {
        // TreeMap keeps the 1-based set numbers in ascending order.
        Map<Integer, Integer> m = new TreeMap<>();
        for (int i = 0; i < sets().size(); i++) {
            m.put(i + 1, sets().get(i).size());
        }
        return m;
    }

}
