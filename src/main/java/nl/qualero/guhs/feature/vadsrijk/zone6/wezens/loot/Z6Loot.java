/*
 * Defines the Zone 6 gear and its loot, and attaches the drop hook. The static block fills STUKKEN
 * with each piece's slot. basisTypes() then reads STUKKEN to register the pieces, jewellery and
 * weapons as base types, and registers the weapon table. tabellen() registers a normal table and
 * an elite table for each creature. haken() adds a listener to Haken.VERSLAGEN that hands out
 * crystals, star dust, pets and golden feathers to each helper of a defeated mob. Any id passed to
 * stuk() must already be a key in STUKKEN, or STUKKEN.get(id).harnas() throws a
 * NullPointerException.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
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
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob.Z6Wezen;

/**
 * Zone 6 loot: de stukken van de vier sets, de sieraden, de wapens, de
 * loottabellen per wezen en de drop-haak (kristallen, sterrenstof,
 * huisdieren en gouden veren).
 */
public final class Z6Loot {

    /** Stuk-id → slot, in registratie-volgorde. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();

    // ---- Stuk-ids per set ----------------------------------------------------------

    /** Duinwandelaar-stukken. */
    public static final List<String> DUINWANDELAAR = List.of(
            "duinwandelaarstulband", "duinwandelaarsmantel", "duinwandelaarsbroek",
            "duinwandelaarslaarzen", "duinwandelaarswanten", "duinwandelaarscape");
    /** Duinzijde-stukken. */
    public static final List<String> DUINZIJDE = List.of(
            "zijdetulband", "zijdegewaad", "zijdepofbroek", "zijdeslofjes",
            "zijdehandschoentjes", "zijdesluier");
    /** Karavaanwacht-stukken. */
    public static final List<String> KARAVAANWACHT = List.of(
            "karavaanwachtwanten", "karavaanwachtcape", "karavaanwachtarmband",
            "karavaanwachtlaarzen");
    /** Sterrenwacht-stukken. */
    public static final List<String> STERRENWACHT = List.of(
            "sterrenwachtkap", "sterrenkaartmantel", "sterrenwachtbroek",
            "sterrenwachtlaarzen", "messinghandschoenen", "sterrenkaartcape");
    /** De sieraden van Zone 6. */
    public static final List<String> SIERADEN = List.of(
            "saffraanring", "woestijnroosring", "rozenketting", "sterrenoorbel",
            "zoutkristalarmband");

    // ---- Wapens -----------------------------------------------------------------

    public static final String ROZENKROMZWAARD = "rozenkromzwaard";
    /**
     * Only ROZENKROMZWAARD and these five constants name weapons; WAPENS and SPEC repeat the same
     * strings as literals, so renaming one means changing all three places.
     */
    public static final String DADELPALMKNOTS = "dadelpalmknots";
    public static final String DUINVALKBOOG = "duinvalkboog";
    public static final String KARAVAANKRUISBOOG = "karavaankruisboog";
    public static final String SAFFRAANSTAF = "saffraanstaf";
    public static final String OASEFLUIT = "oasefluit";

    /** Alle Zone 6-wapens. */
    public static final List<String> WAPENS = List.of(
            "rozenkromzwaard", "dadelpalmknots", "duinvalkboog",
            "karavaankruisboog", "saffraanstaf", "oasefluit");

    /** Wapen → specialisatie. */
    public static final Map<String, String> SPEC = Map.of(
            "rozenkromzwaard", "schildridder",
            "dadelpalmknots", "reuzenkussen",
            "duinvalkboog", "scherpschutter",
            "karavaankruisboog", "strikkenzetter",
            "saffraanstaf", "sterrenwever",
            "oasefluit", "zegenzanger");

    /** De kristalsoorten die in Zone 6 vallen (zie {@link Kristallen}). */
    public static final List<String> KRISTALLEN = List.of("rozenkwarts", "sterrenzout");

    /** Zone 6 speelt op niveau 60. */
    public static final int ZONE6_LEVEL = 60;

    static {
        // De drie zes-stuks-sets delen dezelfde slot-volgorde.
        Slot[] zes = {Slot.HOOFD, Slot.BORST, Slot.BENEN,
                Slot.VOETEN, Slot.HANDSCHOENEN, Slot.CAPE};
        // The three six-piece lists are indexed in the same order as zes. At index 2, for example,
        // duinwandelaarsbroek, zijdepofbroek and sterrenwachtbroek all map to BENEN, and at index
        // 4 messinghandschoenen maps to HANDSCHOENEN.
        for (int i = 0; i < 6; i++) {
            STUKKEN.put(DUINWANDELAAR.get(i), zes[i]);
            STUKKEN.put(DUINZIJDE.get(i), zes[i]);
            STUKKEN.put(STERRENWACHT.get(i), zes[i]);
        }
        // Karavaanwacht has four pieces in its own order, so they are mapped one by one instead of
        // through zes.
        STUKKEN.put("karavaanwachtwanten", Slot.HANDSCHOENEN);
        STUKKEN.put("karavaanwachtcape", Slot.CAPE);
        STUKKEN.put("karavaanwachtarmband", Slot.ARMBAND);
        STUKKEN.put("karavaanwachtlaarzen", Slot.VOETEN);
        // Both rings share RING, and zoutkristalarmband shares ARMBAND with karavaanwachtarmband.
        STUKKEN.put("saffraanring", Slot.RING);
        STUKKEN.put("woestijnroosring", Slot.RING);
        STUKKEN.put("rozenketting", Slot.KETTING);
        STUKKEN.put("sterrenoorbel", Slot.OORBEL);
        STUKKEN.put("zoutkristalarmband", Slot.ARMBAND);
    }

    /**
     * Only static members, so the class is never instantiated.
     */
    private Z6Loot() {
    }

    /** Het item-id voor een stuk-naam. */
    public static String itemId(String basis) {
        // For example, zijdegewaad becomes guhs:vr_z6_mob_zijdegewaad. Weapons use the shorter
        // guhs:vr_z6_ prefix in wapen().
        return "guhs:vr_z6_mob_" + basis;
    }

    // ---- basis-types -------------------------------------------------------------

    /** Voegt stat-paren toe aan de basis en de groei (hoofdstats via {@link BasisType#hoofdGroei}, andere 6%). */
    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        // Reads extra as alternating Stat and Number; a trailing odd element is skipped by the i +
        // 1 bound, and a wrong type throws ClassCastException. A non-main stat grows by 6% of its
        // value, so KRITIEK 3 adds 0.18 growth.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    /** Een harnas-stuk met verdediging en vads als basis, plus extra's. */
    private static BasisType harnas(String id, double vd, double vads, Object... extra) {
        // Growth of the base is 25% of defence and 20% of vads: duinwandelaarsmantel (37, 108)
        // gets 9.25 and 21.6. Its extra VERDEDIGING 10 then also goes through plus on these same
        // Stats.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        voegToe(basis, groei, extra);
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null,
                Element.GEEN, 0, 0, basis, groei, 3);
    }

    /** Een stuk zonder vanilla-slot (handschoen/cape/sieraad), alleen met de gegeven stats. */
    private static BasisType virtueel(String id, Object... stats) {
        // Kind comes from the slot: HANDSCHOENEN gives handschoenen, CAPE gives cape, and every
        // other slot (RING, KETTING, OORBEL, ARMBAND) gives sieraad, so karavaanwachtarmband
        // counts as sieraad.
        Slot s = STUKKEN.get(id);
        String soort = s == Slot.HANDSCHOENEN ? "handschoenen" : s == Slot.CAPE ? "cape" : "sieraad";
        // Unlike harnas(), no defence or vads base is set here; stuk() passes only the extras,
        // which is why these calls give 0, 0 for vd and vads.
        Stats basis = new Stats();
        Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return new BasisType(id, itemId(id), s, soort, null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    /** Registreert een wapen met zijn basis-stats. */
    private static void wapen(String id, String soort, String klasse, Element e,
                              double schade, double perLevel, Stats basis, Stats groei) {
        // Weapons take their base and growth as ready Stats, without the 6% rule of voegToe.
        BasisTypes.registreer(BasisType.wapen(id, "guhs:vr_z6_" + id, soort, klasse, e,
                schade, perLevel, basis, groei, 3));
    }

    /** Registreert een stuk als harnas of virtueel stuk, afhankelijk van zijn slot. */
    public static void stuk(String id, double vd, double vads, Object... extra) {
        // Slot.harnas() picks the branch, so the vd and vads arguments matter only for pieces
        // whose slot it accepts.
        BasisTypes.registreer(
                STUKKEN.get(id).harnas() ? harnas(id, vd, vads, extra) : virtueel(id, extra));
    }

    /** Registreert de stukken, sieraden en wapens van Zone 6 en de wapentabel. */
    public static void basisTypes() {
        // --- Duinwandelaar ---------------------------------------------
        stuk("duinwandelaarstulband", 23, 66, Stat.KRACHT, 7, Stat.BEHENDIGHEID, 7, Stat.VERDEDIGING, 6);
        // Wanten and cape below pass 0, 0 because they take the virtual branch, which ignores
        // those two values.
        stuk("duinwandelaarsmantel", 37, 108, Stat.KRACHT, 11, Stat.VERDEDIGING, 10);
        stuk("duinwandelaarsbroek", 31, 92, Stat.BEHENDIGHEID, 11, Stat.KRITIEK, 3);
        stuk("duinwandelaarslaarzen", 19, 60, Stat.KRACHT, 6, Stat.LOOPSNELHEID, 6);
        stuk("duinwandelaarswanten", 0, 0, Stat.VERDEDIGING, 13, Stat.KRACHT, 7, Stat.BEHENDIGHEID, 7);
        stuk("duinwandelaarscape", 0, 0, Stat.VADS, 62, Stat.ELEMENTWEERSTAND, 6, Stat.LOOPSNELHEID, 3);

        // --- Duinzijde -------------------------------------------------
        stuk("zijdetulband", 21, 64, Stat.WIJSHEID, 12, Stat.ELEMENTSCHADE, 5);
        stuk("zijdegewaad", 34, 104, Stat.WIJSHEID, 15, Stat.HEALKRACHT, 7);
        stuk("zijdepofbroek", 29, 90, Stat.WIJSHEID, 12, Stat.ELEMENTWEERSTAND, 6);
        stuk("zijdeslofjes", 19, 58, Stat.WIJSHEID, 9, Stat.COOLDOWNREDUCTIE, 3);
        stuk("zijdehandschoentjes", 0, 0, Stat.WIJSHEID, 9, Stat.ELEMENTSCHADE, 6, Stat.VERDEDIGING, 8);
        stuk("zijdesluier", 0, 0, Stat.VADS, 58, Stat.HEALKRACHT, 8, Stat.WIJSHEID, 6);

        // --- sieraden --------------------------------------------------
        stuk("saffraanring", 0, 0, Stat.KRITIEK, 4, Stat.KRITIEKSCHADE, 9);
        // Jewellery carries only its extra pairs; each call here goes through virtueel().
        stuk("woestijnroosring", 0, 0, Stat.VADS, 72, Stat.HEALKRACHT, 6);
        stuk("rozenketting", 0, 0, Stat.VERDEDIGING, 15, Stat.ELEMENTWEERSTAND, 5);
        stuk("sterrenoorbel", 0, 0, Stat.ELEMENTSCHADE, 11, Stat.COOLDOWNREDUCTIE, 3);
        stuk("zoutkristalarmband", 0, 0, Stat.AANVALSSNELHEID, 5, Stat.KRITIEK, 3);

        // --- wapens ----------------------------------------------------
        String r = "knuffelridder";
        // The three class strings are shared by two weapons each: r for sword and mace, j for both
        // bows, m for both staves.
        String j = "pluisjager";
        String m = "vadsmagier";
        // In every weapon call the per-level damage is one fifth of the base damage, e.g. 7.2
        // gives 1.44 and 7.0 gives 1.4.
        wapen("rozenkromzwaard", "zwaard", r, Element.ROZE, 7.2, 1.44,
                Stats.van(Stat.VERDEDIGING, 12, Stat.VADS, 120), Stats.van(Stat.KRACHT, 0.4, Stat.VERDEDIGING, 0.2));
        wapen("dadelpalmknots", "knots", r, Element.NATUUR, 7.5, 1.5,
                Stats.van(Stat.KRACHT, 9, Stat.KRITIEKSCHADE, 14), Stats.van(Stat.KRACHT, 0.5));
        wapen("duinvalkboog", "boog", j, Element.NATUUR, 7.3, 1.46,
                Stats.van(Stat.KRITIEK, 5, Stat.KRITIEKSCHADE, 10), Stats.van(Stat.BEHENDIGHEID, 0.45, Stat.KRITIEK, 0.05));
        wapen("karavaankruisboog", "kruisboog", j, Element.VUUR, 7.2, 1.44,
                Stats.van(Stat.AANVALSSNELHEID, 6, Stat.BEHENDIGHEID, 5), Stats.van(Stat.BEHENDIGHEID, 0.43));
        wapen("saffraanstaf", "staf", m, Element.VUUR, 7.3, 1.46,
                Stats.van(Stat.ELEMENTSCHADE, 12, Stat.WIJSHEID, 4), Stats.van(Stat.WIJSHEID, 0.45));
        wapen("oasefluit", "staf", m, Element.WATER, 7.0, 1.4,
                Stats.van(Stat.WIJSHEID, 5, Stat.HEALKRACHT, 16), Stats.van(Stat.WIJSHEID, 0.42, Stat.HEALKRACHT, 0.16));

        // --- de wapentabel ---------------------------------------------
        List<LootTabel.Regel> w = new ArrayList<>();
        // Each of the six weapons gets weight 3, so the table holds a total weight of 18 spread
        // evenly.
        for (String id : WAPENS) {
            w.add(new LootTabel.Regel(id, 3));
        }
        // One roll and zero coins, in the same argument order tabel() uses for rolls and coin
        // range.
        LootTabellen.registreer("z6wezens:wapens", new LootTabel(w, 1,
                1.0, 1.0, 0, 0));
    }

    // ---- De loot per wezen ------------------------------------------------------

    /** Regels uit (id, gewicht)-paren, aangevuld met alle wapens op gewicht 1. */
    private static List<LootTabel.Regel> regels(Object... paren) {
        // Pairs must be String and Integer; the (int) cast on an Object unboxes and fails on any
        // other type.
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2) {
            l.add(new LootTabel.Regel((String) paren[i], (int) paren[i + 1]));
        }
        // Every list built here ends with all six weapons at weight 1, after the given pairs.
        for (String s : WAPENS) {
            l.add(new LootTabel.Regel(s, 1));
        }
        return l;
    }

    /** Registreert de gewone tabel van een wezen en zijn elite-variant. */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans,    int muntMin, int muntMax) {
        // The normal table gets one roll, its chance through DropBalans.gewoon and a fixed 1.4 as
        // the next argument.
        LootTabellen.registreer("z6wezens:" + mob,
                new LootTabel(r, 1, DropBalans.gewoon(kans),
                         1.4, muntMin, muntMax));
        // Elite-variant: plus alle sieraden, twee rollen en drie keer zoveel munten.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        // The five jewels are appended at weight 2. The extra jewel from open() is then listed
        // twice: zandvlooi's elite table has saffraanring at 1 and again at 2.
        for (String s : SIERADEN) {
            elite.add(new LootTabel.Regel(s, 2));
        }
        // Coins triple, so zandvlooi's 20–50 becomes 60–150.
        LootTabellen.registreer("z6wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans),
                         DropBalans.eliteGeluk(3.4), muntMin * 3, muntMax * 3));
    }

    /** De Duinwandelaar- en Duinzijde-stukken (gewicht 3) plus één extra stuk. */
    private static List<LootTabel.Regel> open(String extra, int gewicht) {
        // Builds a flat pair list for regels(): twelve pieces at weight 3 (36 in total), then the
        // extra. With the six weapons added, zandvlooi's list weighs 36 + 1 + 6 = 43.
        List<Object> p = new ArrayList<>();
        for (String s : DUINWANDELAAR) {
            p.add(s);
            p.add(3);
        }
        for (String s : DUINZIJDE) {
            p.add(s);
            p.add(3);
        }
        p.add(extra);
        p.add(gewicht);
        return regels(p.toArray());
    }

    /** De loot van de veertien wezens (en hun elite's). */
    public static void tabellen() {
        // Karavaanwacht and Sterrenwacht pieces appear in none of these tables; each creature
        // differs only in its extra jewel, chance and coin range.
        tabel("zandvlooi", open("saffraanring", 1), 0.12, 20, 50);
        tabel("fennekguh", open("woestijnroosring", 1), 0.3, 90, 160);
        tabel("springpiep", open("saffraanring", 1), 0.3, 90, 160);
        tabel("duinkruiper", open("rozenketting", 1), 0.32, 95, 170);
        tabel("dadelaapje", open("woestijnroosring", 2), 0.34, 120, 200);
        tabel("gierguh", open("sterrenoorbel", 1), 0.32, 100, 180);
        tabel("spiegelslang", open("zoutkristalarmband", 2), 0.34, 105, 190);
        tabel("zoutkreeft", open("rozenketting", 2), 0.36, 110, 200);
        tabel("zandgeestje", open("sterrenoorbel", 2), 0.34, 105, 190);
        tabel("ruinewachter", open("zoutkristalarmband", 2), 0.4, 130, 230);
        tabel("mika_lampendover", open("saffraanring", 1), 0.34, 110, 200);
        tabel("mika_ringdrager", open("sterrenoorbel", 2), 0.42, 140, 250);
        tabel("gedoofd_sterretje", open("sterrenoorbel", 2), 0.38, 130, 230);
        // zoutslang stands apart with chance 1.0, weight 6 on its armband and 600–900 coins.
        tabel("zoutslang", open("zoutkristalarmband", 6), 1.0, 600, 900);
    }

    // ---- Haak --------------------------------------------------------------------

    /** Hangt de drop-haak voor kristallen, sterrenstof, huisdieren en gouden veren aan. */
    public static void haken() {
        // Runs once for each defeated mob; v supplies the mob and the players who helped.
        Haken.VERSLAGEN.add(v -> {
            VadsrijkMob m = v.mob();
            // Alleen mobs van niveau 60+ in de zone, in een kerker, of Zone 6-wezens.
            if (m.mobLevel() < 60) {
                return;
            }
            // A mob in the zone or in a dungeon qualifies by location; a Z6Wezen qualifies
            // anywhere.
            boolean waaier = Z6WezensPlekken.inZone(m.getX(), m.getZ())
                    || Z6WezensPlekken.inKerker(m.getX(), m.getY(), m.getZ());
            if (!waaier && !(m instanceof Z6Wezen)) {
                return;
            }
            boolean baas = m instanceof VadsrijkBaas;
            // The boss test is checked before elite, so an elite boss still drops with chance 1.0.
            int q = Kristallen.dropKwaliteit(m.elite(), baas);
            double kans = baas ? 1.0 : m.elite() ? 0.35 : 0.08;
            // Each helper rolls with their own random, so several helpers can each receive a
            // crystal from one kill.
            for (var p : v.helpers()) {
                if (p.getRandom().nextDouble() < kans) {
                    // Picks rozenkwarts or sterrenzout with equal odds, one item at quality q.
                    var s = Kristallen.stack(KRISTALLEN.get(p.getRandom().nextInt(KRISTALLEN.size())), q, 1);
                    // Dropped half a block above the mob's position, with no coins in the result.
                    LootBundel.laatVallen(p, m.position().add(0, 0.5, 0),
                            new LootTabel.Resultaat(
                                    List.of(s), 0), q);
                }
                // Sterrenstof: bazen altijd, zandgeestjes een beetje.
                int stof = baas ? 3 + p.getRandom().nextInt(4)
                        : (m instanceof Z6Wezen w && "zandgeestje".equals(w.naam()))
                        ? 1 + p.getRandom().nextInt(2) : 0;
                // Bosses give 3 + nextInt(4), that is 3 to 6 dust; a Z6Wezen named zandgeestje
                // gives 1 or 2; others give 0. The boss case wins over the name.
                if (stof > 0) {
                    var s = new ItemStack(
                            Z6WezensRegistry.STERRENSTOF.get(), stof);
                    // Star dust is dropped with quality 0, unlike the crystals.
                    LootBundel.laatVallen(p, m.position().add(0, 0.5, 0),
                            new LootTabel.Resultaat(
                                    List.of(s), 0), 0);
                }
                // Pets and feathers come only from Z6Wezen, not from other qualifying mobs.
                if (m instanceof Z6Wezen w) {
                    // Een huisdier, als de speler het nog niet heeft.
                    if (w.huisdier() != null
                            && p.getRandom().nextDouble() < w.huisdierKans()
                            && !Huisdieren.heeft(p, w.huisdier())) {
                        // The null test is checked first, so no random number is drawn when the
                        // creature has no pet; the ownership check keeps a player from getting the
                        // same pet twice.
                        Huisdieren.geef(p, w.huisdier());
                        // The message nests the pet's own name key inside the found-pet text.
                        p.sendSystemMessage(Component.translatable(
                                "vadsrijk.z6wezens.huisdier.gevonden",
                                Component.translatable(
                                        "vadsrijk.huisdier." + w.huisdier() + ".naam")
                        ).withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                    // Leiders geven soms een gouden veer.
                    if (w.leider() && p.getRandom().nextDouble() < 0.10) {
                        // A leader gives each helper a separate 10% chance at one feather.
                        GoudenVeren.geef(p, 1);
                    }
                }
            }
        });

    }
}
