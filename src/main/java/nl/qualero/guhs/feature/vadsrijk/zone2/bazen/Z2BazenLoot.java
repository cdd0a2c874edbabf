/*
 * Registers the named zone 2 boss items and trophies and builds the reward for a boss kist. Items
 * are created as static fields through Z2BazenRegistry.ITEMS; typen registers the matching
 * BasisType entries, which maak needs. kist combines a loot table roll, an independent chance roll
 * for each BENOEMD entry of the baas, a first-kist guarantee stored in the player's z2bazen extra
 * data, trophies and BazenLoot.pluimEi. It then marks every Uitrusting in the result as gebonden
 * and drops empty stacks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/** Buit van de zone 2-bazen: benoemde uitrusting, trofeeën en de bazenkist. */
public final class Z2BazenLoot {

    private Z2BazenLoot() {}

    /**
     * One droppable named piece: its BasisType id, its item, the rarity used when rolling, the
     * baas key that kist matches on, and its chance per kist.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid, String baas, double kans) {}

    /**
     * Weapons stack to 1 and carry empty attribute modifiers.
     */
    private static DeferredItem<Item> wapen(String id, String type) {
        return Z2BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
                () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * Armour properties come from KernRegistry.harnasEigenschappen for the given slot.
     */
    private static DeferredItem<Item> harnas(String id, String type, Slot slot) {
        return Z2BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
                () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    /**
     * Trophies stack to 16.
     */
    private static DeferredItem<Item> trofeeItem(String id) {
        return Z2BazenRegistry.ITEMS.registerItem(id, BazenLoot.Trofee::new, () -> new Item.Properties().stacksTo(16));
    }

    /**
     * Each type string here appears again in BENOEMD and typen, and each id appears again in typen
     * with the guhs: prefix.
     */
    public static final DeferredItem<Item> GALMKLAUW = wapen("vr_z2_baas_galmklauw", "z2baas_galmklauw");
    public static final DeferredItem<Item> IJSPELSMANTEL = harnas("vr_z2_baas_ijspelsmantel", "z2baas_ijspelsmantel", Slot.BORST);
    public static final DeferredItem<Item> SPIEGELSTAF = wapen("vr_z2_baas_spiegelstaf", "z2baas_spiegelstaf");
    public static final DeferredItem<Item> SCHADUWLOZE = wapen("vr_z2_baas_schaduwloze", "z2baas_schaduwloze");
    public static final DeferredItem<Item> SPIEGELKROON = harnas("vr_z2_baas_spiegelkroon", "z2baas_spiegelkroon", Slot.HOOFD);
    public static final DeferredItem<Item> BOORHAMER = wapen("vr_z2_baas_boorhamer", "z2baas_boorhamer");
    public static final DeferredItem<Item> STOOMLAARZEN = harnas("vr_z2_baas_stoomlaarzen", "z2baas_stoomlaarzen", Slot.VOETEN);
    public static final DeferredItem<Item> BOORBRIL = harnas("vr_z2_baas_boorbril", "z2baas_boorbril", Slot.HOOFD);

    public static final DeferredItem<Item> TROFEE_GALMWOLF = trofeeItem("vr_z2_baas_trofee_galmwolf");
    public static final DeferredItem<Item> TROFEE_SPIEGELZUCHT = trofeeItem("vr_z2_baas_trofee_spiegelzucht");
    public static final DeferredItem<Item> TROFEE_BOORMEESTER = trofeeItem("vr_z2_baas_trofee_boormeester");

    /**
     * Chances apply per kist: galmwolf pieces 8% each, spiegelzucht legendary pieces 10% and the
     * kroon 2%, boormeester legendary pieces 15% and the bril 3%. Each entry rolls independently,
     * so several can drop from one kist.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z2baas_galmklauw", GALMKLAUW, Zeldzaamheid.LEGENDARISCH, "galmwolf", 0.08),
            new Benoemd("z2baas_ijspelsmantel", IJSPELSMANTEL, Zeldzaamheid.LEGENDARISCH, "galmwolf", 0.08),
            new Benoemd("z2baas_spiegelstaf", SPIEGELSTAF, Zeldzaamheid.LEGENDARISCH, "spiegelzucht", 0.10),
            new Benoemd("z2baas_schaduwloze", SCHADUWLOZE, Zeldzaamheid.LEGENDARISCH, "spiegelzucht", 0.10),
            new Benoemd("z2baas_spiegelkroon", SPIEGELKROON, Zeldzaamheid.GUHDDELIJK, "spiegelzucht", 0.02),
            new Benoemd("z2baas_boorhamer", BOORHAMER, Zeldzaamheid.LEGENDARISCH, "boormeester", 0.15),
            new Benoemd("z2baas_stoomlaarzen", STOOMLAARZEN, Zeldzaamheid.LEGENDARISCH, "boormeester", 0.15),
            new Benoemd("z2baas_boorbril", BOORBRIL, Zeldzaamheid.GUHDDELIJK, "boormeester", 0.03));

    /**
     * Must run before maak, or BasisTypes.van finds nothing and maak returns ItemStack.EMPTY,
     * which kist then leaves out of its result.
     */
    static void typen() {
        BasisTypes.registreer(BasisType.wapen("z2baas_galmklauw", "guhs:vr_z2_baas_galmklauw", "zwaard", "knuffelridder", Element.WATER, 7.0, 1.4, Stats.van(Stat.KRACHT, 6, Stat.VADS, 30), Stats.van(Stat.KRACHT, 0.6), 1));
        BasisTypes.registreer(new BasisType("z2baas_ijspelsmantel", "guhs:vr_z2_baas_ijspelsmantel", Slot.BORST, "harnas", null, Element.WATER, 0, 0, Stats.van(Stat.VERDEDIGING, 16, Stat.VADS, 60, Stat.ELEMENTWEERSTAND, 6), Stats.van(Stat.VERDEDIGING, 2.4, Stat.VADS, 8), 1));
        BasisTypes.registreer(BasisType.wapen("z2baas_spiegelstaf", "guhs:vr_z2_baas_spiegelstaf", "staf", "vadsmagier", Element.ROZE, 7.0, 1.4, Stats.van(Stat.WIJSHEID, 9, Stat.KRITIEK, 4), Stats.van(Stat.WIJSHEID, 0.7), 1));
        BasisTypes.registreer(BasisType.wapen("z2baas_schaduwloze", "guhs:vr_z2_baas_schaduwloze", "kruisboog", "pluisjager", Element.NATUUR, 7.0, 1.4, Stats.van(Stat.BEHENDIGHEID, 8, Stat.KRITIEKSCHADE, 10), Stats.van(Stat.BEHENDIGHEID, 0.7), 1));
        BasisTypes.registreer(new BasisType("z2baas_spiegelkroon", "guhs:vr_z2_baas_spiegelkroon", Slot.HOOFD, "harnas", null, Element.ROZE, 0, 0, Stats.van(Stat.VERDEDIGING, 9, Stat.VADS, 45, Stat.WIJSHEID, 6), Stats.van(Stat.VERDEDIGING, 1.6, Stat.VADS, 6), 1));
        BasisTypes.registreer(BasisType.wapen("z2baas_boorhamer", "guhs:vr_z2_baas_boorhamer", "hamer", "knuffelridder", Element.VUUR, 7.0, 1.4, Stats.van(Stat.KRACHT, 8, Stat.VERDEDIGING, 6), Stats.van(Stat.KRACHT, 0.7), 1));
        BasisTypes.registreer(new BasisType("z2baas_stoomlaarzen", "guhs:vr_z2_baas_stoomlaarzen", Slot.VOETEN, "harnas", null, Element.VUUR, 0, 0, Stats.van(Stat.VERDEDIGING, 8, Stat.LOOPSNELHEID, 8, Stat.VADS, 30), Stats.van(Stat.VERDEDIGING, 1.4, Stat.VADS, 5), 1));
        BasisTypes.registreer(new BasisType("z2baas_boorbril", "guhs:vr_z2_baas_boorbril", Slot.HOOFD, "harnas", null, Element.GEEN, 0, 0, Stats.van(Stat.VERDEDIGING, 8, Stat.KRITIEK, 6, Stat.KRITIEKSCHADE, 12), Stats.van(Stat.VERDEDIGING, 1.4, Stat.KRITIEK, 0.15), 1));
    }

    /**
     * Rolls the BasisType at the given level and the entry's rarity, then marks the result
     * gebonden before turning it into a stack.
     */
    public static ItemStack maak(Benoemd benoemd, int level, RandomSource willekeur) {
        BasisType basis = BasisTypes.van(benoemd.type());
        if (basis == null) return ItemStack.EMPTY;
        return Rollen.stack(Rollen.rol(basis, level, benoemd.zeldzaamheid(), willekeur).metGebonden(true));
    }

    @Nullable
    public static Benoemd benoemd(String type) {
        // A linear search over BENOEMD; an unknown type gives null.
        for (Benoemd benoemd : BENOEMD) if (benoemd.type().equals(type)) return benoemd;
        return null;
    }

    public static ItemStack trofee(String baas) {
        // Any baas other than spiegelzucht or boormeester, including an unknown name, gets the
        // galmwolf trophy.
        return new ItemStack(switch (baas) {
            case "spiegelzucht" -> TROFEE_SPIEGELZUCHT.get();
            case "boormeester" -> TROFEE_BOORMEESTER.get();
            default -> TROFEE_GALMWOLF.get();
        });
    }

    @Nullable
    static LootTabel tabel(String baas) {
        // Tries the most specific table first and then broader fallbacks. For galmwolf the order
        // is economie:z2_baas_galmwolf, economie:baas_galmwolf, economie:zone2, economie:zone1 and
        // finally kern:klodderreus. The result is null only if none of these exist.
        for (String id : List.of("economie:z2_baas_" + baas, "economie:baas_" + baas, "economie:zone2", "economie:zone1", "kern:klodderreus")) {
            LootTabel tabel = LootTabellen.van(id);
            if (tabel != null) return tabel;
        }
        return null;
    }

    public static LootTabel.Resultaat kist(String baas, ServerPlayer speler, int level, RandomSource willekeur) {
        List<ItemStack> items = new ArrayList<>();
        long munten = 0;

        LootTabel tabel = tabel(baas);
        // With no table at all, the kist still rolls named items but gives 0 munten.
        if (tabel != null) {
            LootTabel.Resultaat basis = tabel.rol(level, willekeur);
            items.addAll(basis.items());
            munten = basis.munten();
        }

        CompoundTag extra = Spelers.data(speler).extra("z2bazen");
        String sleutel = "eerste_" + baas;
        // An absent flag counts as false, so a player's first kist for this baas counts as eerste.
        boolean eerste = !extra.getBooleanOr(sleutel, false);
        List<Benoemd> legendarisch = new ArrayList<>();
        // Every entry for this baas gets its own chance roll; legendary entries are also collected
        // as candidates for the first-kist guarantee.
        for (Benoemd benoemd : BENOEMD) {
            if (!benoemd.baas().equals(baas)) continue;
            if (benoemd.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(benoemd);
            if (willekeur.nextDouble() < benoemd.kans()) {
                items.add(maak(benoemd, level, willekeur));
            }
        }
        if (eerste && !legendarisch.isEmpty()) {
            // The guarantee is skipped when the items already include a legendary z2baas_ piece
            // from any baas, whether it came from the rolls or from the table. Otherwise one
            // random legendary entry of this baas is added; boormeester has two, so each has a 1
            // in 2 chance.
            boolean alEen = items.stream().anyMatch(stack -> {
                Uitrusting uitrusting = Rollen.van(stack);
                return uitrusting != null && uitrusting.type().startsWith("z2baas_") && uitrusting.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) {
                items.add(maak(legendarisch.get(willekeur.nextInt(legendarisch.size())), level, willekeur));
            }
            // The message is sent on every first kist, whether or not a piece was added.
            speler.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }

        // The first kist always gets the trophy; later kisten get it with a 25% chance.
        if (eerste || willekeur.nextDouble() < 0.25) {
            items.add(trofee(baas));
        }
        BazenLoot.pluimEi(baas, items, willekeur);

        // The flag is set only after all the rolls, so this kist still counts as the first one.
        if (eerste) extra.putBoolean(sleutel, true);

        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack stack : items) {
            Uitrusting uitrusting = Rollen.van(stack);
            // Every Uitrusting in the result is bound, including pieces from the loot table or
            // pluimEi, and empty stacks such as maak's result for an unknown type are dropped.
            if (uitrusting != null && !uitrusting.gebonden()) {
                stack.set(KernRegistry.UITRUSTING.get(), uitrusting.metGebonden(true));
            }
            if (!stack.isEmpty()) uit.add(stack);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
