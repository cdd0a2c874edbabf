/*
 * Defines the six zone 3 weapons, two for each of three classes. The static block registers one
 * single-stack RijkItem per id under "vr_z3_" + id, with empty attribute modifiers. registreer,
 * called from Z3SystemenRegistry.register, then records a base type for each weapon, gives the
 * lantern staff its own attack speed, and registers a loot table containing all six. The same ALLE
 * list drives both the items and the loot rules, so adding an id there adds it to both.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Aanvalstempo;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;

/**
 * De wapens van zone 3: twee per klasse, met hun basistypes en buittabel.
 */
public final class Z3Wapens {
    private Z3Wapens() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final String TAKKENKNOTS = "takkenknots";
    public static final String SCHORSHAMER = "schorshamer";
    public static final String LIAANBOOG = "liaanboog";
    public static final String RAATKRUISBOOG = "raatkruisboog";
    public static final String BLOESEMSTAF = "bloesemstaf";
    public static final String LANTAARNSTAF = "lantaarnstaf";

    /**
     * The order here is the order of item registration and of the loot rules.
     */
    public static final List<String> ALLE = List.of(TAKKENKNOTS, SCHORSHAMER,
        LIAANBOOG, RAATKRUISBOOG, BLOESEMSTAF, LANTAARNSTAF);

    static {
        // Produces ids such as "vr_z3_takkenknots", which must match the "guhs:vr_z3_" + id item
        // reference built in registreerWapen.
        for (String id : ALLE) {
            ITEMS.registerItem("vr_z3_" + id, RijkItem::new, () -> new Item.Properties().stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
        }
    }

    static void registreer() {
        String ridder = "knuffelridder";
        String jager = "pluisjager";
        String magier = "vadsmagier";
        // In every call the per-level value is one fifth of the damage: 6.3 gives 1.26, 6.5 gives
        // 1.30, 6.2 gives 1.24 and 6.4 gives 1.28.
        registreerWapen(TAKKENKNOTS, "knots", ridder, Element.NATUUR, 6.3, 1.26,
            Stats.van(Stat.VERDEDIGING, 6, Stat.VADS, 80), Stats.van(Stat.KRACHT, 0.35, Stat.VERDEDIGING, 0.15));
        registreerWapen(SCHORSHAMER, "hamer", ridder, Element.VUUR, 6.5, 1.30,
            Stats.van(Stat.KRACHT, 5, Stat.KRITIEKSCHADE, 10), Stats.van(Stat.KRACHT, 0.42));
        registreerWapen(LIAANBOOG, "boog", jager, Element.NATUUR, 6.3, 1.26,
            Stats.van(Stat.BEHENDIGHEID, 3, Stat.LOOPSNELHEID, 4), Stats.van(Stat.BEHENDIGHEID, 0.40, Stat.KRITIEK, 0.05));
        registreerWapen(RAATKRUISBOOG, "kruisboog", jager, Element.WATER, 6.5, 1.30,
            Stats.van(Stat.KRITIEKSCHADE, 15), Stats.van(Stat.BEHENDIGHEID, 0.36));
        registreerWapen(BLOESEMSTAF, "staf", magier, Element.ROZE, 6.2, 1.24,
            Stats.van(Stat.WIJSHEID, 3, Stat.HEALKRACHT, 12), Stats.van(Stat.WIJSHEID, 0.36, Stat.HEALKRACHT, 0.15));
        // After the base types are registered, the lantern staff also gets its own entry of 1.6 in
        // Aanvalstempo.TYPE, keyed by its id.
        registreerWapen(LANTAARNSTAF, "staf", magier, Element.VUUR, 6.4, 1.28,
            Stats.van(Stat.ELEMENTSCHADE, 8), Stats.van(Stat.WIJSHEID, 0.40));
        // Eigen aanvalstempo voor de lantaarnstaf.
        Aanvalstempo.TYPE.put(LANTAARNSTAF, 1.6);

        // Elk wapen komt met gewicht 3 in de buittabel.
        List<LootTabel.Regel> regels = new ArrayList<>();
        // All six weapons receive the same weight, so none is favoured over another.
        for (String id : ALLE) regels.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("z3systemen:wapens", new LootTabel(regels, 1, 1.0, 1.0, 0, 0));
    }

    /**
     * Builds the item reference from the same prefix the static block registers, so the base type
     * points at the matching RijkItem.
     */
    private static void registreerWapen(String id, String soort, String klasse, Element e,
                                        double schade, double perLevel, Stats basis, Stats groei) {
        BasisTypes.registreer(BasisType.wapen(id, "guhs:vr_z3_" + id, soort, klasse, e,
            schade, perLevel, basis, groei, 3));
    }
}
