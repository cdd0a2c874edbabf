/*
 * Builds the zone-5 boss chest. Loading the class registers the named boss items and one trophy
 * per boss. typen() registers the base types that maak() looks up by the type string in each
 * Benoemd, so it must have run before maak() can yield anything but an empty stack. kist()
 * combines the general table, this boss's named items rolled by chance, a first-win legendary
 * guarantee, binding and the trophy. It records the first win in the player's extra data so the
 * guarantee applies once per boss.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Loot;

/**
 * De uitkomst uit de bazenkist van zone 5: de benoemde baas-items, hun
 * basistypen, de trofeeën en de kist zelf.
 */
public final class Z5BazenLoot {
    private Z5BazenLoot() {}

    /**
     * type must equal a key registered in typen() and baas must equal a name in BAZEN. kans is
     * this entry's own chance per chest, rolled independently of the other entries.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid,
                          String baas, double kans) {
    }

    /**
     * Weapons stack to 1 and carry an empty attribute-modifier component, so the item itself adds
     * no vanilla attribute modifiers.
     */
    private static DeferredItem<Item> wapen(String id, String type) {
        return Z5WezensRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
                () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * Armour slots take their properties from KernRegistry.harnasEigenschappen; any other slot,
     * such as a cape, gets a plain stack-of-1 item.
     */
    private static DeferredItem<Item> stuk(String id, String type, Slot slot) {
        return Z5WezensRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
                () -> slot.harnas() ? KernRegistry.harnasEigenschappen(slot, null) : new Item.Properties().stacksTo(1));
    }

    /** Zonder cape-slot wordt de mantel een borststuk. */
    public static final Slot MANTEL_SLOT = Z5Loot.CAPE != null ? Z5Loot.CAPE : Slot.BORST;

    /**
     * These fields register on class load; as deferred items they resolve only after the item
     * registry has been filled.
     */
    public static final DeferredItem<Item> HOEDENSPELD = wapen("vr_z5_baas_hoedenspeld", "z5baas_hoedenspeld");
    /**
     * Which slot the mantle registers in follows MANTEL_SLOT, so it is an armour piece when the
     * cape slot is absent.
     */
    public static final DeferredItem<Item> MANTEL = stuk("vr_z5_baas_vermommingsmantel", "z5baas_vermommingsmantel", MANTEL_SLOT);
    public static final DeferredItem<Item> MOERSLEUTEL = wapen("vr_z5_baas_moersleutel", "z5baas_moersleutel");
    public static final DeferredItem<Item> KLEPPENSTAF = wapen("vr_z5_baas_kleppenstaf", "z5baas_kleppenstaf");

    public static final DeferredItem<Item> DONDERBOOG = wapen("vr_z5_baas_donderboog", "z5baas_donderboog");
    public static final DeferredItem<Item> ONWEERSTAF = wapen("vr_z5_baas_onweerstaf", "z5baas_onweerstaf");
    public static final DeferredItem<Item> REGENJASJE = stuk("vr_z5_baas_regenjasje", "z5baas_regenjasje", Slot.BORST);

    /**
     * The order here is the order of TROFEEEN, which trofee() relies on for its index lookup.
     */
    public static final List<String> BAZEN = List.of("zilverstaart", "gorgonzola", "donderbuik");

    /**
     * One trophy per boss, built from BAZEN; trophies stack to 16, unlike the boss items.
     */
    public static final List<DeferredItem<BazenLoot.Trofee>> TROFEEEN = BAZEN.stream()
            .map(b -> Z5WezensRegistry.ITEMS.registerItem("vr_z5_baas_trofee_" + b,
                    BazenLoot.Trofee::new, () -> new Item.Properties().stacksTo(16)))
            .toList();

    /**
     * Only LEGENDARISCH entries count towards the first-win guarantee; the GUHDDELIJK jacket at 2%
     * does not.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z5baas_hoedenspeld", HOEDENSPELD, Zeldzaamheid.LEGENDARISCH, "zilverstaart", 0.12),
            new Benoemd("z5baas_vermommingsmantel", MANTEL, Zeldzaamheid.LEGENDARISCH, "zilverstaart", 0.10),
            new Benoemd("z5baas_moersleutel", MOERSLEUTEL, Zeldzaamheid.LEGENDARISCH, "gorgonzola", 0.12),
            new Benoemd("z5baas_kleppenstaf", KLEPPENSTAF, Zeldzaamheid.LEGENDARISCH, "gorgonzola", 0.12),
            new Benoemd("z5baas_donderboog", DONDERBOOG, Zeldzaamheid.LEGENDARISCH, "donderbuik", 0.10),
            new Benoemd("z5baas_onweerstaf", ONWEERSTAF, Zeldzaamheid.LEGENDARISCH, "donderbuik", 0.10),
            new Benoemd("z5baas_regenjasje", REGENJASJE, Zeldzaamheid.GUHDDELIJK, "donderbuik", 0.02));

    /** De typen erachter, met hun stat-mix. */
    public static void typen() {
        // BAZENSCHADE kan ontbreken; dan krijgt de boog die stat niet
        Stat bazen = Z5Loot.stat("BAZENSCHADE");

        BasisTypes.registreer(BasisType.wapen("z5baas_hoedenspeld", "guhs:vr_z5_baas_hoedenspeld",
                "zwaard", "knuffelridder", Element.VUUR, 8.6, 1.70,
                Stats.van(Stat.KRACHT, 12, Stat.KRITIEK, 6),
                Stats.van(Stat.KRACHT, 0.95), 1));

        // als borststuk krijgt de mantel er verdediging bij
        Stats mantel = Stats.van(Stat.VADS, 110, Stat.BEHENDIGHEID, 10, Stat.LOOPSNELHEID, 5);
        // The mantle stats are mutated in place below, so the borststuk variant keeps its base
        // values and only gains defence on top.
        Stats mantelGroei = Stats.van(Stat.VADS, 10, Stat.BEHENDIGHEID, 0.6);
        // With no cape slot, the mantle gets 26 defence at base and 3.2 in growth, and its
        // category becomes "harnas" instead of "cape".
        if (MANTEL_SLOT == Slot.BORST) {
            mantel.plus(Stat.VERDEDIGING, 26.0);
            mantelGroei.plus(Stat.VERDEDIGING, 3.2);
        }
        BasisTypes.registreer(new BasisType("z5baas_vermommingsmantel", "guhs:vr_z5_baas_vermommingsmantel",
                MANTEL_SLOT, MANTEL_SLOT == Slot.BORST ? "harnas" : "cape", null, Element.VUUR, 0, 0,
                mantel, mantelGroei, 1));

        BasisTypes.registreer(BasisType.wapen("z5baas_moersleutel", "guhs:vr_z5_baas_moersleutel",
                "hamer", "knuffelridder", Element.VUUR, 8.8, 1.75,
                Stats.van(Stat.KRACHT, 13, Stat.VERDEDIGING, 10),
                Stats.van(Stat.KRACHT, 1.00), 1));

        BasisTypes.registreer(BasisType.wapen("z5baas_kleppenstaf", "guhs:vr_z5_baas_kleppenstaf",
                "staf", "vadsmagier", Element.ROZE, 8.6, 1.70,
                Stats.van(Stat.WIJSHEID, 13, Stat.HEALKRACHT, 14),
                Stats.van(Stat.WIJSHEID, 0.95), 1));

        Stats boog = Stats.van(Stat.BEHENDIGHEID, 13, Stat.KRITIEKSCHADE, 14);
        // When the BAZENSCHADE stat is missing, the bow keeps only agility and crit damage.
        if (bazen != null) boog.plus(bazen, 5.0);
        BasisTypes.registreer(BasisType.wapen("z5baas_donderboog", "guhs:vr_z5_baas_donderboog",
                "boog", "pluisjager", Element.WATER, 8.8, 1.75, boog,
                Stats.van(Stat.BEHENDIGHEID, 1.00), 1));

        BasisTypes.registreer(BasisType.wapen("z5baas_onweerstaf", "guhs:vr_z5_baas_onweerstaf",
                "staf", "vadsmagier", Element.WATER, 8.8, 1.75,
                Stats.van(Stat.WIJSHEID, 13, Stat.ELEMENTSCHADE, 10),
                Stats.van(Stat.WIJSHEID, 1.00), 1));

        BasisTypes.registreer(new BasisType("z5baas_regenjasje", "guhs:vr_z5_baas_regenjasje",
                Slot.BORST, "harnas", null, Element.ROZE, 0, 0,
                Stats.van(Stat.VERDEDIGING, 30, Stat.VADS, 140, Stat.HEALKRACHT, 12, Stat.ELEMENTWEERSTAND, 10),
                Stats.van(Stat.VERDEDIGING, 3.6, Stat.VADS, 13), 1));
    }

    /**
     * Returns an empty stack when the type is unregistered; kist() drops those later. Otherwise it
     * rolls the base type at this level and rarity and marks the result bound.
     */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        BasisType t = BasisTypes.van(b.type());
        if (t == null) return ItemStack.EMPTY;
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    /**
     * An unknown boss name gives index -1 and therefore an empty stack.
     */
    public static ItemStack trofee(String baas) {
        int i = BAZEN.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    /**
     * De bazenkist: de algemene tabel, de benoemde items van deze baas met hun
     * kans, bij de eerste winst een gegarandeerd legendarisch item, en de
     * trofee (bij de eerste winst, anders 25% kans). Alles gebonden.
     */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int level, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        long munten = 0;

        // With no "z5wezens:baas" table the chest starts empty with zero coins; coins come only
        // from this table.
        LootTabel t = LootTabellen.van("z5wezens:baas");
        if (t != null) {
            LootTabel.Resultaat basis = t.rol(level, r);
            items.addAll(basis.items());
            munten = basis.munten();
        }

        // Per-boss flags live under the player's "z5wezens" data, e.g. "eerste_gorgonzola"; a
        // missing flag reads as false, so it counts as a first win.
        CompoundTag extra = Spelers.data(p).extra("z5wezens");
        String sleutel = "eerste_" + baas;
        boolean eerste = !extra.getBooleanOr(sleutel, false);
        // de legendarische items van deze baas, voor de eerste-winst-garantie
        List<Benoemd> legendarisch = new ArrayList<>();

        // Each entry of this boss draws one random double, hit or miss. For gorgonzola that is two
        // draws at 0.12 each.
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) continue;
            // Legendary entries are collected whether or not their roll hits, so the guarantee can
            // pick any of them.
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            if (r.nextDouble() < b.kans()) {
                items.add(maak(b, level, r));
                // Only a GUHDDELIJK hit is announced to every player. The item name comes from the
                // translation key built from the item's registry path.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && p.level() instanceof ServerLevel sl) {
                    sl.getServer().getPlayerList().broadcastSystemMessage(
                            Component.translatable("vadsrijk.z5wezens.loot.guhddelijk",
                                            p.getDisplayName(),
                                            Component.translatable("item.guhs." + b.item().getId().getPath()))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }
        }

        // Eerste winst: een legendarisch item, tenzij er al een in zit.
        // Alleen bij een baas die legendarische items heeft.
        if (eerste && !legendarisch.isEmpty()) {
            // Any z5baas_ legendary already in the list counts, including one from the general
            // table. In that case the guarantee adds nothing.
            boolean alEen = items.stream().anyMatch(s -> {
                Uitrusting u = Rollen.van(s);
                return u != null && u.type().startsWith("z5baas_")
                        && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            // For gorgonzola with neither roll hit, nextInt(2) picks one of its two legendaries.
            if (!alEen) items.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            // The message is sent on every first win, even when no item was added.
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }

        // alles gebonden; lege stacks eruit
        List<ItemStack> uit = new ArrayList<>();
        // Unbound equipment gets a bound copy of its component; stacks without equipment data are
        // left as they are. Empty stacks, such as a failed maak(), are dropped here, before the
        // trophy is added.
        for (ItemStack s : items) {
            Uitrusting u = Rollen.van(s);
            if (u != null && !u.gebonden()) s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            if (!s.isEmpty()) uit.add(s);
        }

        // de trofee: bij de eerste winst, anders 25% kans
        if (eerste || r.nextDouble() < 0.25) uit.add(trofee(baas));

        // The 25% trophy roll just above is only drawn on later wins, because the first-win check
        // short-circuits it.
        if (eerste) {
            // The flag is set only after all rolls, and the player data is saved right away, so
            // the guarantee is not granted again.
            extra.putBoolean(sleutel, true);
            Spelers.opgeslagen(p);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
