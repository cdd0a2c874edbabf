/*
 * Assembles zone 6 boss loot: it registers the named boss items and trophies, registers their base
 * types, and builds a boss chest's contents. The item fields register at class load through the
 * three helpers. BENOEMD links each item to a base-type id, rarity, boss and drop chance. typen()
 * registers base types under those same ids, so maak and kist only get rolled gear once it has
 * run; before that, lookups return empty stacks that kist drops. kist combines a loot-table roll,
 * a guaranteed pool piece, the named drops, a first-kill guarantee, trophies and golden feathers.
 * It keeps per-player first-kill state under "eerste_<boss>" in the "z6wezens" extra data.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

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
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot.Z6Loot;

/**
 * Baas-loot van zone 6: benoemde bazenuitrusting, trofeeën en de inhoud van de bazenkist.
 */
public final class Z6BazenLoot {

    private Z6BazenLoot() {
    }

    /**
     * type is the base-type id that maak looks up, baas is compared with kist's boss argument, and
     * kans is an independent per-chest probability tested against nextDouble.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid, String baas, double kans) {
    }

    // Wapens krijgen lege attribuutmodifiers; de statistieken komen uit het gerolde basistype.
    private static DeferredItem<Item> wapen(String id) {
        // The registry name gets the "vr_z6_baas_" prefix, while BaasItem gets the "z6baas_" id
        // used by BENOEMD and typen; both must keep the same suffix.
        return Z6WezensRegistry.ITEMS.registerItem("vr_z6_baas_" + id, p -> new BazenLoot.BaasItem(p, "z6baas_" + id),
                () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS,
                        ItemAttributeModifiers.EMPTY));
    }

    /**
     * Item properties come from KernRegistry.harnasEigenschappen for the given slot, with null as
     * the second argument.
     */
    private static DeferredItem<Item> harnas(String id, Slot slot) {
        return Z6WezensRegistry.ITEMS.registerItem("vr_z6_baas_" + id, p -> new BazenLoot.BaasItem(p, "z6baas_" + id),
                () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    /**
     * Jewellery stacks to one and, unlike weapons, sets no attribute-modifier component.
     */
    private static DeferredItem<Item> sieraad(String id) {
        return Z6WezensRegistry.ITEMS.registerItem("vr_z6_baas_" + id, p -> new BazenLoot.BaasItem(p, "z6baas_" + id),
                () -> new Item.Properties().stacksTo(1));
    }

    /**
     * A field's name may differ from its registry suffix, as with ZOUTZWAARD
     * ("zingend_zoutzwaard") and REUZENDOVER ("glimmertjes_dover"); typen and BENOEMD must use the
     * suffix.
     */
    public static final DeferredItem<Item> WORMELIENTAND = wapen("wormelientand");
    public static final DeferredItem<Item> DUINZWEMMERSLAARZEN = harnas("duinzwemmerslaarzen", Slot.VOETEN);
    public static final DeferredItem<Item> WIMPERWAAIER = sieraad("wimperwaaier");
    public static final DeferredItem<Item> ZOUTZWAARD = wapen("zingend_zoutzwaard");
    public static final DeferredItem<Item> ZOUTSPLINTERBOOG = wapen("zoutsplinterboog");
    public static final DeferredItem<Item> ZOUTKRISTALKROON = harnas("zoutkristalkroon", Slot.HOOFD);
    public static final DeferredItem<Item> ASTROLABIUMRING = sieraad("astrolabiumring");
    public static final DeferredItem<Item> REUZENDOVER = wapen("glimmertjes_dover");
    public static final DeferredItem<Item> STERRENKIJKER = wapen("sterrenkijkerkruisboog");
    public static final DeferredItem<Item> STERRENHART = sieraad("sterrenhartamulet");

    public static final List<String> BAZEN = List.of("wormelien", "zoutkolos", "astrolabiumwachter", "glimmertje", "sterrenguh");
    /**
     * The order matters because TROFEEEN is built from this list and trofee maps a boss to its
     * item by index.
     */
    public static final List<String> MET_TROFEE = List.of("wormelien", "zoutkolos", "sterrenguh");
    /**
     * One trophy item is registered per entry, in MET_TROFEE order; for example "zoutkolos" sits
     * at index 1 and becomes "vr_z6_baas_trofee_zoutkolos", which stacks to 16.
     */
    public static final List<DeferredItem<Item>> TROFEEEN = MET_TROFEE.stream()
            .map(b -> Z6WezensRegistry.ITEMS.<Item>registerItem(
                    "vr_z6_baas_trofee_" + b, p -> new BazenLoot.Trofee(p), () -> new Item.Properties().stacksTo(16)))
            .toList();

    /**
     * Each entry is rolled separately in kist, so several can drop at once. For zoutkolos, the
     * chance that none of its three drops is 0.88 × 0.88 × 0.90 ≈ 0.697.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z6baas_wormelientand", WORMELIENTAND, Zeldzaamheid.LEGENDARISCH, "wormelien", 0.12),
            new Benoemd("z6baas_duinzwemmerslaarzen", DUINZWEMMERSLAARZEN, Zeldzaamheid.LEGENDARISCH, "wormelien", 0.10),
            new Benoemd("z6baas_wimperwaaier", WIMPERWAAIER, Zeldzaamheid.GUHDDELIJK, "wormelien", 0.02),
            new Benoemd("z6baas_zingend_zoutzwaard", ZOUTZWAARD, Zeldzaamheid.LEGENDARISCH, "zoutkolos", 0.12),
            new Benoemd("z6baas_zoutsplinterboog", ZOUTSPLINTERBOOG, Zeldzaamheid.LEGENDARISCH, "zoutkolos", 0.12),
            new Benoemd("z6baas_zoutkristalkroon", ZOUTKRISTALKROON, Zeldzaamheid.LEGENDARISCH, "zoutkolos", 0.10),
            new Benoemd("z6baas_astrolabiumring", ASTROLABIUMRING, Zeldzaamheid.LEGENDARISCH, "astrolabiumwachter", 0.10),
            new Benoemd("z6baas_glimmertjes_dover", REUZENDOVER, Zeldzaamheid.LEGENDARISCH, "glimmertje", 0.12),
            new Benoemd("z6baas_sterrenkijkerkruisboog", STERRENKIJKER, Zeldzaamheid.LEGENDARISCH, "sterrenguh", 0.12),
            new Benoemd("z6baas_sterrenhartamulet", STERRENHART, Zeldzaamheid.LEGENDARISCH, "sterrenguh", 0.10));

    /** Registreert de poolstukken en de basistypen van de benoemde bazenuitrusting. */
    public static void typen() {
        // Pool pieces are registered through Z6Loot.stuk; their ids are what zekerStuk picks from
        // through Z6Loot's pools.
        Z6Loot.stuk("karavaanwachtwanten", 0, 0, Stat.VERDEDIGING, 16, Stat.KRACHT, 8, Stat.BEHENDIGHEID, 8);
        Z6Loot.stuk("karavaanwachtcape", 0, 0, Stat.VADS, 80, Stat.ELEMENTWEERSTAND, 7, Stat.WIJSHEID, 6);
        Z6Loot.stuk("karavaanwachtarmband", 0, 0, Stat.AANVALSSNELHEID, 6, Stat.KRITIEK, 3, Stat.BAZENSCHADE, 2);
        Z6Loot.stuk("karavaanwachtlaarzen", 22, 68, Stat.LOOPSNELHEID, 7, Stat.KRACHT, 6, Stat.WIJSHEID, 6);
        Z6Loot.stuk("sterrenwachtkap", 26, 74, Stat.WIJSHEID, 8, Stat.KRACHT, 8, Stat.KRITIEK, 3);
        Z6Loot.stuk("sterrenkaartmantel", 41, 120, Stat.VERDEDIGING, 10, Stat.ELEMENTSCHADE, 6);
        Z6Loot.stuk("sterrenwachtbroek", 35, 102, Stat.BEHENDIGHEID, 9, Stat.WIJSHEID, 9);
        Z6Loot.stuk("sterrenwachtlaarzen", 21, 66, Stat.LOOPSNELHEID, 6, Stat.COOLDOWNREDUCTIE, 3);
        Z6Loot.stuk("messinghandschoenen", 0, 0, Stat.KRITIEKSCHADE, 12, Stat.VERDEDIGING, 10);
        Z6Loot.stuk("sterrenkaartcape", 0, 0, Stat.VADS, 76, Stat.COOLDOWNREDUCTIE, 3, Stat.HEALKRACHT, 6);
        // Each base-type id equals a Benoemd.type, and its item id is "guhs:" plus the registry
        // name, linking the rolled gear to the registered item.
        BasisTypes.registreer(BasisType.wapen("z6baas_wormelientand", "guhs:vr_z6_baas_wormelientand",
                "knots", "knuffelridder", Element.NATUUR, 9.6, 1.9,
                Stats.van(Stat.KRACHT, 14, Stat.KRITIEKSCHADE, 12), Stats.van(Stat.KRACHT, 1.0), 1));
        BasisTypes.registreer(new BasisType("z6baas_duinzwemmerslaarzen", "guhs:vr_z6_baas_duinzwemmerslaarzen", Slot.VOETEN, "harnas", null,
                Element.NATUUR, 0, 0, Stats.van(Stat.VERDEDIGING, 22, Stat.VADS, 90, Stat.LOOPSNELHEID, 8),
                Stats.van(Stat.VERDEDIGING, 2.6, Stat.VADS, 9), 1));
        BasisTypes.registreer(BasisType.sieraad("z6baas_wimperwaaier", "guhs:vr_z6_baas_wimperwaaier", Slot.OORBEL,
                Stats.van(Stat.VADS, 120, Stat.ELEMENTWEERSTAND, 10, Stat.HEALKRACHT, 10), Stats.van(Stat.VADS, 6), 1));
        BasisTypes.registreer(BasisType.wapen("z6baas_zingend_zoutzwaard", "guhs:vr_z6_baas_zingend_zoutzwaard",
                "zwaard", "knuffelridder", Element.WATER, 9.4, 1.88,
                Stats.van(Stat.KRACHT, 13, Stat.VERDEDIGING, 12), Stats.van(Stat.KRACHT, 1.0), 1));
        BasisTypes.registreer(BasisType.wapen("z6baas_zoutsplinterboog", "guhs:vr_z6_baas_zoutsplinterboog",
                "boog", "pluisjager", Element.WATER, 9.4, 1.88,
                Stats.van(Stat.BEHENDIGHEID, 13, Stat.KRITIEK, 5), Stats.van(Stat.BEHENDIGHEID, 1.0), 1));
        BasisTypes.registreer(new BasisType("z6baas_zoutkristalkroon", "guhs:vr_z6_baas_zoutkristalkroon", Slot.HOOFD, "harnas", null,
                Element.WATER, 0, 0, Stats.van(Stat.VERDEDIGING, 20, Stat.WIJSHEID, 10, Stat.KRACHT, 10),
                Stats.van(Stat.VERDEDIGING, 2.4, Stat.WIJSHEID, 0.5), 1));
        BasisTypes.registreer(BasisType.sieraad("z6baas_astrolabiumring", "guhs:vr_z6_baas_astrolabiumring", Slot.RING,
                Stats.van(Stat.KRITIEK, 6, Stat.KRITIEKSCHADE, 14), Stats.van(Stat.KRITIEKSCHADE, 0.3), 1));
        BasisTypes.registreer(BasisType.wapen("z6baas_glimmertjes_dover", "guhs:vr_z6_baas_glimmertjes_dover",
                "staf", "vadsmagier", Element.VUUR, 9.4, 1.88,
                Stats.van(Stat.WIJSHEID, 14, Stat.ELEMENTSCHADE, 10),
                Stats.van(Stat.WIJSHEID, 1.0), 1));
        BasisTypes.registreer(BasisType.wapen("z6baas_sterrenkijkerkruisboog", "guhs:vr_z6_baas_sterrenkijkerkruisboog",
                "kruisboog", "pluisjager", Element.ROZE, 9.6, 1.9,
                Stats.van(Stat.BEHENDIGHEID, 12, Stat.KRITIEKSCHADE, 16),
                Stats.van(Stat.BEHENDIGHEID, 1.0), 1));
        BasisTypes.registreer(BasisType.sieraad("z6baas_sterrenhartamulet", "guhs:vr_z6_baas_sterrenhartamulet", Slot.KETTING,
                Stats.van(Stat.WIJSHEID, 12, Stat.ELEMENTSCHADE, 9, Stat.VADS, 80), Stats.van(Stat.WIJSHEID, 0.6), 1));
    }

    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        // A missing base type (for example when typen has not run) gives an empty stack, and kist
        // filters those out.
        BasisType t = BasisTypes.van(b.type());
        if (t == null) {
            return ItemStack.EMPTY;
        }
        // Rolls at the caller's level with the entry's fixed rarity and marks the result bound
        // right away.
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    public static ItemStack trofee(String baas) {
        // A boss without a trophy gives -1 here and therefore an empty stack.
        int i = MET_TROFEE.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    /** Eerst de per-baas-tabel, daarna de zonetabellen van zone 6 terug tot zone 3. */
    @Nullable
    static LootTabel tabel(String baas) {
        // The first table that exists wins. If "economie:z6_baas_glimmertje" is missing but
        // "economie:zone6" exists, the zone 6 table is used; if none exist, the result is null.
        for (String id : List.of("economie:z6_baas_" + baas, "economie:zone6", "economie:zone5", "economie:zone4", "economie:zone3")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static boolean veldbaas(String baas) {
        // Only these two bosses count as field bosses; this picks the KARAVAANWACHT pool and the
        // feather rule in kist.
        return baas.equals("wormelien") || baas.equals("zoutkolos");
    }

    /** Eén gegarandeerd stuk uit de bijpassende pool, minstens episch. */
    private static ItemStack zekerStuk(String baas, int level, RandomSource r) {
        List<String> pool = veldbaas(baas) ? Z6Loot.KARAVAANWACHT : Z6Loot.STERRENWACHT;
        // One base-type id is drawn uniformly from the pool; if it has no registered type, the
        // piece is an empty stack.
        BasisType t = BasisTypes.van(pool.get(r.nextInt(pool.size())));
        if (t == null) {
            return ItemStack.EMPTY;
        }
        // The rolled rarity is raised to EPISCH when its ordinal is lower; rarities at or above
        // EPISCH are kept. The piece is not bound here, because kist binds it later.
        Zeldzaamheid z = Zeldzaamheid.rol(r, 4.0);
        if (z.ordinal() < Zeldzaamheid.EPISCH.ordinal()) {
            z = Zeldzaamheid.EPISCH;
        }
        return Rollen.stack(Rollen.rol(t, level, z, r));
    }

    /** Stelt de bazenkist samen; bij de eerste kill valt minstens één legendarisch benoemd stuk van deze baas. */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int level, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        // The base coin amount is 900 plus 0 to 599, so 900 to 1499, before the table's coins are
        // added.
        long munten = 900 + r.nextInt(600);
        LootTabel t = tabel(baas);
        if (t != null) {
            LootTabel.Resultaat basis = t.rol(level, r);
            items.addAll(basis.items());
            munten += basis.munten();
        }
        items.add(zekerStuk(baas, level, r));
        CompoundTag extra = Spelers.data(p).extra("z6wezens");
        String sleutel = "eerste_" + baas;
        // A missing flag reads as false, so a player's first chest for this boss counts as the
        // first kill.
        boolean eerste = !extra.getBooleanOr(sleutel, false);
        // All legendary entries for this boss are collected whether or not they drop, so the
        // first-kill guarantee has candidates to choose from.
        List<Benoemd> legendarisch = new ArrayList<>();
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) {
                continue;
            }
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) {
                legendarisch.add(b);
            }
            if (r.nextDouble() < b.kans()) {
                items.add(maak(b, level, r));
                // A GUHDDELIJK drop is announced to every player on the server, using the item's
                // registry path to build the translation key.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && p.level() instanceof ServerLevel sl) {
                    sl.getServer().getPlayerList().broadcastSystemMessage(
                            Component.translatable("vadsrijk.z6wezens.loot.guhddelijk",
                                    p.getDisplayName(), Component.translatable("item.guhs." + b.item().getId().getPath())).withStyle(ChatFormatting.LIGHT_PURPLE),
                            false);
                }
            }
        }
        if (eerste && !legendarisch.isEmpty()) {
            // Any legendary item whose type starts with "z6baas_" satisfies the guarantee,
            // including one from the table roll, so no second copy is added.
            boolean alEen = items.stream().anyMatch(s -> {
                Uitrusting u = Rollen.van(s);
                return u != null && u.type().startsWith("z6baas_")
                        && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) {
                items.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            }
            // The first-kill message is sent even when no extra item was needed.
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste")
                    .withStyle(ChatFormatting.GOLD));
        }
        if (MET_TROFEE.contains(baas)) {
            // A trophy is guaranteed on the first kill and otherwise drops with a 25% chance.
            if (eerste || r.nextDouble() < 0.25) {
                items.add(trofee(baas));
            }
        }
        if (veldbaas(baas)) {
            // Field bosses give 2 feathers on the first kill, and after that 1 with a 25% chance
            // (otherwise 0). sterrenguh always gives 1, and other bosses give none.
            GoudenVeren.geef(p, eerste ? 2 : (r.nextDouble() < 0.25 ? 1 : 0));
        } else if (baas.equals("sterrenguh")) {
            GoudenVeren.geef(p, 1);
        }
        if (eerste) {
            // The flag is set only after every first-kill check above has read it, so this whole
            // chest is still treated as the first one.
            extra.putBoolean(sleutel, true);
        }
        // Alle uitrusting uit de kist wordt gebonden; lege stacks vallen weg.
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack s : items) {
            Uitrusting u = Rollen.van(s);
            if (u != null && !u.gebonden()) {
                // The stack's equipment component is replaced by a bound copy, which also covers
                // pool pieces and table items that were rolled unbound.
                s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            }
            // Empty stacks from a missing type, trophy or pool piece are left out here.
            if (!s.isEmpty()) {
                uit.add(s);
            }
        }
        // The coin total includes the table's coins when a table was found.
        return new LootTabel.Resultaat(uit, munten);
    }
}
