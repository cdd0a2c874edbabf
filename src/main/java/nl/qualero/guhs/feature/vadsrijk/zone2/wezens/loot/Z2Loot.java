/*
 * Registers the zone-2 armour and jewel base types and a normal and elite loot table per mob, and
 * resolves which crystal variant a mob yields. STUKKEN is filled in the static initializer and
 * must hold every id before basisTypes() runs, because stuk and sieraad read the slot from it.
 * basisTypes() turns base numbers into BasisType entries with a growth profile and hands them to
 * BasisTypes. tabellen() builds weighted rule lists and registers two LootTabel entries per mob
 * under "z2wezens:<mob>" and "z2wezens:<mob>_elite". kristalSoort, kristalKans and kristalItem
 * resolve per Z2Wezen a crystal variant, a chance value and the registry item.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.WezensLoot;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;

/**
 * De zone-2 loot: kristal- en mika-harnas, een reeks sieraden, en een tabel per mob.
 * Een mob dropt z'n eigen soort kristal (of helemaal geen).
 */
public final class Z2Loot {

    /** Soort → slot. */
    public static final Map<String, Slot> STUKKEN = new LinkedHashMap<>();
    /** De kristal-varianten. */
    public static final List<String> KRISTALLEN =
            List.of("roze", "ijs", "galm", "grauw", "spiegel");

    private Z2Loot() {
    }

    static {
        // The LinkedHashMap keeps insertion order, so iterating yields these four, then the
        // crystal four, then the mika four, then the three jewels.
        STUKKEN.put("sneeuwmuts", Slot.HOOFD);
        STUKKEN.put("galmpantser", Slot.BORST);
        STUKKEN.put("schotsbroek", Slot.BENEN);
        STUKKEN.put("ijzelslofjes", Slot.VOETEN);

        STUKKEN.put("kristalkroon", Slot.HOOFD);
        STUKKEN.put("kristalborstplaat", Slot.BORST);
        STUKKEN.put("kristalbeenstukken", Slot.BENEN);
        STUKKEN.put("kristalschoentjes", Slot.VOETEN);

        STUKKEN.put("mijnhelm", Slot.HOOFD);
        STUKKEN.put("buitvest", Slot.BORST);
        STUKKEN.put("boorbroek", Slot.BENEN);
        STUKKEN.put("kaaslaarzen", Slot.VOETEN);

        // These three ids are built through the private sieraad factory, not stuk.
        STUKKEN.put("kristalring", Slot.RING);
        STUKKEN.put("spiegelketting", Slot.KETTING);
        STUKKEN.put("galmoorbel", Slot.OORBEL);
    }

    /**
     * Example: itemId("mijnhelm") gives "guhs:vr_z2_mob_mijnhelm"; both factories use it for the
     * BasisType item id.
     */
    public static String itemId(String basis) {
        return "guhs:vr_z2_mob_" + basis;
    }

    /**
     * An id absent from STUKKEN gives false instead of failing, because the null check runs before
     * Slot.sieraad().
     */
    public static boolean sieraad(String id) {
        return STUKKEN.get(id) != null && STUKKEN.get(id).sieraad();
    }

    // --- basistypes ---------------------------------------------------------

    private static BasisType stuk(String id, double vd, double vads, Object... extra) {
        // Growth is a quarter of the defence and a fifth of the vads; for sneeuwmuts (8, 26) that
        // is 2.0 and 5.2 before the extra pairs are added.
        Stats basis = Stats.van(Stat.VERDEDIGING, vd, Stat.VADS, vads);
        Stats groei = Stats.van(Stat.VERDEDIGING, vd * 0.25, Stat.VADS, vads * 0.20);
        voegToe(basis, groei, extra);
        // The slot comes from STUKKEN, so an id missing there yields a null slot; every piece
        // built here is a harnas with Element.GEEN.
        return new BasisType(id, itemId(id), STUKKEN.get(id), "harnas", null, Element.GEEN,
                0, 0, basis, groei, 3);
    }

    private static BasisType sieraad(String id, Object... stats) {
        // Jewels start from empty Stats, so all their numbers come from the pairs given.
        Stats basis = new Stats();
        Stats groei = new Stats();
        voegToe(basis, groei, stats);
        return BasisType.sieraad(id, itemId(id), STUKKEN.get(id), basis, groei, 3);
    }

    private static void voegToe(Stats basis, Stats groei, Object... extra) {
        // Reads extra as stat/number pairs; an unpaired trailing element is dropped by the i + 1
        // bound. Each number goes into basis as is and into groei times BasisType.hoofdGroei for a
        // main stat, else times 0.06, so a non-main 6 adds 0.36 growth. Any other types throw
        // ClassCastException.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            Stat s = (Stat) extra[i];
            double v = ((Number) extra[i + 1]).doubleValue();
            basis.plus(s, v);
            groei.plus(s, v * (s.hoofd() ? BasisType.hoofdGroei(s) : 0.06));
        }
    }

    public static void basisTypes() {
        // algemeen en kristal: weerstand en wijsheid
        BasisTypes.registreer(stuk("sneeuwmuts", 8, 26, Stat.ELEMENTWEERSTAND, 6));
        // VERDEDIGING is both the 14 base and an extra 4, so voegToe calls plus a second time on
        // the same stat.
        BasisTypes.registreer(stuk("galmpantser", 14, 42, Stat.VERDEDIGING, 4));
        BasisTypes.registreer(stuk("schotsbroek", 12, 36, Stat.VADS, 10));
        BasisTypes.registreer(stuk("ijzelslofjes", 6, 22, Stat.LOOPSNELHEID, 6));
        BasisTypes.registreer(stuk("kristalkroon", 9, 28, Stat.WIJSHEID, 6, Stat.ELEMENTWEERSTAND, 4));
        BasisTypes.registreer(stuk("kristalborstplaat", 15, 46, Stat.WIJSHEID, 7));
        BasisTypes.registreer(stuk("kristalbeenstukken", 12, 38, Stat.WIJSHEID, 6));
        BasisTypes.registreer(stuk("kristalschoentjes", 7, 24, Stat.WIJSHEID, 4, Stat.ELEMENTWEERSTAND, 3));

        // mika: kracht en behendigheid
        BasisTypes.registreer(stuk("mijnhelm", 8, 25, Stat.KRACHT, 5, Stat.KRITIEK, 2));
        BasisTypes.registreer(stuk("buitvest", 13, 40, Stat.KRACHT, 6, Stat.BEHENDIGHEID, 4));
        BasisTypes.registreer(stuk("boorbroek", 11, 34, Stat.BEHENDIGHEID, 6));
        BasisTypes.registreer(stuk("kaaslaarzen", 6, 22, Stat.BEHENDIGHEID, 4, Stat.LOOPSNELHEID, 4));

        // sieraden
        BasisTypes.registreer(sieraad("kristalring", Stat.ELEMENTSCHADE, 6, Stat.KRITIEK, 2));
        BasisTypes.registreer(sieraad("spiegelketting", Stat.ELEMENTWEERSTAND, 7, Stat.VADS, 20));
        BasisTypes.registreer(sieraad("galmoorbel", Stat.KRITIEKSCHADE, 8, Stat.AANVALSSNELHEID, 3));
    }

    // --- tabellen -----------------------------------------------------------

    private static List<LootTabel.Regel> regels(Object... paren) {
        List<LootTabel.Regel> l = new ArrayList<>();
        // Pairs are id then weight; the weight must be an Integer literal, as the cast rejects
        // other numbers, and an unpaired trailing id is dropped.
        for (int i = 0; i + 1 < paren.length; i += 2) {
            l.add(new LootTabel.Regel((String) paren[i], (Integer) paren[i + 1]));
        }
        // Every list also gets the shared WezensLoot.extraWapens rules after the zone pieces.
        l.addAll(WezensLoot.extraWapens);
        return l;
    }

    /** Een mob-tabel + z'n eliteversie. */
    private static void tabel(String mob, List<LootTabel.Regel> r, double kans, int muntMin, int muntMax) {
        // The normal table passes 1 and a luck value of 1.2 where the elite table passes 2 and
        // DropBalans.eliteGeluk(2.8); kans goes to DropBalans.gewoon here and DropBalans.elite
        // there.
        LootTabellen.registreer("z2wezens:" + mob, new LootTabel(r, 1,
                DropBalans.gewoon(kans), 1.2, muntMin, muntMax));
        // Copies r because each rule list is shared by several mobs; adding to r itself would pile
        // jewel rules onto the next mob's tables.
        List<LootTabel.Regel> elite = new ArrayList<>(r);
        // Elite tables add every WezensLoot.SIERADEN id at weight 1 and the three zone-2 jewels at
        // weight 2.
        for (String s : WezensLoot.SIERADEN) elite.add(new LootTabel.Regel(s, 1));
        elite.add(new LootTabel.Regel("kristalring", 2));
        elite.add(new LootTabel.Regel("spiegelketting", 2));
        elite.add(new LootTabel.Regel("galmoorbel", 2));
        // Coin bounds are tripled, e.g. splinterling's 18–40 becomes 54–120.
        LootTabellen.registreer("z2wezens:" + mob + "_elite",
                new LootTabel(elite, 2, DropBalans.elite(kans), DropBalans.eliteGeluk(2.8),
                        muntMin * 3, muntMax * 3));
    }

    public static void tabellen() {
        // Each of these five lists is reused by two to four mobs, which works because tabel copies
        // before adding elite rules.
        List<LootTabel.Regel> galm = regels(
                "sneeuwmuts", 4, "galmpantser", 3, "ijzelslofjes", 3, "schotsbroek", 1,
                "kristalkroon", 1, "kristalschoentjes", 1, "galmoorbel", 1);
        List<LootTabel.Regel> meer = regels(
                "schotsbroek", 4, "ijzelslofjes", 2, "sneeuwmuts", 2, "kristalkroon", 2,
                "kristalborstplaat", 2, "kristalbeenstukken", 2, "kristalschoentjes", 2,
                "spiegelketting", 1);
        List<LootTabel.Regel> mika = regels(
                "mijnhelm", 3, "buitvest", 3, "boorbroek", 3, "kaaslaarzen", 3,
                "galmpantser", 1, "kristalring", 1);
        List<LootTabel.Regel> kloof = regels(
                "galmpantser", 2, "schotsbroek", 2, "mijnhelm", 1, "buitvest", 1,
                "kristalborstplaat", 2, "kristalbeenstukken", 2, "kristalring", 1);
        List<LootTabel.Regel> burcht = regels(
                "kristalkroon", 3, "kristalborstplaat", 3, "kristalbeenstukken", 3,
                "kristalschoentjes", 3, "spiegelketting", 2, "kristalring", 1, "galmoorbel", 1);

        tabel("splinterling", galm, 0.20, 18, 40);
        tabel("galmvleermuis", galm, 0.18, 16, 36);
        tabel("sneeuwknabbelaar", galm, 0.14, 12, 28);
        tabel("kristalnaaldkruiper", galm, 0.20, 18, 40);

        tabel("ijzelgeest", meer, 0.20, 22, 46);
        tabel("schotsbijter", meer, 0.24, 26, 52);
        tabel("versteende_wacht", meer, 0.30, 32, 64);
        tabel("ijspuffer", meer, 0.18, 20, 44);

        // mika
        tabel("mika_mijnwerker", mika, 0.22, 30, 60);
        tabel("mika_boorder", mika, 0.24, 30, 62);

        tabel("kloofgier", kloof, 0.22, 28, 58);
        tabel("kristalspin", kloof, 0.22, 28, 58);

        tabel("spiegelwacht", burcht, 0.32, 40, 80);
        tabel("scherfgeest", burcht, 0.28, 36, 72);
    }

    // --- kristal ------------------------------------------------------------

    /** Welke kristal een mob dropt, of null voor een onbekende mob. */
    public static String kristalSoort(Z2Wezen w, RandomSource rnd) {
        // Only a name listed here yields a variant; the random source is drawn from on just the
        // mixed branches, once each.
        return switch (w.naam()) {
            case "splinterling", "kristalnaaldkruiper", "versteende_wacht", "kristalspin" ->
                    rnd.nextInt(4) == 0 ? "roze" : "grauw";
            case "galmvleermuis" -> "galm";
            case "ijzelgeest", "ijspuffer", "schotsbijter", "sneeuwknabbelaar" ->
                    rnd.nextInt(5) == 0 ? "galm" : "ijs";
            // Picks uniformly from the five KRISTALLEN, 20% each.
            case "mika_mijnwerker", "mika_boorder" -> KRISTALLEN.get(rnd.nextInt(KRISTALLEN.size()));
            case "kloofgier" -> "grauw";
            // One in three gives roze, two in three spiegel.
            case "spiegelwacht", "scherfgeest" -> rnd.nextInt(3) == 0 ? "roze" : "spiegel";
            default -> null;
        };
    }

    public static double kristalKans(Z2Wezen w) {
        // Elite wins over aard: an elite mika mob gives 0.35, a plain mika mob 0.12 and any other
        // plain mob 0.08.
        double k = w.aard() == Z2Wezen.Aard.MIKA ? 0.12 : 0.08;
        return w.elite() ? 0.35 : k;
    }

    public static ItemStack kristal(Z2Wezen w, RandomSource r) {
        return ItemStack.EMPTY; // nog geen kristal-drop
    }

    public static ItemStack kristalItem(String soort) {
        // Builds "guhs:vr_z2_kristal_" + soort and returns ItemStack.EMPTY when no such item is
        // registered.
        return BuiltInRegistries.ITEM
                .getOptional(Identifier.parse("guhs:vr_z2_kristal_" + soort))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }
}
