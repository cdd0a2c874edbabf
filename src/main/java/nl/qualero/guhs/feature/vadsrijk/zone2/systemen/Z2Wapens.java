/*
 * Defines six zone-2 weapons. A static block registers one non-stackable RijkItem per id in ALLE
 * under "vr_z2_" plus the id. Later, registreer() attaches a weapon base type to each id and
 * builds a loot table from ALLE. The base type points back to its item as "guhs:vr_z2_" plus the
 * id, so item names in the static block and in registerWeapon must stay in step. Adding an id to
 * ALLE creates its item and loot entry, but it still needs its own registerWeapon call.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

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

/** Zone-2-wapens: items, basistypes en hun loottabel. */
public final class Z2Wapens {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    private Z2Wapens() {}

    /**
     * The strings r, j and m are the klasse values; each class gets two weapons with different
     * elements, damage and stat spreads.
     */
    static void registreer() {
        String r = "knuffelridder";
        String j = "pluisjager";
        String m = "vadsmagier";

        // The arguments are element, damage 5.9, per-level growth 1.18, base stats, then per-level
        // stat growth, e.g. KRACHT 0.35 and KRITIEK 0.05 here.
        registerWeapon("kristalkling", "zwaard", r, Element.WATER, 5.9, 1.18,
                Stats.van(Stat.KRITIEK, 3), Stats.van(Stat.KRACHT, 0.35, Stat.KRITIEK, 0.05));
        registerWeapon("galmhamer", "hamer", r, Element.VUUR, 6.0, 1.2,
                Stats.van(Stat.KRACHT, 4, Stat.VERDEDIGING, 4), Stats.van(Stat.KRACHT, 0.4));

        registerWeapon("ijspeesboog", "boog", j, Element.WATER, 5.9, 1.18,
                Stats.van(Stat.BEHENDIGHEID, 3), Stats.van(Stat.BEHENDIGHEID, 0.4, Stat.KRITIEK, 0.05));
        registerWeapon("splinterkruisboog", "kruisboog", j, Element.NATUUR, 6.1, 1.22,
                Stats.van(Stat.KRITIEKSCHADE, 12), Stats.van(Stat.BEHENDIGHEID, 0.35));

        registerWeapon("kristalstaf", "staf", m, Element.ROZE, 5.9, 1.18,
                Stats.van(Stat.WIJSHEID, 3), Stats.van(Stat.WIJSHEID, 0.4));
        registerWeapon("poollichtboek", "boek", m, Element.VUUR, 5.8, 1.16,
                Stats.van(Stat.HEALKRACHT, 10, Stat.ELEMENTSCHADE, 5),
                Stats.van(Stat.WIJSHEID, 0.35, Stat.HEALKRACHT, 0.15));

        List<LootTabel.Regel> regels = new ArrayList<>();
        // Every id in ALLE gets the same value 3, so no weapon is set apart from another in this
        // table.
        for (String id : ALLE) regels.add(new LootTabel.Regel(id, 3));
        // The table is stored under the key "z2systemen:wapens"; the remaining numeric arguments
        // are fixed for all six entries.
        LootTabellen.registreer("z2systemen:wapens", new LootTabel(regels, 1, 1.0, 1.0, 0, 0));
    }

    private static void registerWeapon(String id, String soort, String klasse, Element e,
                                       double schade, double perLevel, Stats basis, Stats groei) {
        // The second id must match the item name the static block registers in the "guhs"
        // namespace, or the base type points at no item.
        BasisTypes.registreer(BasisType.wapen(id, "guhs:vr_z2_" + id,
                soort, klasse, e, schade, perLevel, basis, groei, 3));
    }

    public static final String KRISTALKLING = "kristalkling";
    public static final String GALMHAMER = "galmhamer";
    public static final String IJSPEESBOOG = "ijspeesboog";
    public static final String SPLINTERKRUISBOOG = "splinterkruisboog";
    public static final String KRISTALSTAF = "kristalstaf";
    public static final String POOLLICHTBOEK = "poollichtboek";
    /**
     * The static block and the loot table both read this list; its order is the order of
     * registration and of the loot entries.
     */
    public static final List<String> ALLE = List.of(KRISTALKLING, GALMHAMER, IJSPEESBOOG,
            SPLINTERKRUISBOOG, KRISTALSTAF, POOLLICHTBOEK);

    static {
        for (String id : ALLE) {
            // A stack size of 1 and an empty attribute-modifier component mean the item carries no
            // default attribute modifiers of its own.
            ITEMS.registerItem("vr_z2_" + id, RijkItem::new,
                    () -> new Item.Properties().stacksTo(1)
                            .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
        }
    }
}
