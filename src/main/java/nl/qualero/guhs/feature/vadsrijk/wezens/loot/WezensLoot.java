/*
 * Defines the creatures' armour pieces and registers a normal and an elite loot table for each
 * creature. `HARNAS` maps each armour id to its slot and is read by `stuk` when the base types are
 * built. `regels` turns name/weight pairs into table rows and appends the shared weapon rows to
 * every list. `tabel` registers each creature twice, under "wezens:<name>" and
 * "wezens:<name>_elite"; the elite version adds the jewellery rows and triples the coin range.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.loot;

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

/**
 * Harnasstukken en buittabellen van de wezens, met een elitetabel per wezen.
 */
public final class WezensLoot {

    /** Basistype-id naar harnasplek. */
    public static final Map<String, Slot> HARNAS = new LinkedHashMap<>();

    static {
        // `LinkedHashMap` keeps this insertion order when the map is iterated.
        HARNAS.put("slijmmutsje", Slot.HOOFD);
        HARNAS.put("bubbelvest", Slot.BORST);
        HARNAS.put("plakpantoffels", Slot.VOETEN);
        HARNAS.put("steelbroek", Slot.BENEN);
        HARNAS.put("knaagvachtje", Slot.BORST);
        HARNAS.put("kristalhelmpje", Slot.HOOFD);
        // de klodder- en de zwamset
        HARNAS.put("klodderkapje", Slot.HOOFD);
        HARNAS.put("klodderhesje", Slot.BORST);
        HARNAS.put("klodderbroek", Slot.BENEN);
        HARNAS.put("klodderstuiters", Slot.VOETEN);
        HARNAS.put("zwamhoed", Slot.HOOFD);
        HARNAS.put("sporenmantel", Slot.BORST);
        HARNAS.put("zwambroek", Slot.BENEN);
        HARNAS.put("mossloffen", Slot.VOETEN);
    }

    /** Wapens die in elke tabel meevallen. */
    public static final List<LootTabel.Regel> extraWapens = new ArrayList<>();

    static {
        // Each of the 12 weapons gets weight 1, and the same row objects are added to every list
        // that `regels` builds.
        for (String w : List.of("kussenzwaard", "knuffelknots", "pluishamer")) {
            extraWapens.add(new LootTabel.Regel(w, 1));
        }
        for (String w : List.of("klodderkling", "pluisboog", "druppelboog",
                "snoepkruisboog", "eikelkatapult", "rozenstaf", "vlammenstaf",
                "zwamstokje", "slijmboek")) {
            extraWapens.add(new LootTabel.Regel(w, 1));
        }
    }

    /** Sieraden, alleen in de elitetabellen. */
    public static final List<String> SIERADEN = List.of(
            "roze_ring", "knuffelketting", "pluisoorbel");

    private WezensLoot() {
    }

    /**
     * For example, "zwamhoed" becomes "guhs:vr_mob_zwamhoed".
     */
    public static String itemId(String basisType) {
        return "guhs:vr_mob_" + basisType;
    }

    /**
     * Een harnasstuk met verdediging en vads; {@code extra} geeft paren van stat en waarde.
     */
    private static BasisType stuk(String id, double vd, double vads, Object... extra) {
        // The growth values are a quarter of the defence and a fifth of the vads. For example,
        // `bubbelvest` (5, 16) gets growth of 1.25 defence and 3.2 vads.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        // Reads `extra` in stat/value pairs; a lone trailing element is skipped, and an element of
        // the wrong type throws `ClassCastException`.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            // Only main stats get growth, scaled by `BasisType.hoofdGroei`; any other extra stat
            // only raises the base.
            if (s.hoofd()) {
                groei.plus(s, v * BasisType.hoofdGroei(s));
            }
        }
        // The slot comes from `HARNAS`, so an id missing from that map gets a null slot.
        return new BasisType(id, itemId(id), HARNAS.get(id), "harnas",
                null, Element.GEEN, 0.0, 0.0, basis, groei, 3);
    }

    public static void basisTypes() {
        BasisTypes.registreer(stuk("slijmmutsje", 3, 10, Stat.ELEMENTWEERSTAND, 3));
        BasisTypes.registreer(stuk("bubbelvest", 5, 16));
        BasisTypes.registreer(stuk("plakpantoffels", 2, 8, Stat.LOOPSNELHEID, 4));
        BasisTypes.registreer(stuk("steelbroek", 6, 18, Stat.VERDEDIGING, 2));
        BasisTypes.registreer(stuk("knaagvachtje", 9, 26, Stat.KRITIEK, 2));
        BasisTypes.registreer(stuk("kristalhelmpje", 7, 20, Stat.ELEMENTWEERSTAND, 6));
        // de twee sets
        BasisTypes.registreer(stuk("klodderkapje", 3, 10, Stat.BEHENDIGHEID, 3));
        BasisTypes.registreer(stuk("klodderhesje", 5, 15, Stat.BEHENDIGHEID, 4));
        BasisTypes.registreer(stuk("klodderbroek", 4, 12, Stat.BEHENDIGHEID, 3));
        BasisTypes.registreer(stuk("klodderstuiters", 2, 8, Stat.BEHENDIGHEID, 2, Stat.LOOPSNELHEID, 3));
        BasisTypes.registreer(stuk("zwamhoed", 3, 12, Stat.WIJSHEID, 3));
        BasisTypes.registreer(stuk("sporenmantel", 5, 16, Stat.WIJSHEID, 4, Stat.HEALKRACHT, 3));
        BasisTypes.registreer(stuk("zwambroek", 4, 13, Stat.WIJSHEID, 3));
        BasisTypes.registreer(stuk("mossloffen", 2, 9, Stat.WIJSHEID, 2));
    }

    /**
     * Takes name/weight pairs. The weight is cast to `Integer`, so it must be given as an int
     * literal.
     */
    private static List<LootTabel.Regel> regels(Object... paren) {
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2) {
            l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        }
        // de extra wapens vallen in elke tabel mee
        l.addAll(extraWapens);
        return l;
    }

    /**
     * Example: `tabel("klodder", weide, 0.16, 2, 8)` registers "wezens:klodder" with coins 2–8 and
     * "wezens:klodder_elite" with coins 6–24. It uses elite drop settings and passes 2 where the
     * normal table passes 1.
     */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        LootTabellen.registreer("wezens:" + mob,
                new LootTabel(r, 1, DropBalans.gewoon(kans), 1.0, muntMin, muntMax));
        // The elite rows go into a copy, because the same list `r` is handed to several creatures'
        // normal tables and must not gain the jewellery.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        for (String s : SIERADEN) {
            elite.add(new LootTabel.Regel(s, 1));
        }
        LootTabellen.registreer("wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans), DropBalans.eliteGeluk(2.5),
                        muntMin * 3, muntMax * 3));
    }

    public static void tabellen() {
        // Each of these four lists is shared by every creature of its area below; `weide`, for
        // instance, serves four klodder kinds.
        List<LootTabel.Regel> weide = regels(
                "slijmmutsje", 4, "bubbelvest", 3, "plakpantoffels", 4,
                "klodderkapje", 2, "klodderhesje", 2, "klodderbroek", 2, "klodderstuiters", 2);
        List<LootTabel.Regel> woud = regels(
                "steelbroek", 4, "slijmmutsje", 1, "plakpantoffels", 1,
                "zwamhoed", 2, "sporenmantel", 2, "zwambroek", 2, "mossloffen", 2,
                "klodderkapje", 1, "klodderstuiters", 1);
        List<LootTabel.Regel> grot = regels(
                "knaagvachtje", 3, "kristalhelmpje", 3, "steelbroek", 2,
                "klodderhesje", 1, "klodderbroek", 1, "zwamhoed", 1, "sporenmantel", 1);
        List<LootTabel.Regel> tempel = regels(
                "zwamhoed", 3, "sporenmantel", 3, "zwambroek", 3, "mossloffen", 3,
                "kristalhelmpje", 2, "knaagvachtje", 2);

        // The numbers are the drop chance passed to `DropBalans` and the minimum and maximum coins
        // for the normal table.
        tabel("klodder", weide, 0.16, 2, 8);
        tabel("bubbelklodder", weide, 0.18, 3, 9);
        tabel("stuiterklodder", weide, 0.20, 3, 10);
        tabel("moederklodder", weide, 0.35, 10, 30);
        tabel("hoedjesbol", woud, 0.18, 5, 14);
        tabel("sporenpuffer", woud, 0.20, 5, 15);
        tabel("zwamwachter", woud, 0.26, 8, 20);
        tabel("mosgeest", woud, 0.20, 6, 16);
        tabel("druipslijm", grot, 0.20, 8, 20);
        tabel("kristalklodder", grot, 0.24, 9, 22);
        tabel("knaag", grot, 0.14, 5, 12);
        tabel("glimzwam", grot, 0.28, 10, 24);
        tabel("tempelridder", tempel, 0.26, 14, 32);
        tabel("sporenpriester", tempel, 0.28, 14, 34);
    }
}
