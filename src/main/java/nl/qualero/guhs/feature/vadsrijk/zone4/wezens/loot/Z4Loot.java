/*
 * Defines the zone-4 sea-creature equipment and its drop tables, all held in static maps and lists
 * shared by Z4Sets. basisTypes() registers the armour and jewellery types, six weapons, a
 * weapon-only table and the extra slot pieces from NIEUW. tabellen() builds the weighted entries
 * of each mob through regels(), which appends every weapon, the fitting new pieces and the shared
 * EXTRA list. tabel() then registers a normal and an elite table per mob. kristalHaak() adds a
 * defeat hook that drops zone crystals to helpers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensPlekken;

/**
 * Zone-4 zee-wezens loot — Schelpen- en Lampion-set, parel-sieraden, wapens,
 * nieuwe stukken en kristal-drops.
 */
public final class Z4Loot {

    /** Elke zone-4-stuktype → slot. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();

    static {
        // Schelpen (kust)
        STUKKEN.put("schelpenhelm", Slot.HOOFD);
        STUKKEN.put("schelpenpantser", Slot.BORST);
        STUKKEN.put("schelpenbroek", Slot.BENEN);
        STUKKEN.put("schelpenlaarzen", Slot.VOETEN);
        // Lampion (flikkerend)
        STUKKEN.put("lampionmuts", Slot.HOOFD);
        STUKKEN.put("lampionjurk", Slot.BORST);
        STUKKEN.put("lampionbroek", Slot.BENEN);
        STUKKEN.put("lampionslofjes", Slot.VOETEN);
        // Parel-sieraden
        STUKKEN.put("parelring", Slot.RING);
        STUKKEN.put("schelpenketting", Slot.KETTING);
        STUKKEN.put("lampionoorbel", Slot.OORBEL);
    }

    /**
     * The set lists are what regels() and Z4Sets use to decide set membership, so each entry must
     * also be a key in STUKKEN.
     */
    public static final List<String> SCHELPEN =
            List.of("schelpenhelm", "schelpenpantser", "schelpenbroek", "schelpenlaarzen");
    public static final List<String> LAMPION =
            List.of("lampionmuts", "lampionjurk", "lampionbroek", "lampionslofjes");

    // Wapens.
    public static final String ANKERKNOTS = "ankerknots";
    public static final String GOLFBREKER = "golfbreker";
    public static final String VLIEGERBOOG = "vliegerboog";
    public static final String HARPOENKRUISBOOG = "harpoenkruisboog";
    public static final String LAMPIONSTAF = "lampionstaf";
    public static final String KORAALSTAF = "koraalstaf";
    public static final List<String> WAPENS = List.of(
            ANKERKNOTS, GOLFBREKER, VLIEGERBOOG, HARPOENKRUISBOOG, LAMPIONSTAF, KORAALSTAF);

    /** Zone-4-kristallen die de kristal-haak laat vallen. */
    public static final List<String> KRISTALLEN = List.of("parelkristal", "zeeglas");

    /** Minimaal mob-level voor kristal-drops. */
    public static final int ZONE4_LEVEL = 50;

    /** Item-id voor een zee-wezens-stuktype van deze zone. */
    public static String itemId(String basis) {
        // Armour and jewellery ids get the "mob_" infix, so "parelring" becomes
        // "guhs:vr_z4_mob_parelring". Weapons use the shorter prefix in wapen().
        return "guhs:vr_z4_mob_" + basis;
    }

    private Z4Loot() {}

    /**
     * Nieuwe zone-4-stukken (handschoenen, cape, armband): slot-naam, set (of null)
     * en stat-paren.
     */
    public record Nieuw(String id, String slot, String set, Object[] stats) {}

    /**
     * LinkedHashMap keeps registration order, so nieuweStukken() and the table entries built from
     * it follow the order of the nieuw() calls below.
     */
    public static final Map<String, Nieuw> NIEUW = new LinkedHashMap<>();
    /**
     * The stats varargs must alternate Stat and number, because voegToe reads them pairwise.
     */
    private static void nieuw(String id, String slot, String set, Object... stats) {
        NIEUW.put(id, new Nieuw(id, slot, set, stats));
    }

    static {
        // Slot names are plain text here. A piece whose name matches no Slot constant is dropped
        // by nieuweStukken() and never registered or put in a table.
        nieuw("schelpenwanten", "HANDSCHOENEN", "schelpen", Stat.VERDEDIGING, 13, Stat.KRACHT, 6, Stat.BEHENDIGHEID, 6);
        nieuw("lampioncape", "CAPE", "lampion", Stat.VADS, 60, Stat.WIJSHEID, 9, Stat.HEALKRACHT, 4);
        nieuw("koraalwantjes", "HANDSCHOENEN", null, Stat.VERDEDIGING, 12, Stat.ELEMENTWEERSTAND, 6);
        nieuw("vliegercape", "CAPE", null, Stat.VADS, 58, Stat.LOOPSNELHEID, 4);
        nieuw("zeeglasarmband", "ARMBAND", null, Stat.AANVALSSNELHEID, 5, Stat.KRITIEK, 2);
    }

    /** Basis-slot voor een slot-naam tekst (null als er geen slot met die naam is). */
    public static @Nullable Slot slot(String naam) {
        // The scan compares exact enum names, so the match is case-sensitive, and an unknown name
        // returns null instead of throwing.
        for (Slot s : Slot.values()) if (s.name().equals(naam)) return s;
        return null;
    }

    /** Alle nieuwe stukken die écht in een slot passen. */
    public static java.util.List<Nieuw> nieuweStukken() {
        // The list is rebuilt on every call. Stream.toList() returns an unmodifiable list.
        return NIEUW.values().stream().filter(n -> slot(n.slot()) != null).toList();
    }

    /**
     * Bouw een harnas-stuktype: verdediging + vads (groei 0.25× en 0.2×) plus
     * extra stat-paren.
     */
    private static BasisType stuk(String id, double vd, double vads, Object... extra) {
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        // Growth is a fixed fraction of the base values. For schelpenhelm (21, 64) it starts at
        // 5.25 defence and 12.8 vads, before the extra pairs are added.
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.20);
        voegToe(basis, groei, extra);
        // The slot comes from STUKKEN, so an id that is missing there gets a null slot.
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null, Element.GEEN, 0, 0,
                basis, groei, 3);
    }

    /** Bouw een sieraad-stuktype uit stat-paren. */
    private static BasisType sieraad(String id, Object... stats) {
        Stats basis = new Stats();
        Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return BasisType.sieraad(id, itemId(id), STUKKEN.get(id), basis, groei, 3);
    }

    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        // The loop reads pairs. A trailing odd element is ignored and an empty array adds nothing,
        // but a non-Stat at an even position fails the cast.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            // A main stat grows by BasisType.hoofdGroei. Any other stat grows by 6% of its base,
            // so a non-main stat of 10 gets 0.6 growth.
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    /** Registreer een zone-4-wapen met basis-schade, schade per level en bonus-stats. */
    private static void wapen(String id, String soort, String klasse, Element e,
                              double sStart, double sMeas, Stats basis, Stats groei) {
        BasisTypes.registreer(BasisType.wapen(
                id, "guhs:vr_z4_" + id, soort, klasse, e, sStart, sMeas, basis, groei, 3));
    }

    /** Registreer alle zone-4-basistypes, de wapens en de wapen-tabel. */
    public static void basisTypes() {
        // --- Schelpen (kust) ---
        BasisTypes.registreer(stuk("schelpenhelm", 21, 64, Stat.KRACHT, 8, Stat.BEHENDIGHEID, 6, Stat.VERDEDIGING, 4));
        BasisTypes.registreer(stuk("schelpenpantser", 34, 104, Stat.KRACHT, 11, Stat.VERDEDIGING, 8));
        BasisTypes.registreer(stuk("schelpenbroek", 29, 88, Stat.BEHENDIGHEID, 10, Stat.KRITIEK, 2));
        BasisTypes.registreer(stuk("schelpenlaarzen", 17, 56, Stat.KRACHT, 6, Stat.LOOPSNELHEID, 5));
        // --- Lampion (flikkert) ---
        BasisTypes.registreer(stuk("lampionmuts", 19, 62, Stat.WIJSHEID, 11, Stat.ELEMENTSCHADE, 4));
        BasisTypes.registreer(stuk("lampionjurk", 31, 100, Stat.WIJSHEID, 14, Stat.HEALKRACHT, 6));
        BasisTypes.registreer(stuk("lampionbroek", 27, 86, Stat.WIJSHEID, 11, Stat.ELEMENTWEERSTAND, 5));
        BasisTypes.registreer(stuk("lampionslofjes", 17, 54, Stat.WIJSHEID, 8, Stat.COOLDOWNREDUCTIE, 3));
        // --- Parel-sieraden ---
        BasisTypes.registreer(sieraad("parelring", Stat.VADS, 70, Stat.KRITIEK, 3));
        BasisTypes.registreer(sieraad("schelpenketting", Stat.VERDEDIGING, 14, Stat.ELEMENTWEERSTAND, 4));
        BasisTypes.registreer(sieraad("lampionoorbel", Stat.HEALKRACHT, 10, Stat.ELEMENTSCHADE, 6));

        // --- Wapens ---
        String r = "knuffelridder", j = "pluisjager", m = "vadsmagier";
        wapen(ANKERKNOTS,        "knots",      r, Element.WATER, 6.7, 1.35, Stats.van(Stat.VERDEDIGING, 8, Stat.VADS, 110), Stats.van(Stat.KRACHT, 0.38, Stat.VERDEDIGING, 0.16));
        wapen(GOLFBREKER,        "zwaard",     r, Element.WATER, 6.9, 1.38, Stats.van(Stat.KRACHT, 6, Stat.KRITIEKSCHADE, 12), Stats.van(Stat.KRACHT, 0.45));
        wapen(VLIEGERBOOG,       "boog",       j, Element.NATUUR, 6.7, 1.35, Stats.van(Stat.BEHENDIGHEID, 4, Stat.LOOPSNELHEID, 5), Stats.van(Stat.BEHENDIGHEID, 0.43, Stat.KRITIEK, 0.05));
        wapen(HARPOENKRUISBOOG,  "kruisboog",  j, Element.WATER, 6.9, 1.38, Stats.van(Stat.KRITIEKSCHADE, 18), Stats.van(Stat.BEHENDIGHEID, 0.39));
        wapen(LAMPIONSTAF,       "staf",       m, Element.VUUR, 6.8, 1.36, Stats.van(Stat.ELEMENTSCHADE, 10, Stat.WIJSHEID, 3), Stats.van(Stat.WIJSHEID, 0.43));
        wapen(KORAALSTAF,        "staf",       m, Element.ROZE, 6.6, 1.33, Stats.van(Stat.WIJSHEID, 4, Stat.HEALKRACHT, 14), Stats.van(Stat.WIJSHEID, 0.39, Stat.HEALKRACHT, 0.16));
        // Only the lampion staff gets an attack-speed entry here.
        Aanvalstempo.TYPE.put(LAMPIONSTAF, 1.6);

        // Aparte wapen-tabel.
        List<LootTabel.Regel> w = new ArrayList<>();
        // Every weapon gets the same weight of 3 in the weapon-only table.
        for (String id : WAPENS) w.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("z4wezens:wapens", new LootTabel(w, 1, 1.0, 1.0, 0, 0));

        // Nieuwe stukken als basistypes.
        for (Nieuw n : nieuweStukken()) {
            Stats basis = new Stats(), groei = new Stats();
            voegToe(basis, groei, n.stats());
            // HANDSCHOENEN and CAPE get their own kind. Every other slot name, such as ARMBAND,
            // becomes "sieraad".
            String soort = n.slot().equals("HANDSCHOENEN") ? "handschoenen"
                    : n.slot().equals("CAPE") ? "cape"
                    : "sieraad";
            BasisTypes.registreer(new BasisType(n.id(), itemId(n.id()), slot(n.slot()), soort, null, Element.GEEN, 0, 0,
                    basis, groei, 3));
        }
    }

    /** Regels uit gewogen paren, plus de wapens, passende nieuwe stukken en de extra's. */
    private static List<LootTabel.Regel> regels(Object... paren) {
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2)
            l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        for (String w : WAPENS) l.add(new LootTabel.Regel(w, 1));
        for (Nieuw n : nieuweStukken()) {
            int gewicht = 1;
            // A set piece takes the weight of the first pair that names a piece of its set. With
            // kust, schelpenwanten gets schelpenhelm's 3 and lampioncape gets lampionslofjes' 1.
            // With gemengd both get 2.
            List<String> set = "schelpen".equals(n.set()) ? SCHELPEN : "lampion".equals(n.set()) ? LAMPION : List.of();
            for (int i = 0; i + 1 < paren.length; i += 2) if (set.contains(paren[i])) { gewicht = (Integer) paren[i + 1]; break; }
            // A piece without a set is always added at weight 1. A set piece is added only if the
            // pairs name at least one piece of its set.
            if (n.set() == null || set.stream().anyMatch(x -> Arrays.asList(paren).contains(x)))
                l.add(new LootTabel.Regel(n.id(), gewicht));
        }
        // The same EXTRA rule objects are appended to every list built here.
        l.addAll(EXTRA);
        return l;
    }

    /**
     * Each mob gets two tables, "z4wezens:<mob>" and "z4wezens:<mob>_elite".
     */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        LootTabellen.registreer("z4wezens:" + mob,
                new LootTabel(r, 1, DropBalans.gewoon(kans), 1.4, muntMin, muntMax));
        // The elite table works on a copy, so the shared kust, licht or gemengd list, used by
        // several mobs, does not pick up the jewellery entries.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        elite.add(new LootTabel.Regel("parelring", 2));
        elite.add(new LootTabel.Regel("schelpenketting", 2));
        elite.add(new LootTabel.Regel("lampionoorbel", 2));
        // The elite table gets 2 instead of 1 as its second argument and triple the coins. For
        // mopperkrab, 70–130 becomes 210–390.
        LootTabellen.registreer("z4wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans), DropBalans.eliteGeluk(3.2),
                        muntMin * 3, muntMax * 3));
    }

    /** Extra regels die aan elke zone-4-tabel worden toegevoegd. */
    private static final List<LootTabel.Regel> EXTRA = new ArrayList<>();
    /** Voeg een item toe aan alle zone-4-tabellen en bouw ze opnieuw. */
    public static void voegToe(String basisType, int gewicht) {
        // Every call appends a new rule, even for a type already added, and then rebuilds all ten
        // mob tables with it.
        EXTRA.add(new LootTabel.Regel(basisType, gewicht)); tabellen();
    }

    /** De 10 zone-4-tabellen (elk z4wezens:<mob> + _elite), met wapens + extras. */
    public static void tabellen() {
        // The three entry lists are built once per call and shared by the mobs that use them.
        List<LootTabel.Regel> kust = regels(new Object[]{
                "schelpenhelm", 3, "schelpenpantser", 3, "schelpenbroek", 3, "schelpenlaarzen", 3,
                "schelpenketting", 1, "lampionslofjes", 1});
        List<LootTabel.Regel> licht = regels(new Object[]{
                "lampionmuts", 3, "lampionjurk", 3, "lampionbroek", 3, "lampionslofjes", 3,
                "lampionoorbel", 1, "schelpenhelm", 1});
        List<LootTabel.Regel> gemengd = regels(new Object[]{
                "schelpenhelm", 2, "schelpenpantser", 2, "schelpenbroek", 2, "schelpenlaarzen", 2,
                "lampionmuts", 2, "lampionjurk", 2, "lampionbroek", 2, "lampionslofjes", 2,
                "parelring", 1});
        // Kust-mobs.
        tabel("mopperkrab", kust, 0.30, 70, 130);
        tabel("pruilrob", kust, 0.34, 80, 150);
        tabel("stekelpluis", kust, 0.30, 70, 130);
        tabel("zeurslak", kust, 0.34, 80, 150);
        // Mix (kust + luchtig).
        tabel("koraalkobold", gemengd, 0.28, 64, 120);
        tabel("mokmeeuw", gemengd, 0.30, 70, 130);
        // Lucht — lampion.
        tabel("bromvlieger", licht, 0.30, 72, 136);
        tabel("lampionkwal", licht, 0.32, 74, 140);
        tabel("mistmopje", licht, 0.34, 80, 150);
        tabel("vliegerknecht", gemengd, 0.36, 90, 170);
    }

    /**
     * Kristal-drop van verslagen zone-4-vijanden vanaf level 50: per helper een kans
     * op een willekeurig zone-4-kristal.
     */
    public static void kristalHaak() {
        // Each call adds another hook to Haken.VERSLAGEN, so calling this twice would roll
        // crystals twice per defeat.
        Haken.VERSLAGEN.add(v -> {
            VadsrijkMob m = v.mob();
            // A drop needs both a mob level of at least 50 and a position inside the zone.
            if (m.mobLevel() < ZONE4_LEVEL || !Z4WezensPlekken.inZone(m.getX(), m.getZ())) return;
            boolean baas = m instanceof VadsrijkBaas;
            // The quality is set once per defeat, so every helper's crystal shares it.
            int q = Kristallen.dropKwaliteit(m.elite(), baas);
            // gewone 8% · elite 35% · baas 100%.
            double kans = baas ? 1.0 : (m.elite() ? 0.35 : 0.08);
            for (ServerPlayer p : v.helpers()) {
                // Each helper rolls on their own. Since nextDouble() is below 1.0, a boss always
                // drops. An elite drops when the roll is below 0.35.
                if (p.getRandom().nextDouble() >= kans) continue;
                // The crystal is picked uniformly from KRISTALLEN, a count of one at the shared
                // quality.
                ItemStack s = Kristallen.stack(
                        KRISTALLEN.get(p.getRandom().nextInt(KRISTALLEN.size())), q, 1);
                // The stack is dropped for this player half a block above the mob, with zero
                // coins.
                LootBundel.laatVallen(
                        p, m.position().add(0, 0.5, 0), new LootTabel.Resultaat(
                                List.of(s), 0L), q);
            }
        });
    }
}
