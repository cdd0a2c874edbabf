/*
 * Builds the zone-5 loot: it resolves optional Slot and Stat constants by name, fills STUKKEN and
 * WOLKWACHT at class init, and uses them to decide which pieces and loot rules exist. basisTypes
 * registers the armour, jewellery and weapon base types with BasisTypes. tabellen builds weighted
 * rule lists and registers a normal and an elite table per mob, plus the sparren and baas tables.
 * voegToe(String, int) adds an extra rule and registers every table again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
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
 * Zone 5 — basistypes en buit-tabellen: de Wolkwacht-set, sieraden en zes unieke wapens.
 */
public final class Z5Loot {

    /** Zoekt een Slot op naam; null als die niet bestaat. */
    @Nullable
    public static Slot slot(String naam) {
        // valueOf throws IllegalArgumentException for an unknown name, which is turned into null
        // here, so an absent constant does not fail class init.
        try {
            return Slot.valueOf(naam);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
    /** Zoekt een Stat op naam; null als die niet bestaat. */
    @Nullable
    public static Stat stat(String naam) {
        try {
            return Stat.valueOf(naam);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Each of these can be null; stuk and the containsKey checks then skip that piece.
     */
    public static final Slot HANDSCHOENEN = slot("HANDSCHOENEN");
    public static final Slot CAPE = slot("CAPE");
    public static final Slot ARMBAND = slot("ARMBAND");

    /** Bestaande stukken met hun slot. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();
    /** De Wolkwacht-set-stukken; bonussen bij 2/4/6. */
    public static final List<String> WOLKWACHT = new ArrayList<>();

    /**
     * With a null slot the piece is left out of both STUKKEN and WOLKWACHT. Later containsKey
     * checks then skip its base type and loot rules. Insertion order is kept in both collections.
     */
    private static void stuk(String id, @Nullable Slot slot, boolean set) {
        if (slot == null) return;
        STUKKEN.put(id, slot);
        if (set) WOLKWACHT.add(id);
    }

    static {
        // The set always has the four fixed armour slots. Gloves and cape are added only when
        // their slots resolve, so WOLKWACHT holds 4 to 6 entries.
        stuk("wolkwachthelm", Slot.HOOFD, true);
        stuk("wolkwachtkuras", Slot.BORST, true);
        stuk("wolkwachtbeenstukken", Slot.BENEN, true);
        stuk("wolkwachtlaarzen", Slot.VOETEN, true);
        stuk("wolkwachthandschoenen", HANDSCHOENEN, true);
        stuk("wolkwachtcape", CAPE, true);
        stuk("wolkring", Slot.RING, false);
        stuk("walvisketting", Slot.KETTING, false);
        stuk("regendruppeloorbel", Slot.OORBEL, false);
        stuk("stormarmband", ARMBAND, false);
    }

    /** De unieke wapens. */
    public static final String WOLKWACHTZWAARD = "wolkwachtzwaard";
    /**
     * The weapons are not in STUKKEN; regels accepts them through WAPENS instead.
     */
    public static final String WALVISBOTKNOTS = "walvisbotknots";
    public static final String STORMBOOG = "stormboog";
    public static final String HARPOENKRUISBOOG = "harpoenkruisboog";
    public static final String WOLKENSTAF = "wolkenstaf";
    public static final String BLIKSEMSTAF = "bliksemstaf";
    /** Alle unieke wapens. */
    public static final List<String> WAPENS = List.of(
            WOLKWACHTZWAARD, WALVISBOTKNOTS, STORMBOOG, HARPOENKRUISBOOG, WOLKENSTAF, BLIKSEMSTAF);

    private Z5Loot() {}

    /**
     * For example, itemId("stormboog") gives "guhs:vr_z5_mob_stormboog".
     */
    public static String itemId(String basis) { return "guhs:vr_z5_mob_" + basis; }

    /**
     * Reads p as (Stat, number) pairs, ignores an odd trailing element and skips null stats. Main
     * stats grow by BasisType.hoofdGroei; any other stat grows by 6% of its value, so a non-main
     * value of 4 adds 0.24 of growth.
     */
    private static void voegToe(Stats basis, Stats groei, Object... p) {
        for (int i = 0; i + 1 < p.length; i += 2) {
            Stat s = (Stat) p[i]; if (s == null) continue;
            double v = ((Number) p[i + 1]).doubleValue();
            basis.plus(s, v); groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    /** Een harnas-stuk met verdediging en vads als basis. */
    private static BasisType harnas(String id, double vd, double vads, Object... p) {
        // Base defence and vads grow by 25% and 20%. For example, wolkwachthelm with 20 and 58
        // gives growth of 5 and 11.6, before the extra pairs are added.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        voegToe(basis, groei, p);
        // The slot comes from STUKKEN, so the id must have been added by stuk.
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    /** Een stuk zonder vaste basisstats: handschoenen, cape of sieraad. */
    private static BasisType virtueel(String id, String soort, Object... p) {
        // Both Stats start empty, so only the pairs in p give this piece any values.
        Stats basis = new Stats(); Stats groei = new Stats();
        voegToe(basis, groei, p);
        return new BasisType(id, itemId(id), STUKKEN.get(id), soort, null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    private static void wapen(String id, String soort, String klasse, Element e, double schade, double perLevel,
                              Stats basis, Stats groei) {
        // Weapons are registered straight away; they need no STUKKEN entry.
        BasisTypes.registreer(BasisType.wapen(id, itemId(id), soort, klasse, e, schade, perLevel, basis, groei, 3));
    }

    public static void basisTypes() {
        // bazen is null when the enum has no BAZENSCHADE, and voegToe then skips its pairs.
        Stat bazen = stat("BAZENSCHADE");
        // harnas
        BasisTypes.registreer(harnas("wolkwachthelm", 20, 58, Stat.VERDEDIGING, 6, Stat.KRACHT, 6, Stat.WIJSHEID, 6));
        BasisTypes.registreer(harnas("wolkwachtkuras", 33, 96, Stat.VERDEDIGING, 10, Stat.VADS, 40));
        BasisTypes.registreer(harnas("wolkwachtbeenstukken", 28, 82, Stat.BEHENDIGHEID, 8, Stat.KRACHT, 6));
        BasisTypes.registreer(harnas("wolkwachtlaarzen", 17, 52, Stat.LOOPSNELHEID, 6, Stat.VERDEDIGING, 5));
        // handschoenen, cape en sieraden
        if (STUKKEN.containsKey("wolkwachthandschoenen"))
            BasisTypes.registreer(virtueel("wolkwachthandschoenen", "handschoenen",
                    Stat.VERDEDIGING, 12, Stat.KRACHT, 6, Stat.BEHENDIGHEID, 6));
        // Only the name-resolved slots are guarded; without the guard STUKKEN.get would hand a
        // null slot to BasisType.
        if (STUKKEN.containsKey("wolkwachtcape"))
            BasisTypes.registreer(virtueel("wolkwachtcape", "cape",
                    Stat.VADS, 52, Stat.ELEMENTWEERSTAND, 6, bazen, 3));
        BasisTypes.registreer(virtueel("wolkring", "sieraad", Stat.KRITIEK, 4, Stat.KRITIEKSCHADE, 8, bazen, 2));
        BasisTypes.registreer(virtueel("walvisketting", "sieraad", Stat.VADS, 60, Stat.HEALKRACHT, 8));
        BasisTypes.registreer(virtueel("regendruppeloorbel", "sieraad", Stat.ELEMENTSCHADE, 10, Stat.COOLDOWNREDUCTIE, 3));
        if (STUKKEN.containsKey("stormarmband"))
            BasisTypes.registreer(virtueel("stormarmband", "sieraad", Stat.AANVALSSNELHEID, 5, Stat.LOOPSNELHEID, 3));
        // de unieke wapens
        String r = "knuffelridder", j = "pluisjager", m = "vadsmagier";
        // In each weapon the per-level damage is 0.2 times the base damage, for example 6.8 to
        // 1.36 and 6.9 to 1.38.
        wapen(WOLKWACHTZWAARD, "zwaard", r, Element.ROZE, 6.8, 1.36, Stats.van(Stat.KRACHT, 6, Stat.VERDEDIGING, 6), Stats.van(Stat.KRACHT, 0.4, Stat.VERDEDIGING, 0.15));
        wapen(WALVISBOTKNOTS, "knots", r, Element.WATER, 7.0, 1.4, Stats.van(Stat.KRACHT, 6, Stat.VADS, 90), Stats.van(Stat.KRACHT, 0.45));
        wapen(STORMBOOG, "boog", j, Element.WATER, 6.8, 1.36, Stats.van(Stat.BEHENDIGHEID, 4, Stat.LOOPSNELHEID, 5), Stats.van(Stat.BEHENDIGHEID, 0.42, Stat.KRITIEK, 0.05));
        wapen(HARPOENKRUISBOOG, "kruisboog", j, Element.VUUR, 7.0, 1.4, Stats.van(Stat.KRITIEKSCHADE, 16, Stat.KRITIEK, 2), Stats.van(Stat.BEHENDIGHEID, 0.4));
        wapen(WOLKENSTAF, "staf", m, Element.ROZE, 6.7, 1.34, Stats.van(Stat.WIJSHEID, 4, Stat.HEALKRACHT, 14), Stats.van(Stat.WIJSHEID, 0.4, Stat.HEALKRACHT, 0.15));
        wapen(BLIKSEMSTAF, "staf", m, Element.WATER, 6.9, 1.38, Stats.van(Stat.ELEMENTSCHADE, 9, Stat.KRITIEK, 2), Stats.van(Stat.WIJSHEID, 0.44));
        // The entry is keyed by base-type id.
        Aanvalstempo.TYPE.put(BLIKSEMSTAF, 1.5); // eigen aanvalstempo
    }

    /** Gewogen regels voor bestaande stukken, plus alle wapens en de extra regels. */
    private static List<LootTabel.Regel> regels(Object... paren) {
        // Pairs are kept only for known pieces or weapons. Every weapon is then appended with
        // weight 1, followed by EXTRA. A weapon named in the pairs would therefore appear twice.
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2)
            if (STUKKEN.containsKey((String) paren[i]) || WAPENS.contains((String) paren[i]))
                l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        for (String w : WAPENS) l.add(new LootTabel.Regel(w, 1));
        l.addAll(EXTRA);
        return l;
    }
    /**
     * Shared by every table built through regels; the sparren table does not include it.
     */
    private static final List<LootTabel.Regel> EXTRA = new ArrayList<>();
    /** Voegt een extra regel aan alle tabellen toe en registreert ze opnieuw. */
    public static void voegToe(String basisType, int gewicht) { EXTRA.add(new LootTabel.Regel(basisType, gewicht)); tabellen(); }

    /**
     * The elite table copies the normal rules and adds each existing jewellery piece with weight
     * 2. Its coin range is tripled, so 60–110 becomes 180–330.
     */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        LootTabellen.registreer("z5wezens:" + mob, new LootTabel(r, 1, DropBalans.gewoon(kans), 1.3, muntMin, muntMax));
        // Working on a copy keeps the shared list, which other mobs also use, unchanged.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        for (String s : List.of("wolkring", "walvisketting", "regendruppeloorbel", "stormarmband"))
            if (STUKKEN.containsKey(s)) elite.add(new LootTabel.Regel(s, 2));
        LootTabellen.registreer("z5wezens:" + mob + "_elite", new LootTabel(elite, 2, DropBalans.elite(kans), DropBalans.eliteGeluk(3.0), muntMin * 3, muntMax * 3));
    }

    public static void tabellen() {
        // Each list is reused by several mobs in the table calls below.
        List<LootTabel.Regel> proef = regels("wolkwachthelm",3,"wolkwachtkuras",2,"wolkwachtbeenstukken",2,"wolkwachtlaarzen",3,"wolkwachthandschoenen",2,"wolkring",1);
        List<LootTabel.Regel> buik = regels("wolkwachtkuras",3,"wolkwachtbeenstukken",3,"wolkwachthandschoenen",2,"walvisketting",1,"stormarmband",1);
        List<LootTabel.Regel> rand = regels("wolkwachthelm",2,"wolkwachtcape",3,"wolkwachtlaarzen",2,"regendruppeloorbel",1,"stormarmband",1);
        List<LootTabel.Regel> nest = regels("wolkwachtcape",2,"wolkwachthandschoenen",2,"wolkwachtkuras",2,"wolkring",1,"walvisketting",1);
        tabel("bezeten_oefenpop", proef, 0.24, 60, 110);
        tabel("mika_saboteur", buik, 0.26, 66, 120);
        tabel("mika_lontlegger", buik, 0.26, 66, 120);
        // It shares the buik rules but has about half the drop chance and coins of the other buik
        // mobs.
        tabel("grauwe_pluismijt", buik, 0.12, 30, 60);
        tabel("grauwe_wolkduivel", rand, 0.24, 70, 124);
        tabel("mistslier", rand, 0.26, 72, 130);
        tabel("mika_harpoenier", rand, 0.26, 72, 130);
        tabel("vermomde_mika", nest, 0.30, 80, 140);
        // sparren: alleen de set-stukken
        List<LootTabel.Regel> set = new ArrayList<>();
        // Each existing set piece gets weight 1, with no weapons and no EXTRA rules, since regels
        // is not used here.
        for (String s : WOLKWACHT) set.add(new LootTabel.Regel(s, 1));
        LootTabellen.registreer("z5wezens:sparren", new LootTabel(set, 1, 1.0, 2.0, 40, 80));
        // baas: alle stukken, vaste kans
        List<LootTabel.Regel> baas = regels("wolkwachthelm",2,"wolkwachtkuras",2,"wolkwachtbeenstukken",2,"wolkwachtlaarzen",2,"wolkwachthandschoenen",2,"wolkwachtcape",2,"wolkring",2,"walvisketting",2,"regendruppeloorbel",2,"stormarmband",2);
        // Every existing piece gets weight 2, alongside the weapons at weight 1 and any EXTRA
        // rules.
        LootTabellen.registreer("z5wezens:baas", new LootTabel(baas, 2, 1.0, 4.0, 900, 1600));
    }
}
