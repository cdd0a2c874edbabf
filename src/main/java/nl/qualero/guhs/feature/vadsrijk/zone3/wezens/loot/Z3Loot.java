/*
 * Defines the Zone 3 armour and jewellery base types and registers the loot tables of the Zone 3
 * creatures. STUKKEN maps each piece id to its slot, and stuk and sieraad look the slot up there
 * when they build a BasisType. tabellen builds one weighted rule list per area group. Each list
 * also gets every Z3Wapens weapon and every EXTRA rule. It then registers a normal and an elite
 * table per creature, and a contract table per trophy. voegWapenToe appends to EXTRA and calls
 * tabellen again, so every table is registered once more with the new rule included.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Wapens;

/**
 * Loot van Zone 3: harnas, sieraden en de loot tabellen van de wezens.
 */
public final class Z3Loot {

    /** De stukken. Harnas in drie treden: bloesem → schors → wortel. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps this insertion order when iterated: twelve armour pieces in
        // three tiers of head, chest, legs and feet, then three jewellery pieces.
        STUKKEN.put("bloesemkap", Slot.HOOFD);
        STUKKEN.put("bloesemjak", Slot.BORST);
        STUKKEN.put("bloesembroek", Slot.BENEN);
        STUKKEN.put("bloesemtrippers", Slot.VOETEN);
        STUKKEN.put("schorshelm", Slot.HOOFD);
        STUKKEN.put("schorspantser", Slot.BORST);
        STUKKEN.put("schorsbeenstukken", Slot.BENEN);
        STUKKEN.put("schorslaarzen", Slot.VOETEN);
        STUKKEN.put("wortelkroon", Slot.HOOFD);
        STUKKEN.put("wortelmantel", Slot.BORST);
        STUKKEN.put("wortelbroek", Slot.BENEN);
        STUKKEN.put("wortelstappers", Slot.VOETEN);
        STUKKEN.put("honingring", Slot.RING);
        STUKKEN.put("harsketting", Slot.KETTING);
        STUKKEN.put("sporenoorbel", Slot.OORBEL);
    }

    private Z3Loot() {}

    /**
     * Prefixes the base id, so "honingring" becomes "guhs:vr_z3_mob_honingring".
     */
    public static String itemId(String basis) { return "guhs:vr_z3_mob_" + basis; }
    public static boolean sieraad(String id) {
        // An id missing from STUKKEN gives false instead of a NullPointerException. For a known id
        // the answer comes from its Slot's sieraad().
        return STUKKEN.get(id) != null && STUKKEN.get(id).sieraad();
    }

    // ---- definities ----

    private static BasisType stuk(String id, double vd, double vads, Object... extra) {
        // Every armour piece starts with defence and vads. Their growth is 25% and 20% of the
        // base, so bloesemkap (12, 38) grows by 3 defence and 7.6 vads.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        // The extra pairs go through Stats.plus on the same objects, so a stat may appear twice.
        // schorshelm adds VERDEDIGING 5 on top of its base defence of 16.
        voegToe(basis, groei, extra);
        // The slot is read from STUKKEN, so an id missing there yields a BasisType with a null
        // slot.
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas",
                null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    /**
     * Jewellery has no fixed defence or vads; every stat and its growth come only from the given
     * pairs.
     */
    private static BasisType sieraad(String id, Object... stats) {
        Stats basis = new Stats();
        Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return BasisType.sieraad(id, itemId(id), STUKKEN.get(id), basis, groei, 3);
    }

    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        // Reads the arguments as (Stat, Number) pairs. An odd trailing element is skipped by the i
        // + 1 check, and a pair given in the wrong order fails with a ClassCastException.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            // Main stats grow by BasisType.hoofdGroei. Any other stat grows by 6% of its value, so
            // a non-main stat of 5 grows by 0.3.
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    public static void basisTypes() {
        // Bloesem — licht, kritiek.
        BasisTypes.registreer(stuk("bloesemkap", 12, 38, Stat.BEHENDIGHEID, 8, Stat.KRITIEK, 2));
        BasisTypes.registreer(stuk("bloesemjak", 20, 62, Stat.BEHENDIGHEID, 10));
        BasisTypes.registreer(stuk("bloesembroek", 17, 54, Stat.BEHENDIGHEID, 8, Stat.KRITIEKSCHADE, 4));
        BasisTypes.registreer(stuk("bloesemtrippers", 10, 34, Stat.BEHENDIGHEID, 6, Stat.LOOPSNELHEID, 5));
        // Schors — zwaarder, sterker.
        BasisTypes.registreer(stuk("schorshelm", 16, 46, Stat.KRACHT, 7, Stat.VERDEDIGING, 5));
        BasisTypes.registreer(stuk("schorspantser", 26, 76, Stat.KRACHT, 9, Stat.VERDEDIGING, 8));
        BasisTypes.registreer(stuk("schorsbeenstukken", 22, 64, Stat.KRACHT, 8));
        BasisTypes.registreer(stuk("schorslaarzen", 13, 40, Stat.VERDEDIGING, 6, Stat.VADS, 20));
        // Wortel — wijsheid.
        BasisTypes.registreer(stuk("wortelkroon", 15, 48, Stat.WIJSHEID, 9, Stat.ELEMENTWEERSTAND, 5));
        BasisTypes.registreer(stuk("wortelmantel", 24, 76, Stat.WIJSHEID, 11, Stat.HEALKRACHT, 4));
        BasisTypes.registreer(stuk("wortelbroek", 21, 66, Stat.WIJSHEID, 9, Stat.ELEMENTWEERSTAND, 4));
        BasisTypes.registreer(stuk("wortelstappers", 13, 42, Stat.WIJSHEID, 6, Stat.COOLDOWNREDUCTIE, 3));
        // Sieraden.
        BasisTypes.registreer(sieraad("honingring", Stat.HEALKRACHT, 8, Stat.KRITIEK, 3));
        BasisTypes.registreer(sieraad("harsketting", Stat.VERDEDIGING, 10, Stat.VADS, 40));
        BasisTypes.registreer(sieraad("sporenoorbel", Stat.ELEMENTSCHADE, 9, Stat.LEVENSROOF, 2));
    }

    // ---- loot tabellen ----

    public static final List<String> TROFEEEN = List.of(
            "ouwe_rotkeiler", "moeder_wesp", "de_harsreus", "kapitein_kaaskop",
            "grootvader_rups", "de_stille_ziener", "slangenkoningin_sapsie", "bramzwijn_de_brede");

    /**
     * Weights must be boxed Integer literals, because the cast to Integer rejects a double such as
     * 1.0. The resulting order is the named rules, then each Z3Wapens weapon at weight 1, then the
     * EXTRA rules.
     */
    private static List<LootTabel.Regel> regels(Object... paren) {
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2) {
            l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        }
        for (String w : Z3Wapens.ALLE) l.add(new LootTabel.Regel(w, 1));
        // Wapens die later via voegWapenToe zijn toegevoegd.
        l.addAll(EXTRA);
        return l;
    }

    /** Regels die via voegWapenToe aan alle tabellen worden toegevoegd. */
    private static final List<LootTabel.Regel> EXTRA = new ArrayList<>();

    /**
     * Z3Sets uses these lists to decide which worn pieces count toward each set.
     */
    public static final List<String> BLOESEM = List.of("bloesemkap", "bloesemjak", "bloesembroek", "bloesemtrippers");
    public static final List<String> SCHORS = List.of("schorshelm", "schorspantser", "schorsbeenstukken", "schorslaarzen");
    public static final List<String> WORTEL = List.of("wortelkroon", "wortelmantel", "wortelbroek", "wortelstappers");

    /**
     * Each call rebuilds and re-registers every normal, elite and contract table, not only the
     * ones that change.
     */
    public static void voegWapenToe(String basisType, int gewicht) {
        EXTRA.add(new LootTabel.Regel(basisType, gewicht));
        // Alle tabellen herbouwen zodat het nieuwe wapen erin staat.
        Z3Loot.tabellen();
    }

    /**
     * The rule list is shared by several creatures, so the elite variant works on a copy and
     * leaves r unchanged for the next call.
     */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        LootTabellen.registreer("z3wezens:" + mob, new LootTabel(r, 1, DropBalans.gewoon(kans), 1.3, muntMin, muntMax));
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        // The jewellery rules are appended, not merged. In the kruin list honingring then appears
        // twice, at weight 1 and at weight 2.
        elite.add(new LootTabel.Regel("honingring", 2));
        elite.add(new LootTabel.Regel("harsketting", 2));
        elite.add(new LootTabel.Regel("sporenoorbel", 2));
        // Elite coins are three times the normal range, so bladrover's 34 to 66 becomes 102 to
        // 198.
        LootTabellen.registreer("z3wezens:" + mob + "_elite", new LootTabel(elite, 2,
                DropBalans.elite(kans), DropBalans.eliteGeluk(3.0), muntMin * 3, muntMax * 3));
    }

    public static void tabellen() {
        // Each list is built once per tabellen call and passed to several creatures. tabel and
        // contract copy the list before adding to it.
        List<LootTabel.Regel> kruin = regels("bloesemkap", 3, "bloesemjak", 3, "bloesembroek", 3,
                "bloesemtrippers", 3, "honingring", 1);
        List<LootTabel.Regel> takken = regels("bloesemkap", 2, "bloesemjak", 2, "bloesembroek", 2,
                "bloesemtrippers", 2, "schorshelm", 1, "schorslaarzen", 1, "honingring", 1, "sporenoorbel", 1);
        List<LootTabel.Regel> schors = regels("schorshelm", 3, "schorspantser", 3, "schorsbeenstukken", 3,
                "schorslaarzen", 3, "harsketting", 1);
        List<LootTabel.Regel> velden = regels("wortelkroon", 2, "wortelmantel", 2, "wortelbroek", 2,
                "wortelstappers", 2, "schorspantser", 1, "schorsbeenstukken", 1, "sporenoorbel", 1);
        List<LootTabel.Regel> duister = regels("wortelkroon", 3, "wortelmantel", 3, "wortelbroek", 3,
                "wortelstappers", 3, "sporenoorbel", 1, "harsketting", 1);

        tabel("bladrover", kruin, 0.22, 34, 66);
        tabel("grauwe_rups", kruin, 0.24, 36, 70);
        tabel("bijtbloesem", kruin, 0.20, 30, 60);
        tabel("kaasschutter", takken, 0.24, 40, 76);
        tabel("schorsmarter", takken, 0.20, 36, 68);
        tabel("grauwe_wesp", takken, 0.20, 36, 68);
        tabel("schorskruiper", schors, 0.24, 46, 88);
        tabel("lantaarnloze", schors, 0.24, 46, 88);
        tabel("harsgolem", schors, 0.32, 56, 104);
        tabel("rotzwijn", velden, 0.26, 52, 96);
        tabel("wortelslang", velden, 0.24, 50, 94);
        tabel("mika_schimmelboer", velden, 0.26, 54, 100);
        tabel("wortelschim", duister, 0.24, 56, 104);
        tabel("dove_ziener", duister, 0.34, 70, 130);

        // Each trophy gets the rule list of an area group. de_stille_ziener falls to the default,
        // duister.
        for (String t : TROFEEEN) {
            List<LootTabel.Regel> basis = switch (t) {
                case "ouwe_rotkeiler", "bramzwijn_de_brede", "slangenkoningin_sapsie" -> velden;
                case "moeder_wesp", "kapitein_kaaskop" -> takken;
                case "de_harsreus" -> schors;
                case "grootvader_rups" -> kruin;
                default -> duister;
            };
            contract(t, basis);
        }
    }

    private static void contract(String id, List<LootTabel.Regel> basis) {
        // A contract table copies its group list and adds every jewellery piece at weight 2. Its
        // key is "z3wezens:contract_" plus the trophy id, with fixed numbers that do not depend on
        // the group.
        List<LootTabel.Regel> r = new ArrayList<>(basis);
        r.add(new LootTabel.Regel("honingring", 2));
        r.add(new LootTabel.Regel("harsketting", 2));
        r.add(new LootTabel.Regel("sporenoorbel", 2));
        LootTabellen.registreer("z3wezens:contract_" + id,
                new LootTabel(r, 3, 1.0, 6, 400, 800));
    }
}
