/*
 * Registers the nine class weapons in two stages. The static block runs once, when the class is
 * first initialized, and adds one single-stack item per id in ALLE to ITEMS. A later call to
 * registreer() records each weapon's loot definition in BasisTypes, then registers the
 * "klassen:wapens" loot table that lists these weapons after three starter weapons. The item ids
 * and the icon ids passed in registreerWapen are built from the same "vr_kl_" prefix, so each
 * definition points at the item registered for it.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;

/**
 * De negen klassewapens.
 *
 * <p>Icoon-item-id is {@code guhs:vr_kl_<id>}.
 */
public final class Wapens {
    private Wapens() {}

    /**
     * Registry for the namespace "guhs", so an entry named "vr_kl_" + id becomes the item
     * guhs:vr_kl_<id>.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Bare weapon ids: without a prefix they are the BasisType ids, and with "vr_kl_" in front
     * they are the item names.
     */
    public static final String KLODDERKLING = "klodderkling";
    public static final String PLUISBOOG = "pluisboog";
    public static final String DRUPPELBOOG = "druppelboog";
    public static final String SNOEPKRUISBOOG = "snoepkruisboog";
    public static final String EIKELKATAPULT = "eikelkatapult";
    public static final String ROZENSTAF = "rozenstaf";
    public static final String VLAMMENSTAF = "vlammenstaf";
    public static final String ZWAMSTOKJE = "zwamstokje";
    public static final String SLIJMBOEK = "slijmboek";

    /**
     * The order here is the order of item registration and of the class weapons in the loot table;
     * it has nine entries.
     */
    public static final List<String> ALLE = List.of(
            KLODDERKLING, PLUISBOOG, DRUPPELBOOG,
            SNOEPKRUISBOOG, EIKELKATAPULT,
            ROZENSTAF, VLAMMENSTAF, ZWAMSTOKJE, SLIJMBOEK);

    // Eén registratie per wapen, op de moment dat Wapens voor het eerst wordt gebruikt.
    static {
        for (String id : ALLE) {
            // Each weapon is a RijkItem that cannot stack and carries an empty attribute-modifier
            // component.
            ITEMS.registerItem("vr_kl_" + id, RijkItem::new, () -> new Item.Properties()
                    .stacksTo(1)
                    .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
        }
    }

    /**
     * For each weapon the two numbers are base damage and damage per level, followed by base stats
     * and per-level stats; for example KLODDERKLING starts at 5.2 damage plus 1.05 per level, with
     * LEVENSROOF 3 as its base stat.
     */
    static void registreer() {
        // Knuffelridder.
        registreerWapen(KLODDERKLING, "zwaard", "knuffelridder", Element.WATER,
                5.2, 1.05,
                Stats.van(Stat.LEVENSROOF, 3),
                Stats.van(Stat.KRACHT, 0.3, Stat.LEVENSROOF, 0.1));
        // Pluisjager.
        registreerWapen(PLUISBOOG, "boog", "pluisjager", Element.ROZE,
                5.5, 1.10,
                Stats.van(Stat.BEHENDIGHEID, 2),
                Stats.van(Stat.BEHENDIGHEID, 0.4));
        registreerWapen(DRUPPELBOOG, "boog", "pluisjager", Element.WATER,
                5.5, 1.10,
                Stats.van(Stat.KRITIEK, 3),
                Stats.van(Stat.BEHENDIGHEID, 0.3, Stat.KRITIEK, 0.1));
        // At 5.7 base and 1.15 per level, the crossbow has the highest damage values of the nine.
        registreerWapen(SNOEPKRUISBOOG, "kruisboog", "pluisjager", Element.VUUR,
                5.7, 1.15,
                Stats.van(Stat.KRITIEKSCHADE, 10),
                Stats.van(Stat.BEHENDIGHEID, 0.3));
        registreerWapen(EIKELKATAPULT, "katapult", "pluisjager", Element.NATUUR,
                5.2, 1.05,
                Stats.van(Stat.AANVALSSNELHEID, 4),
                Stats.van(Stat.BEHENDIGHEID, 0.3));
        // Vadsmagier.
        registreerWapen(ROZENSTAF, "staf", "vadsmagier", Element.ROZE,
                5.5, 1.10,
                Stats.van(Stat.WIJSHEID, 2),
                Stats.van(Stat.WIJSHEID, 0.4));
        registreerWapen(VLAMMENSTAF, "staf", "vadsmagier", Element.VUUR,
                5.5, 1.10,
                Stats.van(Stat.ELEMENTSCHADE, 6),
                Stats.van(Stat.WIJSHEID, 0.3));
        registreerWapen(ZWAMSTOKJE, "toverstok", "vadsmagier", Element.NATUUR,
                5.5, 1.10,
                Stats.van(Stat.COOLDOWNREDUCTIE, 4),
                Stats.van(Stat.WIJSHEID, 0.3));
        // The book is the only weapon whose per-level stats include HEALKRACHT (0.2).
        registreerWapen(SLIJMBOEK, "boek", "vadsmagier", Element.WATER,
                5.3, 1.05,
                Stats.van(Stat.HEALKRACHT, 8),
                Stats.van(Stat.WIJSHEID, 0.3, Stat.HEALKRACHT, 0.2));

        // Eerst de starterswapens, dan de klassewapens.
        List<LootTabel.Regel> regels = new java.util.ArrayList<>();
        // These three starter ids are not in ALLE, so this class registers neither an item nor a
        // BasisType for them; the table only refers to them by id.
        for (String id : List.of("kussenzwaard", "knuffelknots", "pluishamer"))
            regels.add(new LootTabel.Regel(id, 3));
        // The table ends up with twelve rules, each given the same value 3: three starters first,
        // then the nine class weapons in ALLE order.
        for (String id : ALLE) regels.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("klassen:wapens",
                new LootTabel(regels, 1, 1.0, 1.0, 0, 0));
    }

    private static void registreerWapen(String id, String soort, String klasse, Element element,
                                         double basisSchade, double schadePerLevel, Stats basis, Stats perLevel) {
        // The icon id is built from the same prefix as the item name at the static block, so it
        // names the item registered for this weapon.
        BasisType b = BasisType.wapen(id, "guhs:vr_kl_" + id, soort, klasse,
                element, basisSchade, schadePerLevel, basis, perLevel, 3);
        BasisTypes.registreer(b);
    }

}
