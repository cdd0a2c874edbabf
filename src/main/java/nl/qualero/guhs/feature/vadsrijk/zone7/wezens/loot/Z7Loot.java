/*
 * Builds the Zone VII equipment data and its drop behaviour. A static block maps each piece id to
 * its slot in STUKKEN. basisTypes() registers the piece and weapon base types plus a shared weapon
 * table, and tabellen() registers a normal and an elite loot table for each creature. haken() adds
 * a VERSLAGEN listener that rolls Kristallen, opwindveertjes, Huisdieren and GoudenVeren
 * separately for each helper of a qualifying kill. STUKKEN must be filled before stuk() reads it,
 * which class initialisation ensures because the static block runs before any static method.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;

/**
 * Zone VII: stukken, wapens, loot-tabellen en de {@code VERSLAGEN}-haak voor de wezens van Zone VII.
 */
public final class Z7Loot {
    private Z7Loot() {}

    /** Basistype-id → slot. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();

    // ---- sets: stukkenlijsten (in slotvolgorde) ----
    public static final List<String> MONTEUR = List.of(
            "monteurspet", "monteursoverall", "monteursbroek", "monteursklompen", "monteurswanten", "monteurscape");
    /**
     * Each set list is ordered like the slot array in the static block, so an entry's index
     * decides its slot; reordering an entry moves the piece to another slot.
     */
    public static final List<String> UITVINDER = List.of(
            "uitvindersbril", "uitvindersjas", "uitvindersbroek", "uitvinderslaarsjes", "uitvindershandschoenen", "uitvinderscape");
    /**
     * This set has four pieces, not six, so the index loop in the static block cannot cover it and
     * its slots are set one by one.
     */
    public static final List<String> RADERWACHT = List.of(
            "raderwachtwanten", "raderwachtcape", "raderwachtarmband", "raderwachtlaarzen");
    public static final List<String> CENTRALEWACHT = List.of(
            "centralehelm", "centraleharnas", "centralebroek", "centralelaarzen", "centralehandschoenen", "centralecape");
    /** De sieraden — extra in elke elite-tabel. */
    public static final List<String> SIERADEN = List.of(
            "koperring", "messingring", "tandwielketting", "vonkoorbel", "opwindarmband");

    static {
        // Index order here pairs with each six-piece list, e.g. index 4 gives monteurswanten,
        // uitvindershandschoenen and centralehandschoenen the HANDSCHOENEN slot.
        Slot[] zes = {Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN, Slot.HANDSCHOENEN, Slot.CAPE};
        // The fixed bound of 6 requires MONTEUR, UITVINDER and CENTRALEWACHT to hold at least six
        // entries each; a shorter list throws IndexOutOfBoundsException during class
        // initialisation.
        for (int i = 0; i < 6; i++) {
            STUKKEN.put(MONTEUR.get(i), zes[i]);
            STUKKEN.put(UITVINDER.get(i), zes[i]);
            STUKKEN.put(CENTRALEWACHT.get(i), zes[i]);
        }
        // RADERWACHT and the SIERADEN pieces are outside the loop and get their slots by hand;
        // both rings share RING and two pieces share ARMBAND.
        STUKKEN.put("raderwachtwanten", Slot.HANDSCHOENEN);
        STUKKEN.put("raderwachtcape", Slot.CAPE);
        STUKKEN.put("raderwachtarmband", Slot.ARMBAND);
        STUKKEN.put("raderwachtlaarzen", Slot.VOETEN);
        STUKKEN.put("koperring", Slot.RING);
        STUKKEN.put("messingring", Slot.RING);
        STUKKEN.put("tandwielketting", Slot.KETTING);
        STUKKEN.put("vonkoorbel", Slot.OORBEL);
        STUKKEN.put("opwindarmband", Slot.ARMBAND);
    }

    // ---- wapens: zes basistypes ----
    public static final String MESSINGSABEL = "messingsabel", STOOMHAMER = "stoomhamer", VEERBOOG = "veerboog",
            KLINKNAGELKRUISBOOG = "klinknagelkruisboog", TESLASTAF = "teslastaf", STOOMFLUIT = "stoomfluit";

    /**
     * Order matters only for iteration: regels() appends the weapons in this order and
     * basisTypes() builds the weapon table from it.
     */
    public static final List<String> WAPENS = List.of(
            MESSINGSABEL, STOOMHAMER, VEERBOOG, KLINKNAGELKRUISBOOG, TESLASTAF, STOOMFLUIT);

    /** {@code wapenType -> specialisatie}. */
    public static final Map<String, String> SPEC = Map.of(
            MESSINGSABEL, "schildridder",
            STOOMHAMER, "reuzenkussen",
            VEERBOOG, "scherpschutter",
            KLINKNAGELKRUISBOOG, "strikkenzetter",
            TESLASTAF, "sterrenwever",
            STOOMFLUIT, "zegenzanger");

    /** De kristalsoorten die wezens van Zone VII laten vallen. */
    public static final List<String> KRISTALLEN = List.of("kopergroen", "vonkkwarts");

    /** Het level van Zone VII. */
    public static final int ZONE7_LEVEL = 62;

    /** Item-id van een basistype-stuk. */
    public static String itemId(String basis) {
        // Example: "monteurspet" gives "guhs:vr_z7_mob_monteurspet"; weapons use a different
        // prefix in wapen(), without "mob_".
        return "guhs:vr_z7_mob_" + basis;
    }

    /**
     * Reads extra as (Stat, Number) pairs and adds each value to basis, and a scaled value to
     * groei; a trailing unpaired element is ignored, and a pair of the wrong types throws
     * ClassCastException. For a stat whose hoofd() is false, growth is value × 0.06, so 10 gives
     * 0.6; main stats take their factor from BasisType.hoofdGroei.
     */
    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    /**
     * Growth starts at a quarter of defence and a fifth of vads, then the extras are added.
     * Example monteurspet (25, 71, extra VERDEDIGING 6): base defence 31 and vads 71; growth
     * defence is 6.25 plus the extra's share, and vads 14.2.
     */
    private static BasisType harnas(String id, double vd, double vads, Object... extra) {
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.2);
        voegToe(basis, groei, extra);
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    /**
     * The kind string is chosen from the slot: HANDSCHOENEN gives "handschoenen", CAPE gives
     * "cape", and every other slot (ring, ketting, oorbel, armband) gives "sieraad". Only the
     * listed stats are set, with no base defence or vads.
     */
    private static BasisType virtueel(String id, Object... stats) {
        Slot s = STUKKEN.get(id);
        String soort = s == Slot.HANDSCHOENEN ? "handschoenen" : s == Slot.CAPE ? "cape" : "sieraad";
        Stats basis = new Stats(), groei = new Stats();
        voegToe(basis, groei, stats);
        return new BasisType(id, itemId(id), s, soort, null, Element.GEEN, 0, 0, basis, groei, 3);
    }

    private static void wapen(String id, String soort, String klasse, Element e, double schade,
                              double perLevel, Stats basis, Stats groei) {
        BasisTypes.registreer(BasisType.wapen(
                id, "guhs:vr_z7_" + id, soort, klasse, e, schade, perLevel, basis, groei, 3));
    }

    // Harnasslots krijgen verdediging en vads als basis; de overige slots alleen de extra stats.
    public static void stuk(String id, double vd, double vads, Object... extra) {
        // STUKKEN must contain id, otherwise get() returns null and the harnas() call throws
        // NullPointerException. For non-harness slots vd and vads are dropped, so their stats must
        // be given as extras, as with monteurscape's VADS 67.
        BasisTypes.registreer(STUKKEN.get(id).harnas() ? harnas(id, vd, vads, extra) : virtueel(id, extra));
    }

    // ================================================================ basisTypes

    public static void basisTypes() {
        // ---- stukken ----
        // Monteurs
        stuk("monteurspet", 25, 71, Stat.KRACHT, 8, Stat.BEHENDIGHEID, 8, Stat.VERDEDIGING, 6);
        stuk("monteursoverall", 40, 117, Stat.KRACHT, 12, Stat.VERDEDIGING, 11);
        stuk("monteursbroek", 34, 99, Stat.BEHENDIGHEID, 12, Stat.KRITIEK, 3);
        stuk("monteursklompen", 21, 65, Stat.KRACHT, 7, Stat.LOOPSNELHEID, 6);
        // Gloves go through virtueel(), so the 0, 0 arguments are unused and the defence comes
        // only from the VERDEDIGING 14 extra.
        stuk("monteurswanten", 0, 0, Stat.VERDEDIGING, 14, Stat.KRACHT, 8, Stat.BEHENDIGHEID, 8);
        stuk("monteurscape", 0, 0, Stat.VADS, 67, Stat.ELEMENTWEERSTAND, 6, Stat.AANVALSSNELHEID, 3);
        // Uitvinders
        stuk("uitvindersbril", 23, 69, Stat.WIJSHEID, 13, Stat.ELEMENTSCHADE, 5);
        stuk("uitvindersjas", 37, 112, Stat.WIJSHEID, 16, Stat.HEALKRACHT, 8);
        stuk("uitvindersbroek", 31, 97, Stat.WIJSHEID, 13, Stat.ELEMENTWEERSTAND, 6);
        stuk("uitvinderslaarsjes", 21, 63, Stat.WIJSHEID, 10, Stat.COOLDOWNREDUCTIE, 3);
        stuk("uitvindershandschoenen", 0, 0, Stat.WIJSHEID, 10, Stat.ELEMENTSCHADE, 6, Stat.VERDEDIGING, 9);
        stuk("uitvinderscape", 0, 0, Stat.VADS, 63, Stat.HEALKRACHT, 9, Stat.WIJSHEID, 6);
        // Sieraden
        stuk("koperring", 0, 0, Stat.KRITIEK, 4, Stat.KRITIEKSCHADE, 10);
        stuk("messingring", 0, 0, Stat.VADS, 78, Stat.HEALKRACHT, 6);
        stuk("tandwielketting", 0, 0, Stat.VERDEDIGING, 16, Stat.ELEMENTWEERSTAND, 5);
        stuk("vonkoorbel", 0, 0, Stat.ELEMENTSCHADE, 12, Stat.COOLDOWNREDUCTIE, 3);
        stuk("opwindarmband", 0, 0, Stat.AANVALSSNELHEID, 5, Stat.KRITIEK, 3);

        // ---- de zes wapens ----
        String r = "knuffelridder", j = "pluisjager", m = "vadsmagier";
        // In every weapon call the per-level value is one fifth of the base, e.g. 7.7 × 0.2 = 1.54
        // and 8.0 × 0.2 = 1.6.
        wapen(MESSINGSABEL, "zwaard", r, Element.VUUR, 7.7, 1.54,
                Stats.van(Stat.VERDEDIGING, 13, Stat.VADS, 130), Stats.van(Stat.KRACHT, 0.43, Stat.VERDEDIGING, 0.22));
        wapen(STOOMHAMER, "knots", r, Element.VUUR, 8.0, 1.6,
                Stats.van(Stat.KRACHT, 10, Stat.KRITIEKSCHADE, 15), Stats.van(Stat.KRACHT, 0.54));
        wapen(VEERBOOG, "boog", j, Element.NATUUR, 7.8, 1.56,
                Stats.van(Stat.KRITIEK, 5, Stat.KRITIEKSCHADE, 11), Stats.van(Stat.BEHENDIGHEID, 0.48, Stat.KRITIEK, 0.05));
        wapen(KLINKNAGELKRUISBOOG, "kruisboog", j, Element.VUUR, 7.7, 1.54,
                Stats.van(Stat.AANVALSSNELHEID, 6, Stat.BEHENDIGHEID, 6), Stats.van(Stat.BEHENDIGHEID, 0.46));
        wapen(TESLASTAF, "staf", m, Element.ROZE, 7.8, 1.56,
                Stats.van(Stat.ELEMENTSCHADE, 13, Stat.WIJSHEID, 4), Stats.van(Stat.WIJSHEID, 0.48));
        wapen(STOOMFLUIT, "staf", m, Element.WATER, 7.5, 1.5,
                Stats.van(Stat.WIJSHEID, 5, Stat.HEALKRACHT, 17), Stats.van(Stat.WIJSHEID, 0.45, Stat.HEALKRACHT, 0.17));

        // All six weapons have weight 3, so each is equally likely. By the argument pattern used
        // in tabel(), this table has one roll and both coin bounds at 0.
        List<LootTabel.Regel> w = new ArrayList<>();
        for (String id : WAPENS) w.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("z7wezens:wapens", new LootTabel(w, 1, 1.0, 1.0, 0, 0));
    }

    // ================================================================ tabellen

    private static List<LootTabel.Regel> regels(Object... paren) {
        // Pairs are cast as (String, Integer); ints added to an Object list in open() are boxed to
        // Integer, so the cast holds. Every table built here then gets all six weapons at weight 1
        // on top of the given pairs.
        List<LootTabel.Regel> l = new ArrayList<>();
        for (int i = 0; i + 1 < paren.length; i += 2)
            l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        for (String s : WAPENS) l.add(new LootTabel.Regel(s, 1));
        return l;
    }

    /**
     * Registers two tables per mob, "z7wezens:<mob>" and "z7wezens:<mob>_elite". The elite list is
     * a copy, so appending SIERADEN leaves r, used by the normal table, unchanged. Elite coins are
     * tripled, e.g. demper 100–170 becomes 300–510.
     */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        LootTabellen.registreer("z7wezens:" + mob,
                new LootTabel(r, 1, DropBalans.gewoon(kans), 1.4, muntMin, muntMax));
        // Elite: de sieraden erbij, twee rollen en drie keer zoveel munten.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        // The extra sieraad from open() is also in SIERADEN, so in the elite table it appears
        // twice, e.g. koperring at weight 1 and again at 2.
        for (String s : SIERADEN) elite.add(new LootTabel.Regel(s, 2));
        LootTabellen.registreer("z7wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans), DropBalans.eliteGeluk(3.4), muntMin * 3, muntMax * 3));
    }

    /** De monteurs- en uitvindersstukken, plus één extra sieraad. */
    private static List<LootTabel.Regel> open(String extra, int gewicht) {
        // Weights add up as: 12 set pieces × 3 = 36, plus the extra at weight 1 or 2, plus 6
        // weapons at 1 from regels(); with weight 1 the total is 43.
        List<Object> p = new ArrayList<>();
        for (String s : MONTEUR) { p.add(s); p.add(3); }
        for (String s : UITVINDER) { p.add(s); p.add(3); }
        p.add(extra); p.add(gewicht);
        return regels(p.toArray());
    }

    /**
     * Each call registers both a normal and an elite table, so these thirteen mob ids yield 26
     * tables.
     */
    public static void tabellen() {
        tabel("demper", open("koperring", 1), 0.30, 100, 170);
        tabel("demper_toeteraar", open("vonkoorbel", 1), 0.30, 100, 170);
        tabel("demper_rookguh", open("tandwielketting", 1), 0.32, 105, 180);
        tabel("demper_posterplakker", open("messingring", 1), 0.32, 105, 180);
        // vonkje has the lowest drop chance and coin range here: 0.12 and 22–55.
        tabel("vonkje", open("vonkoorbel", 1), 0.12, 22, 55);

        tabel("vonkwezen", open("vonkoorbel", 2), 0.34, 115, 200);
        tabel("spoelvonk", open("opwindarmband", 2), 0.36, 120, 210);
        tabel("kopervonk", open("koperring", 2), 0.36, 125, 215);
        tabel("automaat_poetser", open("messingring", 1), 0.30, 100, 175);
        tabel("automaat_bezorger", open("koperring", 1), 0.30, 100, 175);
        tabel("automaat_oogster", open("tandwielketting", 2), 0.38, 125, 220);
        tabel("automaat_boor", open("opwindarmband", 2), 0.38, 130, 225);
        tabel("automaat_wachter", open("tandwielketting", 2), 0.42, 140, 250);
        tabel("stoomkever", open("opwindarmband", 1), 0.32, 105, 180);
    }

    // ================================================================ VERSLAGEN

    /** @return of de mob een Zone VII-wezen is dat met {@code AFSTELLEN} afloopt. */
    static boolean automaat(VadsrijkMob m) {
        // False for any mob that is not a Z7Wezen, so bosses and other mobs never count as an
        // automaat.
        return m instanceof Z7Wezen w && w.afloop() == Z7Wezen.Afloop.AFSTELLEN;
    }

    public static void haken() {
        Haken.VERSLAGEN.add(v -> {
            VadsrijkMob m = v.mob();
            // Mobs below level 60 never drop anything here. A mob passes this check if it stands
            // inside the zone by X/Z position or is a Z7Wezen.
            if (m.mobLevel() < 60 || (!Z7WezensPlekken.inZone(m.getX(), m.getZ()) && !(m instanceof Z7Wezen))) return;
            boolean baas = m instanceof VadsrijkBaas;
            // After the zone check only a Z7Wezen or a VadsrijkBaas continues. A boss that is not
            // a Z7Wezen therefore qualifies only when it is inside the zone.
            if (!(m instanceof Z7Wezen) && !baas) return;

            // Kristallen: bazen altijd, elites 35%, de rest 8%.
            int q = Kristallen.dropKwaliteit(m.elite(), baas);
            // The drop quality q is computed once, but the chance is rolled separately for each
            // helper, so several players can each receive their own crystal.
            double kans = baas ? 1.0 : m.elite() ? 0.35 : 0.08;
            for (ServerPlayer p : v.helpers()) {
                if (p.getRandom().nextDouble() < kans) {
                    // Picks one of the two KRISTALLEN kinds uniformly, as a stack of one with
                    // quality q.
                    ItemStack s = Kristallen.stack(KRISTALLEN.get(p.getRandom().nextInt(KRISTALLEN.size())), q, 1);
                    // Drops half a block above the mob's position, with 0 coins in the result.
                    LootBundel.laatVallen(p, m.position().add(0, 0.5, 0), new LootTabel.Resultaat(List.of(s), 0), q);
                }

                // Opwindveertjes: 3–6 van een baas, 25% kans op één van een automaat.
                int veer = baas ? 3 + p.getRandom().nextInt(4)
                        : automaat(m) && p.getRandom().nextDouble() < 0.25 ? 1 : 0;
                // For a boss, nextInt(4) gives 0–3, so 3–6 opwindveertjes and no automaat roll.
                // For other mobs the 25% roll happens only when automaat() is true.
                if (veer > 0) {
                    ItemStack s = new ItemStack(Z7WezensRegistry.OPWINDVEERTJE.get(), veer);
                    // Opwindveertjes are passed quality 0, unlike the Kristallen stack, which is
                    // passed q.
                    LootBundel.laatVallen(p, m.position().add(0, 0.5, 0), new LootTabel.Resultaat(List.of(s), 0), 0);
                }

                // Huisdieren
                if (m instanceof Z7Wezen w) {
                    // Needs a set huisdier, a successful roll against huisdierKans() and that the
                    // player does not already have it. The roll is made before the ownership
                    // check, so it uses a random number even for owners.
                    if (w.huisdier() != null && p.getRandom().nextDouble() < w.huisdierKans()
                            && !Huisdieren.heeft(p, w.huisdier())) {
                        // The message names the pet through the translation key built from its id.
                        Huisdieren.geef(p, w.huisdier());
                        p.sendSystemMessage(Component.translatable("vadsrijk.z7wezens.huisdier.gevonden",
                                Component.translatable("vadsrijk.huisdier." + w.huisdier() + ".naam"))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                    // Gouden veer: 10% kans van een leider.
                    if (w.leider() && p.getRandom().nextDouble() < 0.10) GoudenVeren.geef(p, 1);
                }
            }
        });
    }

}
