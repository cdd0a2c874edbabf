/*
 * Registers the Zone 9 item base types, a weapon-only table and a normal plus an elite loot table
 * per creature, and adds a kill hook that hands out crystals and golden feathers. STUKKEN is
 * filled in the static block when the class loads, and stuk reads each piece's slot from it to
 * choose between harnas and virtueel, so every id passed to stuk must be a key there. basisTypes
 * and tabellen only register, and the tables name the ids that basisTypes registers as base types.
 * Each call to haken adds one more listener.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.Z9Wezen;

/**
 * Loot van Zone 9. Elk wezen kan een stuk uit drie harnaspakken
 * (kaft/vouw/inkt) of een wapen laten vallen; elites ook sieraden.
 * Verslagen wezens geven soms Zone-7-kristallen, leiders soms een gouden veer.
 */
public final class Z9Loot {
    private Z9Loot() {}

    /**
     * Armour and jewellery ids get the mob_ infix, so kafthelm becomes guhs:vr_z9_mob_kafthelm;
     * weapons are registered in wapen without it.
     */
    public static String itemId(String basis) { return "guhs:vr_z9_mob_" + basis; }

    /**
     * Reads extra as (Stat, number) pairs and adds each value to basis in place. Growth is the
     * value times BasisType.hoofdGroei for stats with hoofd() set, and times 0.06 otherwise, so 13
     * of a non-hoofd stat grows by 0.78. The i + 1 bound skips a trailing unpaired element, and an
     * element of the wrong type throws ClassCastException.
     */
    private static void  voegToe(Stats  basis, Stats groei, Object... extra) {
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    /**
     * Armour starts from verdediging vd and vads and grows by a quarter and a fifth of them, so
     * kafthelm (29, 83) gets 7.25 and 16.6 growth before the extra pairs are added.
     */
    private static BasisType harnas(String id, double vd, double vads, Object... extra) {
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        voegToe(basis, groei, extra);
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null, Element.GEEN,
                0, 0, basis, groei, 3);
    }

    /**
     * Gives no verdediging or vads base, only the given pairs; any slot other than HANDSCHOENEN or
     * CAPE gets the label sieraad.
     */
    private static BasisType virtueel(String id, Object... stats) {
        Slot s = STUKKEN.get(id);
        String soort = s == Slot.HANDSCHOENEN ? "handschoenen" : s == Slot.CAPE ? "cape" : "sieraad";
        Stats basis = new Stats(); Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return new BasisType(id, itemId(id), s, soort, null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    // ── 23 stukken: (verdediging, vads, extra stats zet) ──
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();
    public static final List<String> KAFT  = List.of("kafthelm", "kaftkuras", "kaftbroek", "kaftlaarzen", "kaftwanten", "kaftmantel");
    public static final List<String> VOUW  = List.of("vouwhoed", "vouwvest", "vouwbroek", "vouwlaarzen", "vouwwanten", "vouwmantel");
    public static final List<String> INKT  = List.of("inkthoed", "inktgewaad", "inktrok", "inktlaarzen", "inktwanten", "inktmantel");
    public static final List<String> SIERADEN = List.of("puntring", "kommaring", "leesketting", "letteroorbel", "bladarmband");
    static {
        // Index i of KAFT, VOUW and INKT lines up with zes[i], so each list must keep this order
        // and hold six ids, and its sixth entry always lands on CAPE.
        Slot[] zes = { Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN, Slot.HANDSCHOENEN, Slot.CAPE };
        // The puts interleave the three sets, and that interleaved order is the LinkedHashMap's
        // iteration order.
        for (int i = 0; i < 6; i++) { STUKKEN.put(KAFT.get(i), zes[i]); STUKKEN.put(VOUW.get(i), zes[i]); STUKKEN.put(INKT.get(i), zes[i]); }
        // Both rings share Slot.RING, so a slot value is not unique to one piece.
        STUKKEN.put("puntring", Slot.RING); STUKKEN.put("kommaring", Slot.RING);
        STUKKEN.put("leesketting", Slot.KETTING); STUKKEN.put("letteroorbel", Slot.OORBEL);
        STUKKEN.put("bladarmband", Slot.ARMBAND);
    }

    public static final String LEESLINTZWAARD = "leeslintzwaard", WOORDENBOEK = "woordenboek",
            VOUWBOOG = "vouwboog", NIETKRUISBOOG = "nietkruisboog",
            GANZENVEER = "ganzenveer", LEESLAMPSTAF = "leeslampstaf";
    public static final List<String> WAPENS = List.of(LEESLINTZWAARD, WOORDENBOEK, VOUWBOOG, NIETKRUISBOOG, GANZENVEER, LEESLAMPSTAF);

    /**
     * Map.of gives an unmodifiable map with no fixed iteration order, unlike WAPENS, and it throws
     * at class load if two weapon ids are equal.
     */
    public static final Map<String, String> SPEC = Map.of(
            LEESLINTZWAARD, "schildridder", WOORDENBOEK, "reuzenkussen", VOUWBOOG, "scherpschutter",
            NIETKRUISBOOG, "strikkenzetter", GANZENVEER, "sterrenwever", LEESLAMPSTAF, "zegenzanger");

    /**
     * Weapons take guhs:vr_z9_ plus the id with no mob_ infix; schade, perLevel and the trailing 3
     * pass straight to BasisType.wapen.
     */
    private static void  wapen(String id, String soort, String klasse, Element e,
                              double schade, double perLevel, Stats basis, Stats groei) {
        BasisTypes.registreer(BasisType.wapen(id, "guhs:vr_z9_" + id, soort, klasse, e,
                schade, perLevel, basis, groei, 3));
    }

    public static void basisTypes() {
        // vd and vads count only when the slot is harnas, so the pieces passing 0, 0 carry all
        // their stats in the pairs.
        stuk("kafthelm", 29, 83, Stat.KRACHT, 11, Stat.VERDEDIGING, 7);
        stuk("kaftkuras", 46, 135, Stat.KRACHT, 14, Stat.VERDEDIGING, 13);
        stuk("kaftbroek", 39, 115, Stat.KRACHT, 13, Stat.VADS, 43);
        stuk("kaftlaarzen", 25, 74, Stat.KRACHT, 9, Stat.LOOPSNELHEID, 6);
        stuk("kaftwanten", 0, 0, Stat.VERDEDIGING, 16, Stat.KRACHT, 13);
        stuk("kaftmantel", 0, 0, Stat.VADS, 79, Stat.ELEMENTWEERSTAND, 7, Stat.KRACHT, 6);
        stuk("vouwhoed", 27, 78, Stat.BEHENDIGHEID, 14, Stat.KRITIEK, 2);
        stuk("vouwvest", 43, 128, Stat.BEHENDIGHEID, 16, Stat.VERDEDIGING, 9);
        stuk("vouwbroek", 36, 110, Stat.BEHENDIGHEID, 14, Stat.KRITIEK, 3);
        stuk("vouwlaarzen", 23, 72, Stat.BEHENDIGHEID, 9, Stat.LOOPSNELHEID, 7);
        stuk("vouwwanten", 0, 0, Stat.VERDEDIGING, 11, Stat.BEHENDIGHEID, 13, Stat.KRITIEKSCHADE, 6);
        stuk("vouwmantel", 0, 0, Stat.VADS, 72, Stat.AANVALSSNELHEID, 3, Stat.BEHENDIGHEID, 7);
        stuk("inkthoed", 27, 78, Stat.WIJSHEID, 15, Stat.ELEMENTSCHADE, 5);
        stuk("inktgewaad", 43, 128, Stat.WIJSHEID, 18, Stat.HEALKRACHT, 10);
        stuk("inktrok", 35, 111, Stat.WIJSHEID, 15, Stat.ELEMENTWEERSTAND, 6);
        stuk("inktlaarzen", 23, 72, Stat.WIJSHEID, 12, Stat.COOLDOWNREDUCTIE, 3);
        stuk("inktwanten", 0, 0, Stat.WIJSHEID, 12, Stat.ELEMENTSCHADE, 6, Stat.VERDEDIGING, 11);
        stuk("inktmantel", 0, 0, Stat.VADS, 72, Stat.HEALKRACHT, 11, Stat.WIJSHEID, 7);
        stuk("puntring", 0, 0, Stat.KRITIEK, 4, Stat.KRITIEKSCHADE, 12);
        stuk("kommaring", 0, 0, Stat.VADS, 89, Stat.HEALKRACHT, 8);
        stuk("leesketting", 0, 0, Stat.VERDEDIGING, 18, Stat.ELEMENTWEERSTAND, 5);
        stuk("letteroorbel", 0, 0, Stat.ELEMENTSCHADE, 14, Stat.COOLDOWNREDUCTIE, 3);
        stuk("bladarmband", 0, 0, Stat.AANVALSSNELHEID, 5, Stat.KRITIEK, 3);

        // Each class string is shared by two weapons.
        String r = "knuffelridder", j = "pluisjager", m = "vadsmagier";
        // Weapon growth Stats are given directly here rather than derived through voegToe.
        wapen(LEESLINTZWAARD, "zwaard", r, Element.NATUUR, 8.8, 1.76, Stats.van(Stat.VERDEDIGING, 15, Stat.VADS, 150), Stats.van(Stat.KRACHT, 0.49, Stat.VERDEDIGING, 0.25));
        wapen(WOORDENBOEK, "knots", r, Element.ROZE, 9.1, 1.83, Stats.van(Stat.KRACHT, 12, Stat.KRITIEKSCHADE, 17), Stats.van(Stat.KRACHT, 0.61));
        wapen(VOUWBOOG, "boog", j, Element.NATUUR, 8.9, 1.78, Stats.van(Stat.KRITIEK, 5, Stat.KRITIEKSCHADE, 13), Stats.van(Stat.BEHENDIGHEID, 0.55, Stat.KRITIEK, 0.05));
        wapen(NIETKRUISBOOG, "kruisboog", j, Element.WATER, 8.8, 1.76, Stats.van(Stat.AANVALSSNELHEID, 6, Stat.BEHENDIGHEID, 8), Stats.van(Stat.BEHENDIGHEID, 0.53));
        wapen(GANZENVEER, "staf", m, Element.WATER, 8.9, 1.78, Stats.van(Stat.ELEMENTSCHADE, 15, Stat.WIJSHEID, 4), Stats.van(Stat.WIJSHEID, 0.55));
        wapen(LEESLAMPSTAF, "staf", m, Element.ROZE, 8.6, 1.72, Stats.van(Stat.WIJSHEID, 5, Stat.HEALKRACHT, 19), Stats.van(Stat.WIJSHEID, 0.52, Stat.HEALKRACHT, 0.19));

        // The six weapons get equal weight 3, so under weighted picking each is equally likely.
        List<LootTabel.Regel> l = new ArrayList<>();
        for (String id : WAPENS) l.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("z9wezens:wapens", new LootTabel(l, 1, 1.0, 1.0, 0, 0));
    }

    /**
     * Reads the slot before choosing, so an id missing from STUKKEN throws NullPointerException.
     */
    private static void  stuk(String id, double vd, double vads, Object... extra) {
        BasisTypes.registreer(STUKKEN.get(id).harnas() ? harnas(id, vd, vads, extra) : virtueel(id, extra));
    }

    /**
     * The 18 set pieces weigh 2 each (36), the named jewel weighs gewicht and the six weapons
     * weigh 1 each (6). For doornrank that sums to 43, giving leesketting a 1-in-43 share of a
     * pick.
     */
    private static List<LootTabel.Regel> open(String extra, int gewicht) {
        List<LootTabel.Regel> l = new ArrayList<>();
        for (List<String> set : List.of(KAFT, VOUW, INKT)) for (String s : set) l.add(new LootTabel.Regel(s, 2));
        l.add(new LootTabel.Regel(extra, gewicht));
        for (String s : WAPENS) l.add(new LootTabel.Regel(s, 1));
        return l;
    }

    private static void    tabel(String mob, String extra, int gewicht,
                                 double kans, int muntMin, int muntMax) {
        List<LootTabel.Regel> r = open(extra, gewicht);
        LootTabellen.registreer("z9wezens:" + mob, new LootTabel(r, 1, DropBalans.gewoon(kans),
                1.4, muntMin, muntMax));
        // The copy keeps the jewel rules out of the normal list. The named jewel keeps its gewicht
        // rule and gets a second rule at 2, and doornrank's elite weights sum to 43 + 10 = 53.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        for (String s : SIERADEN) elite.add(new LootTabel.Regel(s, 2));
        // Elite coin bounds are three times the normal ones, so doornrank's 125–215 becomes
        // 375–645.
        LootTabellen.registreer("z9wezens:" + mob + "_elite", new LootTabel(elite, 2,
                DropBalans.elite(kans), DropBalans.eliteGeluk(3.4),
                muntMin * 3, muntMax * 3));
    }

    public static void    tabellen() {
        // Arguments are the table key suffix, the extra jewel, its weight, the base chance given
        // to DropBalans and the normal coin range; only inktvlek gives its jewel weight 2.
        tabel("doornrank", "leesketting", 1, 0.34, 125, 215);
        tabel("kabouter", "bladarmband", 1, 0.31, 115, 200);
        tabel("slaapmutswolf", "kommaring", 1, 0.32, 118, 205);
        tabel("inktvlek", "puntring", 2, 0.34, 125, 215);
        tabel("ezelsoor", "bladarmband", 1, 0.36, 135, 235);
        tabel("zetfoutje", "letteroorbel", 1, 0.31, 115, 200);
        tabel("vouwvogel", "letteroorbel", 1, 0.3, 108, 190);
    }

    public static void    haken() {
        Haken.VERSLAGEN.add(v -> {
            // Kills of other mobs return early, since this listener sits in the shared VERSLAGEN
            // list.
            if (!(v.mob() instanceof Z9Wezen w)) return;
            // Quality is fixed once per kill and shared by every helper's crystal.
            int q = Kristallen.dropKwaliteit(w.elite(), false);
            double kans = w.elite() ? 0.35 : 0.08;
            // Each helper rolls on their own random, so one kill can give several helpers a
            // crystal, and an empty helpers list gives nothing.
            for (ServerPlayer p : v.helpers()) {
                if (p.getRandom().nextDouble() < kans) {
                    // Picks a Zone 7 crystal uniformly; nextInt throws if that list is empty.
                    ItemStack s = Kristallen.stack(Z7Loot.KRISTALLEN.get(p.getRandom().nextInt(
                            Z7Loot.KRISTALLEN.size())), q, 1);
                    // The drop appears at the mob's position raised half a block.
                    LootBundel.laatVallen(p, w.position().add(0, 0.5, 0),
                            new LootTabel.Resultaat(List.of(s), 0), q);
                }
                // A leader gives each helper a 10% feather roll, independent of the crystal roll
                // and of elite status.
                if (w.leider() && p.getRandom().nextDouble() < 0.10) GoudenVeren.geef(p, 1);
            }
        });
    }
}
