/*
 * Sets up the zone 8 drops: a static block maps every set piece and jewel to its Slot,
 * basisTypes() registers those pieces and six weapons with BasisTypes, and tabellen() registers
 * each mob's normal and elite loot table. STUKKEN must be filled before any piece is built,
 * because harnas, virtueel and stuk look up the slot there; the static initializer guarantees
 * this. haken() adds a listener that, when a Z8Wezen is defeated, lets each helper roll for a
 * crystal and, for leaders, a golden feather.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Z8Wezen;

/**
 * De loot van zone 8: basistypes en de loottabellen onder
 * {@code z8wezens:} en {@code z8sets:}.
 */
public final class Z8Loot {

    private Z8Loot() {}

    /** Slot per basistype. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();

    /**
     * The order of the six-piece lists matters: the static block pairs index i with zes[i], so
     * entries must stay in the order helmet, chest, legs, feet, gloves, cape.
     */
    public static final List<String> BEER =
            List.of("beerhelm", "beerkuras", "beerbroek", "beerlaarzen", "beerwanten", "beermantel");
    public static final List<String> HERT =
            List.of("herthelm", "hertkuras", "hertbroek", "hertlaarzen", "hertwanten", "hertmantel");
    public static final List<String> ZWAAN =
            List.of("zwaanhelm", "zwaankuras", "zwaanbroek", "zwaanlaarzen", "zwaanwanten", "zwaanmantel");
    /**
     * Only four pieces, so the six-step loop skips this set and the static block maps each piece
     * separately.
     */
    public static final List<String> TOERNOOI =
            List.of("toernooiwanten", "toernooicape", "toernooiarmband", "toernooilaarzen");
    public static final List<String> KROONWACHT =
            List.of("kroonhelm", "kroonharnas", "kroonbroek", "kroonlaarzen", "kroonhandschoenen", "krooncape");
    /** Losse sieraden, geen set. */
    public static final List<String> SIERADEN =
            List.of("ridderring", "zegelring", "wapenketting", "zwaanoorbel", "lintarmband");

    public static final String TABEL_KROONWACHT = "z8wezens:kroonwacht";
    public static final String TABEL_TOERNOOI = "z8sets:toernooi";

    public static final String TOERNOOIZWAARD = "toernooizwaard";
    public static final String GOEDENDAG = "goedendag";
    public static final String GEWEIBOOG = "geweiboog";
    public static final String PLOPKRUISBOOG = "plopkruisboog";
    public static final String ZWANENSTAF = "zwanenstaf";
    public static final String MINNESTAF = "minnestaf";

    static {
        // Index order must match the positions in BEER, HERT, ZWAAN and KROONWACHT.
        Slot[] zes = {Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN,
                Slot.HANDSCHOENEN, Slot.CAPE};
        // Assumes each of the four lists has exactly six entries; a shorter list would throw on
        // get(i).
        for (int i = 0; i < 6; i++) {
            STUKKEN.put(BEER.get(i), zes[i]);
            STUKKEN.put(HERT.get(i), zes[i]);
            STUKKEN.put(ZWAAN.get(i), zes[i]);
            STUKKEN.put(KROONWACHT.get(i), zes[i]);
        }
        // Toernooi pieces do not follow the six-slot order, and the armband uses ARMBAND, so each
        // is mapped by hand.
        STUKKEN.put("toernooiwanten", Slot.HANDSCHOENEN);
        STUKKEN.put("toernooicape", Slot.CAPE);
        STUKKEN.put("toernooiarmband", Slot.ARMBAND);
        STUKKEN.put("toernooilaarzen", Slot.VOETEN);
        STUKKEN.put("ridderring", Slot.RING);
        STUKKEN.put("zegelring", Slot.RING);
        STUKKEN.put("wapenketting", Slot.KETTING);
        STUKKEN.put("zwaanoorbel", Slot.OORBEL);
        STUKKEN.put("lintarmband", Slot.ARMBAND);
    }

    /**
     * Also used as the rules of z8wezens:wapens and as the weight-1 tail of every mob table.
     */
    public static final List<String> WAPENS =
            List.of(TOERNOOIZWAARD, GOEDENDAG, GEWEIBOOG, PLOPKRUISBOOG,
                    ZWANENSTAF, MINNESTAF);

    /** Specialisatie per wapen. */
    public static final Map<String, String> SPEC = Map.of(
            TOERNOOIZWAARD, "schildridder",
            GOEDENDAG, "reuzenkussen",
            GEWEIBOOG, "scherpschutter",
            PLOPKRUISBOOG, "strikkenzetter",
            ZWANENSTAF, "sterrenwever",
            MINNESTAF, "zegenzanger");

    /** Item-id van een basistype. */
    public static String itemId(String basis) {
        // For example, "beerhelm" gives "guhs:vr_z8_mob_beerhelm". Weapons do not use this method:
        // wapen builds "guhs:vr_z8_" + id instead.
        return "guhs:vr_z8_mob_" + basis;
    }

    // ---- basistypen ----

    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        // extra holds Stat/number pairs; the i + 1 < length test ignores a trailing unpaired
        // element. A non-Stat at an even index, or a non-Number at an odd one, throws
        // ClassCastException.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            // Main stats grow by BasisType.hoofdGroei(s). Other stats grow by 6 percent of their
            // base, so a non-main stat of 10 adds 0.6 growth.
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s)
                    : 0.06));
        }
    }

    /**
     * Een harnasstuk: verdediging en vads als basis, met een kwart
     * respectievelijk een vijfde daarvan als groei.
     */
    private static BasisType harnas(String id, double vd, double vads, Object... extra) {
        // For beerhelm (27, 78) the growth is 6.75 defence and 15.6 vads. The extra pairs are then
        // added to both basis and groei through voegToe.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        voegToe(basis, groei, extra);
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null,
                Element.GEEN, 0, 0, basis, groei, 3);
    }

    /**
     * Niet-harnas: handschoenen, cape of sieraad, met alleen de
     * opgegeven stats.
     */
    private static BasisType virtueel(String id, Object... stats) {
        // The id must be in STUKKEN. Any slot other than gloves or cape, such as RING, KETTING,
        // OORBEL or ARMBAND, becomes "sieraad".
        Slot s = STUKKEN.get(id);
        String soort = s == Slot.HANDSCHOENEN ? "handschoenen"
                : s == Slot.CAPE ? "cape" : "sieraad";
        Stats basis = new Stats();
        Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return new BasisType(id, itemId(id), s, soort, null, Element.GEEN,
                0, 0, basis, groei, 3);
    }

    private static void wapen(String id, String soort, String klasse,
                              Element e, double schade, double perLevel,
                              Stats basis, Stats groei) {
        BasisTypes.registreer(BasisType.wapen(id, "guhs:vr_z8_" + id, soort,
                klasse, e, schade, perLevel, basis, groei, 3));
    }

    /**
     * Dispatches on Slot.harnas(). For non-harnas slots, vd and vads are dropped and only extra is
     * used, which is why those calls pass 0, 0. An id missing from STUKKEN makes get return null
     * and throws here.
     */
    private static void stuk(String id, double vd, double vads, Object... extra) {
        BasisTypes.registreer(STUKKEN.get(id).harnas()
                ? harnas(id, vd, vads, extra)
                : virtueel(id, extra));
    }

    /**
     * Registers all 33 pieces listed in STUKKEN, then the six weapons, then the three fixed
     * tables. Each piece's slot comes from the static block, not from the arguments.
     */
    public static void basisTypes() {
        // De beer
        stuk("beerhelm", 27, 78, Stat.KRACHT, 10, Stat.VERDEDIGING, 7);
        stuk("beerkuras", 43, 127, Stat.KRACHT, 13, Stat.VERDEDIGING, 12);
        stuk("beerbroek", 37, 108, Stat.KRACHT, 12, Stat.VADS, 40);
        stuk("beerlaarzen", 23, 70, Stat.KRACHT, 8, Stat.LOOPSNELHEID, 6);
        stuk("beerwanten", 0, 0, Stat.VERDEDIGING, 15, Stat.KRACHT, 12);
        stuk("beermantel", 0, 0, Stat.VADS, 74, Stat.ELEMENTWEERSTAND, 7, Stat.KRACHT, 5);

        // Het hert
        stuk("herthelm", 25, 74, Stat.BEHENDIGHEID, 13, Stat.KRITIEK, 2);
        stuk("hertkuras", 40, 121, Stat.BEHENDIGHEID, 15, Stat.VERDEDIGING, 8);
        stuk("hertbroek", 34, 104, Stat.BEHENDIGHEID, 13, Stat.KRITIEK, 3);
        stuk("hertlaarzen", 22, 68, Stat.BEHENDIGHEID, 8, Stat.LOOPSNELHEID, 7);
        stuk("hertwanten", 0, 0, Stat.VERDEDIGING, 10, Stat.BEHENDIGHEID, 12, Stat.KRITIEKSCHADE, 6);
        stuk("hertmantel", 0, 0, Stat.VADS, 68, Stat.AANVALSSNELHEID, 3, Stat.BEHENDIGHEID, 6);

        // De zwaan
        stuk("zwaanhelm", 25, 74, Stat.WIJSHEID, 14, Stat.ELEMENTSCHADE, 5);
        stuk("zwaankuras", 40, 121, Stat.WIJSHEID, 17, Stat.HEALKRACHT, 9);
        stuk("zwaanbroek", 33, 105, Stat.WIJSHEID, 14, Stat.ELEMENTWEERSTAND, 6);
        stuk("zwaanlaarzen", 22, 68, Stat.WIJSHEID, 11, Stat.COOLDOWNREDUCTIE, 3);
        stuk("zwaanwanten", 0, 0, Stat.WIJSHEID, 11, Stat.ELEMENTSCHADE, 6, Stat.VERDEDIGING, 10);
        stuk("zwaanmantel", 0, 0, Stat.VADS, 68, Stat.HEALKRACHT, 10, Stat.WIJSHEID, 6);

        // Het toernooistel
        stuk("toernooiwanten", 0, 0, Stat.VERDEDIGING, 18, Stat.KRACHT, 10, Stat.BEHENDIGHEID, 10);
        stuk("toernooicape", 0, 0, Stat.VADS, 93, Stat.ELEMENTWEERSTAND, 8, Stat.WIJSHEID, 7);
        stuk("toernooiarmband", 0, 0, Stat.AANVALSSNELHEID, 6, Stat.KRITIEK, 3, Stat.BAZENSCHADE, 2);
        stuk("toernooilaarzen", 26, 79, Stat.LOOPSNELHEID, 7, Stat.KRACHT, 8, Stat.WIJSHEID, 8);

        // De kroonwacht
        stuk("kroonhelm", 30, 86, Stat.WIJSHEID, 10, Stat.KRACHT, 10, Stat.KRITIEK, 3);
        stuk("kroonharnas", 48, 140, Stat.VERDEDIGING, 12, Stat.ELEMENTSCHADE, 6);
        stuk("kroonbroek", 41, 119, Stat.BEHENDIGHEID, 11, Stat.WIJSHEID, 11);
        stuk("kroonlaarzen", 25, 77, Stat.LOOPSNELHEID, 6, Stat.COOLDOWNREDUCTIE, 3);
        stuk("kroonhandschoenen", 0, 0, Stat.KRITIEKSCHADE, 14, Stat.VERDEDIGING, 12);
        stuk("krooncape", 0, 0, Stat.VADS, 89, Stat.COOLDOWNREDUCTIE, 3, Stat.HEALKRACHT, 8);

        // De sieraden
        stuk("ridderring", 0, 0, Stat.KRITIEK, 4, Stat.KRITIEKSCHADE, 11);
        stuk("zegelring", 0, 0, Stat.VADS, 84, Stat.HEALKRACHT, 7);
        stuk("wapenketting", 0, 0, Stat.VERDEDIGING, 17, Stat.ELEMENTWEERSTAND, 5);
        stuk("zwaanoorbel", 0, 0, Stat.ELEMENTSCHADE, 13, Stat.COOLDOWNREDUCTIE, 3);
        stuk("lintarmband", 0, 0, Stat.AANVALSSNELHEID, 5, Stat.KRITIEK, 3);

        // Class names shared by the weapons below, two weapons per class.
        final String r = "knuffelridder";
        final String j = "pluisjager";
        final String m = "vadsmagier";
        wapen(TOERNOOIZWAARD, "zwaard", r, Element.WATER, 8.3, 1.66,
                Stats.van(Stat.VERDEDIGING, 14, Stat.VADS, 140),
                Stats.van(Stat.KRACHT, 0.46, Stat.VERDEDIGING, 0.24));
        wapen(GOEDENDAG, "knots", r, Element.NATUUR, 8.6, 1.73,
                Stats.van(Stat.KRACHT, 11, Stat.KRITIEKSCHADE, 16),
                Stats.van(Stat.KRACHT, 0.58));
        wapen(GEWEIBOOG, "boog", j, Element.NATUUR, 8.4, 1.68,
                Stats.van(Stat.KRITIEK, 5, Stat.KRITIEKSCHADE, 12),
                Stats.van(Stat.BEHENDIGHEID, 0.52, Stat.KRITIEK, 0.05));
        wapen(PLOPKRUISBOOG, "kruisboog", j, Element.WATER, 8.3, 1.66,
                Stats.van(Stat.AANVALSSNELHEID, 6, Stat.BEHENDIGHEID, 7),
                Stats.van(Stat.BEHENDIGHEID, 0.5));
        wapen(ZWANENSTAF, "staf", m, Element.WATER, 8.4, 1.68,
                Stats.van(Stat.ELEMENTSCHADE, 14, Stat.WIJSHEID, 4),
                Stats.van(Stat.WIJSHEID, 0.52));
        wapen(MINNESTAF, "staf", m, Element.ROZE, 8.1, 1.62,
                Stats.van(Stat.WIJSHEID, 5, Stat.HEALKRACHT, 18),
                Stats.van(Stat.WIJSHEID, 0.49, Stat.HEALKRACHT, 0.18));

        // Each rule in these three tables has weight 3, so every entry is equally weighted: 1/6
        // for weapons and kroonwacht, 1/4 for toernooi. By argument position, they drop no coins.
        LootTabellen.registreer("z8wezens:wapens", lijst(WAPENS, 1));
        LootTabellen.registreer(TABEL_KROONWACHT, lijst(KROONWACHT, 4.0));
        LootTabellen.registreer(TABEL_TOERNOOI, lijst(TOERNOOI, 4.0));
    }

    // ---- tabellen ----

    private static LootTabel lijst(List<String> ids, double geluk) {
        // All ids get the same weight 3. The table uses chance 1.0 and the given geluk.
        List<LootTabel.Regel> l = new ArrayList<>();
        for (String id : ids) l.add(new LootTabel.Regel(id, 3));
        return new LootTabel(l, 1, 1.0, geluk, 0, 0);
    }

    /**
     * 18 set pieces at weight 2, the mob's own jewel at gewicht, and 6 weapons at 1. The total is
     * 42 + gewicht, for example 43 for bokje, where a given helmet has weight 2 out of 43.
     */
    private static List<LootTabel.Regel> open(String extra, int gewicht) {
        List<LootTabel.Regel> l = new ArrayList<>();
        for (List<String> set : List.of(BEER, HERT, ZWAAN)) {
            for (String s : set) l.add(new LootTabel.Regel(s, 2));
        }
        l.add(new LootTabel.Regel(extra, gewicht));
        for (String s : WAPENS) l.add(new LootTabel.Regel(s, 1));
        return l;
    }

    private static void tabel(String mob, String extra, int gewicht,
                              double kans, int muntMin, int muntMax) {
        // The same rule list r feeds the normal table, and a copy of it starts the elite table.
        List<LootTabel.Regel> r = open(extra, gewicht);
        LootTabellen.registreer("z8wezens:" + mob,
                new LootTabel(r, 1, DropBalans.gewoon(kans), 1.4, muntMin, muntMax));
        // Elites krijgen daarbovenop ook de sieraden
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        // elite was copied from r one line earlier, so adding jewels here leaves the normal table
        // unchanged. Because the mob's own jewel is already in r, it now appears twice: for bokje,
        // lintarmband has weight 1 and weight 2, and the total rises from 43 to 53.
        for (String s : SIERADEN) elite.add(new LootTabel.Regel(s, 2));
        // Elite coins are three times the normal range; bokje's 108–185 becomes 324–555.
        LootTabellen.registreer("z8wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans),
                        DropBalans.eliteGeluk(3.4), muntMin * 3, muntMax * 3));
    }

    /**
     * Ten mobs, each registering a normal and an _elite table, for 20 tables under z8wezens:. The
     * extra jewel and its weight vary per mob.
     */
    public static void tabellen() {
        tabel("bokje", "lintarmband", 1, 0.30, 108, 185);
        tabel("stekelvark", "wapenketting", 1, 0.30, 108, 185);
        tabel("everzwijn", "zegelring", 2, 0.38, 135, 240);
        tabel("meeuw", "zwaanoorbel", 1, 0.28, 100, 175);
        tabel("mol", "ridderring", 1, 0.30, 108, 185);
        tabel("piekenier", "ridderring", 1, 0.32, 115, 195);
        tabel("schilddrager", "wapenketting", 1, 0.34, 120, 205);
        tabel("plopschutter", "lintarmband", 1, 0.32, 115, 195);
        tabel("trommelaar", "zwaanoorbel", 2, 0.36, 130, 225);
        tabel("harnasje", "zegelring", 2, 0.40, 145, 255);
    }

    // ---- haken ----

    public static void haken() {
        // The cast selects the Consumer overload of add for this lambda.
        Haken.VERSLAGEN.add((Consumer<Haken.Verslagen>) v -> {
            if (!(v.mob() instanceof Z8Wezen w)) return;
            // Quality is rolled once per kill, so every helper who gets a crystal receives the
            // same quality.
            int kwaliteit = Kristallen.dropKwaliteit(w.elite(), false);
            // Elites give each helper a 35 percent crystal chance, other mobs 8 percent.
            double kans = w.elite() ? 0.35 : 0.08;
            // Each helper rolls on their own random source; one helper's roll does not affect
            // another's.
            for (ServerPlayer p : v.helpers()) {
                if (p.getRandom().nextDouble() < kans) {
                    // The crystal is picked uniformly from Z7Loot.KRISTALLEN. nextInt throws if
                    // that list is empty.
                    ItemStack stack = Kristallen.stack(
                            Z7Loot.KRISTALLEN.get(p.getRandom()
                                    .nextInt(Z7Loot.KRISTALLEN.size())),
                            kwaliteit, 1);
                    // The drop appears half a block above the mob. Each player gets their own
                    // result with one stack and 0 coins.
                    LootBundel.laatVallen(p, w.position().add(0, 0.5, 0),
                            new LootTabel.Resultaat(List.of(stack), 0L), kwaliteit);
                }
                // Independent of the crystal roll: for leaders only, each helper has a 10 percent
                // chance of one golden feather.
                if (w.leider() && p.getRandom().nextDouble() < 0.10) {
                    GoudenVeren.geef(p, 1);
                }
            }
        });
    }
}
