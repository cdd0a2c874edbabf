/*
 * Registers the economy's loot tables with LootTabellen under string keys: two themed tables, two
 * built from every weapon and armour id, and three boss tables. Each rule pairs an item id with a
 * number. alles builds its rules from the WAPENS and HARNAS lists, and metSieraden adds three
 * jewellery rules to a boss list. The trailing numbers of each LootTabel are passed on unchanged.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.List;

import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;

/** Loottabellen voor de economie, inclusief de baas-tabellen.*/
public final class EcoBasisTypes {
    private EcoBasisTypes() {}

    public static final String TABEL_KLODDER = "economie:klodder";
    public static final String TABEL_ZWAM = "economie:zwam";
    public static final String TABEL_ALLES = "economie:alles";
    public static final String TABEL_ZONE1 = "economie:zone1";

    /**
     * Twelve weapon ids, which alles turns into rules for the all-gear tables.
     */
    public static final List<String> WAPENS = List.of("kussenzwaard", "knuffelknots", "pluishamer",
            "klodderkling", "pluisboog", "druppelboog", "snoepkruisboog", "eikelkatapult",
            "rozenstaf", "vlammenstaf", "zwamstokje", "slijmboek");
    /**
     * Sixteen armour ids, which alles adds after the WAPENS rules.
     */
    public static final List<String> HARNAS = List.of("pluishelm", "knuffelharnas", "slijmmutsje", "bubbelvest",
            "plakpantoffels", "steelbroek", "knaagvachtje", "kristalhelmpje",
            "klodderkapje", "klodderhesje", "klodderbroek", "klodderstuiters",
            "zwamhoed", "sporenmantel", "zwambroek", "mossloffen");

    static void registreer() {
        LootTabellen.registreer(TABEL_KLODDER, new LootTabel(List.of(
                r("klodderkling", 2), r("druppelboog", 2), r("slijmboek", 2),
                r("klodderkapje", 3), r("klodderhesje", 3), r("klodderbroek", 3), r("klodderstuiters", 3),
                r("slijmmutsje", 1), r("plakpantoffels", 1)), 1, 0.20, 1.0, 3, 12));

        LootTabellen.registreer(TABEL_ZWAM, new LootTabel(List.of(
                r("zwamstokje", 2), r("eikelkatapult", 2), r("knuffelknots", 2),
                r("zwamhoed", 3), r("sporenmantel", 3), r("zwambroek", 3), r("mossloffen", 3),
                r("steelbroek", 1)), 1, 0.20, 1.0, 5, 16));

        LootTabellen.registreer(TABEL_ALLES, new LootTabel(alles(2, 2), 1, 0.25, 1.2, 4, 14));
        // alles(3, 2) gives each of the 12 weapons 3 and each of the 16 armour pieces 2, for 28
        // rules in total.
        LootTabellen.registreer(TABEL_ZONE1, new LootTabel(alles(3, 2), 2, 1.0, 2.0, 80, 220));

        // Baas-tabellen: krijgen ook de sieraden erbij.
        LootTabellen.registreer("economie:baas_koning_klodder", new LootTabel(metSieraden(List.of(
                r("klodderkling", 3), r("druppelboog", 3), r("slijmboek", 3), r("knuffelknots", 2),
                r("klodderkapje", 3), r("klodderhesje", 3), r("klodderbroek", 3), r("klodderstuiters", 3),
                r("bubbelvest", 1), r("slijmmutsje", 1))), 2, 1.0, 2.5, 150, 400));

        LootTabellen.registreer("economie:baas_opperzwam", new LootTabel(metSieraden(List.of(
                r("vlammenstaf", 3), r("zwamstokje", 3), r("eikelkatapult", 3), r("snoepkruisboog", 2),
                r("pluishamer", 3), r("zwamhoed", 3), r("sporenmantel", 3), r("zwambroek", 3),
                r("mossloffen", 3), r("kristalhelmpje", 2), r("knaagvachtje", 2))), 3, 1.0, 3.0, 300, 700));

        // The spy boss gets all 28 rules of alles(2, 2) plus the three jewellery rules, 31 in
        // total.
        LootTabellen.registreer("economie:baas_mika_spion", new LootTabel(metSieraden(
                alles(2, 2)), 2, 1.0, 2.8, 250, 600));
    }

    private static List<LootTabel.Regel> alles(int wapen, int harnas) {
        List<LootTabel.Regel> l = new ArrayList<>();
        WAPENS.forEach(id -> l.add(r(id, wapen)));
        HARNAS.forEach(id -> l.add(r(id, harnas)));
        return l;
    }

    private static List<LootTabel.Regel> metSieraden(List<LootTabel.Regel> l) {
        // Copies into an ArrayList first, because the callers pass List.of lists, which reject
        // add.
        List<LootTabel.Regel> m = new ArrayList<>(l);
        // Each jewellery piece gets 1, the lowest number used in these tables.
        for (String s : List.of("roze_ring", "knuffelketting", "pluisoorbel")) m.add(r(s, 1));
        return m;
    }

    private static LootTabel.Regel r(String id, int w) {
        return new LootTabel.Regel(id, w);
    }
}
