/*
 * Registers the unique Z8 boss items and trophies and their stat templates, and builds the loot
 * chest for each Z8 boss kill. Boss loot enters through kist, which picks mini, harnasKist or veld
 * by boss name. Each of these collects stacks from zone pools, loot tables and the named-item
 * rolls in benoemd, then passes them to klaar, which binds equipment and drops empty stacks.
 * BENOEMD, BAZEN and TROFEEEN are static tables shared by these paths. typen must run before named
 * items can be rolled, because maak returns an empty stack while BasisTypes.van finds no template
 * for the key.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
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
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;

/** Z8-baas-loot: items, stat-templates, pools, en legendary/guhddelijk-rollen. */
public final class Z8BazenLoot {

    public static final double EPISCH_KANS = 0.15;

    private Z8BazenLoot() {}

    /**
     * The type string is the key both for BasisTypes and for the templates registered in typen.
     * baas is compared against the boss name passed to kist. kans is a separate chance per entry
     * for each kill, so one kill can drop several named items.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid,
                          String baas, double kans) {}

    /* --- Unieke items (vr_z8_baas_*) --- */
    private static DeferredItem<Item> wapen(String naam, String type) {
        // Weapons stack to 1 and carry an empty vanilla attribute-modifier component, so the item
        // has no vanilla attribute modifiers of its own.
        return Z8BazenRegistry.ITEMS.registerItem(naam,
                p -> new BazenLoot.BaasItem(p, type),
                () -> new Item.Properties().stacksTo(1)
                        .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * Armour takes its item properties from KernRegistry.harnasEigenschappen for the given slot.
     */
    private static DeferredItem<Item> harnas(String naam, String type, Slot slot) {
        return Z8BazenRegistry.ITEMS.registerItem(naam,
                p -> new BazenLoot.BaasItem(p, type),
                () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    /**
     * Jewellery gets only a stack size of 1.
     */
    private static DeferredItem<Item> sieraad(String naam, String type) {
        return Z8BazenRegistry.ITEMS.registerItem(naam,
                p -> new BazenLoot.BaasItem(p, type),
                () -> new Item.Properties().stacksTo(1));
    }

    /**
     * The first string is the registry path. The second is the template key that BaasItem holds
     * and that must match a Benoemd type and a key registered in typen.
     */
    public static final DeferredItem<Item> STILSTAANDER = wapen("vr_z8_baas_stilstaander", "z8baas_stilstaander");
    public static final DeferredItem<Item> KETELHOED = harnas("vr_z8_baas_ketelhoed", "z8baas_ketelhoed", Slot.HOOFD);
    public static final DeferredItem<Item> BEURTNUMMER = sieraad("vr_z8_baas_beurtnummer", "z8baas_beurtnummer");
    public static final DeferredItem<Item> HEIMWEEBOOG = wapen("vr_z8_baas_heimweeboog", "z8baas_heimweeboog");
    public static final DeferredItem<Item> HERDERSSTAF = wapen("vr_z8_baas_herdersstaf", "z8baas_herdersstaf");
    public static final DeferredItem<Item> TROOSTDEKENTJE = sieraad("vr_z8_baas_troostdekentje", "z8baas_troostdekentje");
    // uniques van de Z8-kerker (vr_z8kerker_*)
    public static final DeferredItem<Item> SCHEVE_KROON =
            harnas("vr_z8kerker_scheve_kroon", "z8kerker_scheve_kroon", Slot.HOOFD);
    public static final DeferredItem<Item> BROODZAAG = wapen("vr_z8kerker_broodzaag", "z8kerker_broodzaag");
    public static final DeferredItem<Item> TAFELBOOG = wapen("vr_z8kerker_tafelboog", "z8kerker_tafelboog");
    public static final DeferredItem<Item> KANDELAAR = wapen("vr_z8kerker_kandelaar", "z8kerker_kandelaar");
    public static final DeferredItem<Item> KNABBELRING = sieraad("vr_z8kerker_knabbelring", "z8kerker_knabbelring");

    /** Trofeeën: één per grote baas, in dezelfde volgorde als BAZEN. */
    public static final List<String> BAZEN = List.of("reus", "draak", "harnas");

    /**
     * Trophies are registered in BAZEN order, so index i in BAZEN maps to index i here; trofee
     * depends on this. They stack to 16, and only the three listed bosses get one.
     */
    public static final List<DeferredItem<Item>> TROFEEEN = BAZEN.stream()
            .map(b -> Z8BazenRegistry.ITEMS.<Item>registerItem("vr_z8_baas_trofee_" + b,
                    BazenLoot.Trofee::new, () -> new Item.Properties().stacksTo(16))).toList();

    /**
     * Entries are rolled independently in list order. For example, reus has legendaries at 0.12
     * and 0.10, so a kill gives at least one legendary with chance 1 − 0.88 × 0.90 = 0.208, and
     * its guhddelijk item adds a separate 0.02 roll.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z8baas_stilstaander", STILSTAANDER, Zeldzaamheid.LEGENDARISCH, "reus", 0.12),
            new Benoemd("z8baas_ketelhoed", KETELHOED, Zeldzaamheid.LEGENDARISCH, "reus", 0.10),
            new Benoemd("z8baas_beurtnummer", BEURTNUMMER, Zeldzaamheid.GUHDDELIJK, "reus", 0.02),
            new Benoemd("z8baas_heimweeboog", HEIMWEEBOOG, Zeldzaamheid.LEGENDARISCH, "draak", 0.12),
            new Benoemd("z8baas_herdersstaf", HERDERSSTAF, Zeldzaamheid.LEGENDARISCH, "draak", 0.12),
            new Benoemd("z8baas_troostdekentje", TROOSTDEKENTJE, Zeldzaamheid.GUHDDELIJK, "draak", 0.02),
            new Benoemd("z8kerker_scheve_kroon", SCHEVE_KROON, Zeldzaamheid.LEGENDARISCH, "harnas", 0.10),
            new Benoemd("z8kerker_broodzaag", BROODZAAG, Zeldzaamheid.LEGENDARISCH, "harnas", 0.08),
            new Benoemd("z8kerker_tafelboog", TAFELBOOG, Zeldzaamheid.LEGENDARISCH, "harnas", 0.08),
            new Benoemd("z8kerker_kandelaar", KANDELAAR, Zeldzaamheid.LEGENDARISCH, "harnas", 0.08),
            new Benoemd("z8kerker_knabbelring", KNABBELRING, Zeldzaamheid.GUHDDELIJK, "harnas", 0.02));

    /** Registreert de stat-templates van de benoemde items. */
    public static void typen() {
        // Each registration keys the template by the Benoemd type string and names the matching
        // guhs item id.
        BasisTypes.registreer(BasisType.wapen("z8baas_stilstaander", "guhs:vr_z8_baas_stilstaander",
                "zwaard", "knuffelridder", Element.GEEN, 11.2, 2.22,
                Stats.van(Stat.KRACHT, 17, Stat.VERDEDIGING, 15),
                Stats.van(Stat.KRACHT, 1.18), 1));
        // Head pieces use the full constructor. Its slot must match the Slot.HOOFD given to
        // harnas() for the same item.
        BasisTypes.registreer(new BasisType("z8baas_ketelhoed", "guhs:vr_z8_baas_ketelhoed",
                Slot.HOOFD, "harnas", null, Element.GEEN, 0, 0,
                Stats.van(Stat.VERDEDIGING, 26, Stat.VADS, 105, Stat.KRACHT, 8),
                Stats.van(Stat.VERDEDIGING, 3.0, Stat.VADS, 10.4), 1));
        BasisTypes.registreer(BasisType.sieraad("z8baas_beurtnummer", "guhs:vr_z8_baas_beurtnummer",
                Slot.KETTING, Stats.van(Stat.KRITIEK, 7, Stat.KRITIEKSCHADE, 15, Stat.VADS, 90),
                Stats.van(Stat.VADS, 6.5), 1));
        BasisTypes.registreer(BasisType.wapen("z8baas_heimweeboog", "guhs:vr_z8_baas_heimweeboog",
                "boog", "pluisjager", Element.VUUR, 10.9, 2.19,
                Stats.van(Stat.BEHENDIGHEID, 16, Stat.KRITIEK, 5),
                Stats.van(Stat.BEHENDIGHEID, 1.18), 1));
        BasisTypes.registreer(BasisType.wapen("z8baas_herdersstaf", "guhs:vr_z8_baas_herdersstaf",
                "staf", "vadsmagier", Element.NATUUR, 10.9, 2.19,
                Stats.van(Stat.WIJSHEID, 17, Stat.HEALKRACHT, 13),
                Stats.van(Stat.WIJSHEID, 1.18), 1));
        BasisTypes.registreer(BasisType.sieraad("z8baas_troostdekentje", "guhs:vr_z8_baas_troostdekentje",
                Slot.CAPE, Stats.van(Stat.VADS, 142, Stat.ELEMENTWEERSTAND, 12, Stat.HEALKRACHT, 10),
                Stats.van(Stat.VADS, 7.0), 1));
        // kernstukken Z8-kerker
        BasisTypes.registreer(new BasisType("z8kerker_scheve_kroon", "guhs:vr_z8kerker_scheve_kroon",
                Slot.HOOFD, "harnas", null, Element.GEEN, 0, 0,
                Stats.van(Stat.VERDEDIGING, 24, Stat.WIJSHEID, 12, Stat.KRACHT, 12, Stat.BEHENDIGHEID, 12),
                Stats.van(Stat.VERDEDIGING, 2.8, Stat.VADS, 6), 1));
        BasisTypes.registreer(BasisType.wapen("z8kerker_broodzaag", "guhs:vr_z8kerker_broodzaag",
                "zwaard", "knuffelridder", Element.GEEN, 11.5, 2.26,
                Stats.van(Stat.KRACHT, 18, Stat.KRITIEKSCHADE, 14),
                Stats.van(Stat.KRACHT, 1.2), 1));
        BasisTypes.registreer(BasisType.wapen("z8kerker_tafelboog", "guhs:vr_z8kerker_tafelboog",
                "boog", "pluisjager", Element.NATUUR, 11.2, 2.23,
                Stats.van(Stat.BEHENDIGHEID, 17, Stat.KRITIEKSCHADE, 14),
                Stats.van(Stat.BEHENDIGHEID, 1.2), 1));
        BasisTypes.registreer(BasisType.wapen("z8kerker_kandelaar", "guhs:vr_z8kerker_kandelaar",
                "staf", "vadsmagier", Element.VUUR, 11.2, 2.23,
                Stats.van(Stat.WIJSHEID, 18, Stat.ELEMENTSCHADE, 12),
                Stats.van(Stat.WIJSHEID, 1.2), 1));
        BasisTypes.registreer(BasisType.sieraad("z8kerker_knabbelring", "guhs:vr_z8kerker_knabbelring",
                Slot.RING, Stats.van(Stat.VADS, 120, Stat.LEVENSROOF, 2, Stat.BAZENSCHADE, 3),
                Stats.van(Stat.VADS, 6.6), 1));
    }

    /** Rolt een benoemd (legendary/guhddelijk) uit zijn basis op het loot-level. */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        // If no template is registered yet, this returns an empty stack, which klaar later
        // removes. A rolled item is always marked bound.
        BasisType t = BasisTypes.van(b.type());
        if (t == null) return ItemStack.EMPTY;
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    /** Trophy-stack voor een basis-baas. */
    public static ItemStack trofee(String baas) {
        // Any name not in BAZEN, such as the mini bosses, gives index −1 and so an empty stack.
        int i = BAZEN.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    /** Set voor het zekere stuk: toernooi, anders veldbazen. */
    @Nullable
    private static LootTabel veldset() {
        // The first table that exists wins, with the tournament set checked before the field-boss
        // table.
        for (String id : List.of("z8sets:toernooi", "z8wezens:veldbazen")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) return t;
        }
        return null;
    }

    /** Pool-stuk met zone-terugval (Z8→Z6) en klasse-vooroordeel. */
    private static ItemStack poolStuk(ServerPlayer p, int level, Zeldzaamheid z, RandomSource r) {
        // Tries zones 8, 7 and 6 in that order, using the player's class for the pool pick, and
        // rolls the first template found. If all three zones return null, the result is an empty
        // stack.
        for (int zone = 8; zone >= 6; zone--) {
            BasisType t = ZonePools.stuk(zone, Spelers.data(p).klasse, r);
            if (t != null) return Rollen.stack(Rollen.rol(t, level, z, r));
        }
        return ItemStack.EMPTY;
    }

    /** Stuk van minstens EPISCH: uit de veldset, anders de zone-pool. */
    private static ItemStack zekerStuk(ServerPlayer p, int level, RandomSource r) {
        // Rarity is rolled with 4.0 and then raised to at least EPISCH. The clamp compares
        // ordinals, so it relies on the enum listing rarities from low to high; rolls above EPISCH
        // are kept.
        Zeldzaamheid z = Zeldzaamheid.rol(r, 4.0);
        if (z.ordinal() < Zeldzaamheid.EPISCH.ordinal()) z = Zeldzaamheid.EPISCH;
        LootTabel set = veldset();
        if (set != null && !set.regels().isEmpty()) {
            // Picks one rule of the set at random, each with equal chance. If that rule's template
            // is unknown, it falls through to the zone pool.
            BasisType t = BasisTypes.van(set.regels().get(r.nextInt(set.regels().size())).basisType());
            if (t != null) return Rollen.stack(Rollen.rol(t, level, z, r));
        }
        return poolStuk(p, level, z, r);
    }

    /** Kiest de kist per baas. */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int level,
                                           boolean eersteKill, RandomSource r) {
        // Any name other than the listed ones, including reus and draak, goes to the field-boss
        // chest.
        return switch (baas) {
            case "deurwachters", "kruimels" -> mini(p, level, r);
            case "harnas" -> harnasKist(p, level, eersteKill, r);
            default -> veld(baas, p, level, eersteKill, r);
        };
    }

    /** Mini-baas-drops: één zone-pool-stuk. */
    private static LootTabel.Resultaat mini(ServerPlayer p, int level, RandomSource r) {
        List<ItemStack> l = new ArrayList<>();
        // The piece is epic with chance 0.15, otherwise rare. Coins are 10,000 + 65 × level; at
        // level 40 that gives 12,600.
        Zeldzaamheid z = r.nextDouble() < 0.15 ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM;
        l.add(poolStuk(p, level, z, r));
        return klaar(l, 10_000L + 65L * level);
    }

    /** Kist van het harnas. */
    private static LootTabel.Resultaat harnasKist(ServerPlayer p, int level,
                                                  boolean eerste, RandomSource r) {
        // Rolls two pool pieces. On a first kill the first piece is always epic; otherwise each
        // piece is epic with chance 0.15.
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            l.add(poolStuk(p, level,
                    (eerste && i == 0) || r.nextDouble() < 0.15
                            ? Zeldzaamheid.EPISCH : Zeldzaamheid.ZELDZAAM, r));
        // Only the items of the kroonwacht roll are added; its coins are not counted.
        LootTabel t = LootTabellen.van("z8wezens:kroonwacht");
        if (t != null) l.addAll(t.rol(level, r).items());
        benoemd("harnas", p, level, eerste, l, r);
        // Coins are 18,000 + 100 × level; at level 50 that gives 23,000.
        return klaar(l, 18_000L + 100L * level);
    }

    /**
     * Chest for the field bosses. It combines economy-table loot, one guaranteed epic-or-better
     * piece, named-item rolls, an extra reus drop and golden feathers.
     */
    private static LootTabel.Resultaat veld(String baas, ServerPlayer p, int level,
                                            boolean eerste, RandomSource r) {
        List<ItemStack> l = new ArrayList<>();
        // nextInt(750) yields 0 to 749, so base coins range from 1,150 to 1,899. Only the first
        // table found, going from the boss-specific one down to zone 6, adds its items and coins,
        // because of the break.
        long munten = 1_150 + r.nextInt(750);
        for (String id : List.of("economie:z8_baas_" + baas, "economie:zone8",
                "economie:zone7", "economie:zone6")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) {
                LootTabel.Resultaat basis = t.rol(level, r);
                l.addAll(basis.items());
                munten += basis.munten();
                break;
            }
        }
        // Every field-boss kill gets this piece, whatever else drops.
        l.add(zekerStuk(p, level, r));
        benoemd(baas, p, level, eerste, l, r);
        // de reus laat soms zijn oliekannetje vallen
        if (baas.equals("reus") && (eerste || r.nextDouble() < 0.20))
            l.add(new ItemStack(Z8BazenRegistry.OLIEKANNETJE_ITEM.get()));
        // Gives 2 feathers on a first kill; otherwise 1 with chance 0.25, else 0.
        GoudenVeren.geef(p, eerste ? 2 : r.nextDouble() < 0.25 ? 1 : 0);
        return klaar(l, munten);
    }

    private static void benoemd(String baas, ServerPlayer p, int level, boolean eerste,
                                List<ItemStack> l, RandomSource r) {
        // Gathers every legendary entry of this boss, dropped or not, as the candidates for the
        // first-kill guarantee.
        List<Benoemd> legendarisch = new ArrayList<>();
        boolean een = false;
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) continue;
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            // een becomes true once any legendary drops. A guhddelijk drop is also announced to
            // every player, but only when the player's level is a ServerLevel.
            if (r.nextDouble() < b.kans()) {
                l.add(maak(b, level, r));
                een |= b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && p.level() instanceof ServerLevel sl)
                    sl.getServer().getPlayerList().broadcastSystemMessage(
                            Component.translatable("vadsrijk.z8bazen.loot.guhddelijk",
                                    p.getDisplayName(),
                                    Component.translatable("item.guhs." + b.item().getId().getPath()))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
        }
        // The first-kill message is sent whether or not the guarantee below had to add an item.
        if (eerste) {
            // garantie: de eerste kill levert een legendarisch stuk (bij voorkeur voor de klasse) als de rol 'm miste
            if (!een && !legendarisch.isEmpty()) {
                // Keeps the legendaries whose template has no class or has the player's class. If
                // none match, it draws from all of the boss's legendaries, each with equal chance.
                List<Benoemd> eigen = legendarisch.stream().filter(b -> {
                    BasisType t = BasisTypes.van(b.type());
                    return t != null && (t.klasse() == null
                            || t.klasse().equals(Spelers.data(p).klasse));
                }).toList();
                List<Benoemd> uit = eigen.isEmpty() ? legendarisch : eigen;
                l.add(maak(uit.get(r.nextInt(uit.size())), level, r));
            }
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste")
                    .withStyle(ChatFormatting.GOLD));
        }
        // A trophy is certain on a first kill and has chance 0.25 otherwise. For bosses not in
        // BAZEN this adds an empty stack, which klaar drops.
        if (eerste || r.nextDouble() < 0.25) l.add(trofee(baas));
    }

    /**
     * Changes the stacks in place: every equipment stack that is not yet bound gets a bound copy
     * of its component. Empty stacks are left out of the result, so callers may add EMPTY freely.
     */
    private static LootTabel.Resultaat klaar(List<ItemStack> l, long munten) {
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack s : l) {
            Uitrusting u = Rollen.van(s);
            if (u != null && !u.gebonden())
                s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            if (!s.isEmpty()) uit.add(s);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
