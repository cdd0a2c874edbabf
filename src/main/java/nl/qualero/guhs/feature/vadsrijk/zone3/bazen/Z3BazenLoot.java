/*
 * Registers the zone-3 boss items and rolls the chest a player gets after beating one of those
 * bosses. The item fields are registered with Z3BazenRegistry.ITEMS, and typen() registers a
 * BasisType for each of them under the same id that the item and its Benoemd entry carry. maak()
 * looks up that type and rolls it at the entry's rarity. kist() combines several sources: a base
 * loot table found through a fallback chain, the per-boss named drops, a first-kill guarantee kept
 * in the player's "z3bazen" data, trophies, golden feathers and seals, and it binds every piece of
 * equipment before returning. typen() must have run before maak() is called, because an unknown
 * type gives ItemStack.EMPTY and kist() then silently drops that stack.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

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
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Spul;

/**
 * Loot voor de zone-3-bazen: benoemde baasitems met een eigen kans per baas,
 * een trofee per baas, gouden veren bij vahoeg-gevechten en af en toe een
 * Vahoegzegel. Alle uitrusting uit de kist is gebonden.
 */
public final class Z3BazenLoot {

    private Z3BazenLoot() {}

    public static final int VEREN_NODIG = 25;

    /** Harnas-item met de harnas-eigenschappen van het gegeven slot. */
    private static DeferredItem<Item> harnas(String id, String basisId, Slot slot) {
        // Each item is built as a BaasItem holding basisId, which is the id typen() registers for
        // it. The properties come from a supplier, so KernRegistry.harnasEigenschappen is called
        // with the slot only when the registry builds the item.
        return Z3BazenRegistry.ITEMS.registerItem(id,
                p -> new BazenLoot.BaasItem(p, basisId),
                () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    /** Sieraad-item: niet stapelbaar, zonder extra componenten. */
    private static DeferredItem<Item> sieraad(String id, String basisId) {
        // A jewel gets plain properties with a stack size of 1 and no slot-specific armour
        // properties.
        return Z3BazenRegistry.ITEMS.registerItem(id,
                p -> new BazenLoot.BaasItem(p, basisId),
                () -> new Item.Properties().stacksTo(1));
    }

    /**
     * Wapen-item zonder standaard attribuut-modifiers; de stats komen uit het
     * basis-type.
     */
    private static DeferredItem<Item> wapen(String id, String basisId) {
        // The empty ATTRIBUTE_MODIFIERS component replaces any default modifiers the item would
        // carry, so attack values come only from the rolled equipment data.
        return Z3BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, basisId),
                () -> new Item.Properties().stacksTo(1)
                        .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    // ================================================================
    // Baasitems
    // ================================================================

    public static final DeferredItem<Item> TOUWKNOTS =
            wapen("vr_z3_baas_touwknots", "z3baas_touwknots");
    public static final DeferredItem<Item> LONTSTAF =
            wapen("vr_z3_baas_lontstaf", "z3baas_lontstaf");
    public static final DeferredItem<Item> ROQUEFORTSABEL =
            wapen("vr_z3_baas_roquefortsabel", "z3baas_roquefortsabel");
    public static final DeferredItem<Item> PARAPLU =
            wapen("vr_z3_baas_paraplu", "z3baas_paraplu");
    public static final DeferredItem<Item> KOOISLEUTEL =
            wapen("vr_z3_baas_kooisleutel", "z3baas_kooisleutel");

    /**
     * The armour pieces pass harnas the same slot their BasisType declares in typen(): BORST for
     * the cape and the feathers, HOOFD for the monocle.
     */
    public static final DeferredItem<Item> SOKKENCAPE =
            harnas("vr_z3_baas_sokkencape", "z3baas_sokkencape", Slot.BORST);
    public static final DeferredItem<Item> ROOFKLAUW =
            wapen("vr_z3_baas_roofklauw", "z3baas_roofklauw");
    public static final DeferredItem<Item> KRUINVEREN =
            harnas("vr_z3_baas_kruinveren", "z3baas_kruinveren", Slot.BORST);
    public static final DeferredItem<Item> HARTWORTEL =
            wapen("vr_z3_baas_hartwortel", "z3baas_hartwortel");
    public static final DeferredItem<Item> LANTAARNSTAF =
            wapen("vr_z3_baas_lantaarnstaf", "z3baas_lantaarnstaf");
    public static final DeferredItem<Item> SCHIMMELBREKER =
            wapen("vr_z3_baas_schimmelbreker", "z3baas_schimmelbreker");
    public static final DeferredItem<Item> BLEUMONOCLE =
            harnas("vr_z3_baas_bleumonocle", "z3baas_bleumonocle", Slot.HOOFD);
    public static final DeferredItem<Item> EIERWARMER =
            sieraad("vr_z3_baas_eierwarmer", "z3baas_eierwarmer");

    /** Alle bazen; TROFEEEN volgt dezelfde volgorde. */
    public static final List<String> BAZEN = List.of("kruinroofvogel", "taleggio", "brokkel",
            "roquefort", "piepvel", "wortelwurger", "nestwachter", "bleu", "vahoegnir");

    /**
     * Each boss name is mapped in order to a trophy item, so TROFEEEN.get(i) belongs to
     * BAZEN.get(i); for example "bleu" becomes "vr_z3_baas_trofee_bleu". BAZEN must be declared
     * above this field, because static fields initialise in order and the stream reads it. Nine
     * bosses give nine trophies.
     */
    public static final List<DeferredItem<Item>> TROFEEEN = BAZEN.stream()
            .map(b -> trofeeItem("vr_z3_baas_trofee_" + b)).toList();

    /**
     * Trophies stack to 16, while every boss item stacks to 1.
     */
    private static DeferredItem<Item> trofeeItem(String id) {
        return Z3BazenRegistry.ITEMS.registerItem(id, BazenLoot.Trofee::new,
                () -> new Item.Properties().stacksTo(16));
    }

    // ================================================================
    // Benoemde items
    // ================================================================

    /**
     * Een benoemd item: het basis-type, het item, de zeldzaamheid waarop het
     * gerold wordt, de baas die het laat vallen en de kans per kist.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid,
                          String baas, double kans) {}

    /**
     * The kans value is the chance per chest before the vahoeg multiplier. A boss with two entries
     * rolls each entry independently, so roquefort can drop both the sabre and the umbrella, each
     * at 0.10. Vahoegnir's only entry is guhddelijk, so it has no legendary pool for the
     * first-kill guarantee in kist().
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z3baas_roofklauw", ROOFKLAUW, Zeldzaamheid.LEGENDARISCH, "kruinroofvogel", 0.10),
            new Benoemd("z3baas_kruinveren", KRUINVEREN, Zeldzaamheid.LEGENDARISCH, "kruinroofvogel", 0.10),
            new Benoemd("z3baas_touwknots", TOUWKNOTS, Zeldzaamheid.LEGENDARISCH, "taleggio", 0.12),
            new Benoemd("z3baas_lontstaf", LONTSTAF, Zeldzaamheid.LEGENDARISCH, "brokkel", 0.12),
            new Benoemd("z3baas_roquefortsabel", ROQUEFORTSABEL, Zeldzaamheid.LEGENDARISCH, "roquefort", 0.10),
            new Benoemd("z3baas_paraplu", PARAPLU, Zeldzaamheid.LEGENDARISCH, "roquefort", 0.10),
            new Benoemd("z3baas_kooisleutel", KOOISLEUTEL, Zeldzaamheid.LEGENDARISCH, "piepvel", 0.12),
            new Benoemd("z3baas_sokkencape", SOKKENCAPE, Zeldzaamheid.LEGENDARISCH, "piepvel", 0.10),
            new Benoemd("z3baas_hartwortel", HARTWORTEL, Zeldzaamheid.LEGENDARISCH, "wortelwurger", 0.12),
            new Benoemd("z3baas_lantaarnstaf", LANTAARNSTAF, Zeldzaamheid.LEGENDARISCH, "nestwachter", 0.12),
            new Benoemd("z3baas_schimmelbreker", SCHIMMELBREKER, Zeldzaamheid.LEGENDARISCH, "bleu", 0.10),
            new Benoemd("z3baas_bleumonocle", BLEUMONOCLE, Zeldzaamheid.GUHDDELIJK, "bleu", 0.02),
            new Benoemd("z3baas_eierwarmer", EIERWARMER, Zeldzaamheid.GUHDDELIJK, "vahoegnir", 0.03)
    );

    static {
        // Zorgt dat RijkItem geladen is voordat deze klasse gebruikt wordt.
        RijkItem.class.getName();
    }

    /** Registreert de basis-types van alle baasitems. */
    static void typen() {
        // The first argument of each registration equals the Benoemd.type and the item's basisId.
        // The second is the namespaced id of the matching registered item.
        BasisTypes.registreer(BasisType.wapen("z3baas_roofklauw", "guhs:vr_z3_baas_roofklauw", "kruisboog", "pluisjager",
                Element.NATUUR, 7.6, 1.5, Stats.van(Stat.BEHENDIGHEID, 10, Stat.KRITIEK, 4), Stats.van(Stat.BEHENDIGHEID, 0.8), 1));
        // Armour uses the full BasisType constructor with an explicit slot and zeros where the
        // weapon factory would take its two numbers.
        BasisTypes.registreer(new BasisType("z3baas_kruinveren", "guhs:vr_z3_baas_kruinveren", Slot.BORST, "harnas", null,
                Element.NATUUR, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 20, Stat.VADS, 80, Stat.LOOPSNELHEID, 5),
                Stats.van(Stat.VERDEDIGING, 2.8, Stat.VADS, 9), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_touwknots", "guhs:vr_z3_baas_touwknots", "knots", "knuffelridder",
                Element.NATUUR, 7.6, 1.5, Stats.van(Stat.KRACHT, 9, Stat.VADS, 40), Stats.van(Stat.KRACHT, 0.8), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_lontstaf", "guhs:vr_z3_baas_lontstaf", "staf", "vadsmagier",
                Element.VUUR, 7.6, 1.5, Stats.van(Stat.WIJSHEID, 10, Stat.KRITIEK, 4), Stats.van(Stat.WIJSHEID, 0.8), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_roquefortsabel", "guhs:vr_z3_baas_roquefortsabel", "zwaard", "knuffelridder",
                Element.VUUR, 7.8, 1.5, Stats.van(Stat.KRACHT, 10, Stat.KRITIEKSCHADE, 12), Stats.van(Stat.KRACHT, 0.8), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_paraplu", "guhs:vr_z3_baas_paraplu", "boog", "pluisjager",
                Element.VUUR, 7.8, 1.5, Stats.van(Stat.BEHENDIGHEID, 10, Stat.LOOPSNELHEID, 6), Stats.van(Stat.BEHENDIGHEID, 0.8), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_kooisleutel", "guhs:vr_z3_baas_kooisleutel", "knots", "knuffelridder",
                Element.ROZE, 8.0, 1.55, Stats.van(Stat.KRACHT, 10, Stat.VERDEDIGING, 8), Stats.van(Stat.KRACHT, 0.85), 1));
        BasisTypes.registreer(new BasisType("z3baas_sokkencape", "guhs:vr_z3_baas_sokkencape", Slot.BORST, "harnas", null,
                Element.WATER, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 20, Stat.VADS, 90, Stat.ELEMENTWEERSTAND, 8),
                Stats.van(Stat.VERDEDIGING, 2.8, Stat.VADS, 10), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_hartwortel", "guhs:vr_z3_baas_hartwortel", "staf", "vadsmagier",
                Element.NATUUR, 8.2, 1.6, Stats.van(Stat.WIJSHEID, 12, Stat.VADS, 40), Stats.van(Stat.WIJSHEID, 0.9), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_lantaarnstaf", "guhs:vr_z3_baas_lantaarnstaf", "staf", "vadsmagier",
                Element.ROZE, 8.2, 1.6, Stats.van(Stat.WIJSHEID, 12, Stat.KRITIEK, 5), Stats.van(Stat.WIJSHEID, 0.9), 1));
        BasisTypes.registreer(BasisType.wapen("z3baas_schimmelbreker", "guhs:vr_z3_baas_schimmelbreker", "hamer", "knuffelridder",
                Element.WATER, 8.4, 1.65, Stats.van(Stat.KRACHT, 12, Stat.VERDEDIGING, 8), Stats.van(Stat.KRACHT, 0.9), 1));
        BasisTypes.registreer(new BasisType("z3baas_bleumonocle", "guhs:vr_z3_baas_bleumonocle", Slot.HOOFD, "harnas", null,
                Element.WATER, 0.0, 0.0, Stats.van(Stat.VERDEDIGING, 12, Stat.KRITIEK, 8, Stat.KRITIEKSCHADE, 16),
                Stats.van(Stat.VERDEDIGING, 1.8, Stat.KRITIEK, 0.2), 1));
        // The jewel is registered through BasisType.sieraad in the KETTING slot, which pairs with
        // the sieraad() item above.
        BasisTypes.registreer(BasisType.sieraad("z3baas_eierwarmer", "guhs:vr_z3_baas_eierwarmer", Slot.KETTING,
                Stats.van(Stat.VADS, 80, Stat.WIJSHEID, 8), Stats.van(Stat.VADS, 6), 1));
    }

    /** Rolt het benoemde item als gebonden uitrusting op het gegeven level. */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        // The lookup returns null if typen() has not run or the id is misspelt; the EMPTY returned
        // then is filtered out by kist().
        BasisType t = BasisTypes.van(b.type());
        if (t == null) return ItemStack.EMPTY;
        // The stack is rolled at the entry's fixed rarity and marked bound before it is turned
        // into a stack, so named drops never need the binding pass at the end of kist().
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    /** De trofee van een baas (of ItemStack.EMPTY bij onbekend id). */
    public static ItemStack trofee(String baas) {
        // An unknown boss gives -1 here and therefore an EMPTY stack; a known boss relies on
        // TROFEEEN sharing the order of BAZEN.
        int i = BAZEN.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    // ================================================================
    // De kist na de slag
    // ================================================================

    /**
     * De tabel voor deze baas: eigen tabel eerst, daarna de zone-tabellen als
     * terugval.
     */
    @Nullable
    static LootTabel tabel(String baas) {
        // The first table that exists wins. For "bleu" the lookup tries "economie:z3_baas_bleu",
        // then "economie:baas_bleu", then the zone tables from 3 down to 1, and finally the kern
        // table.
        for (String id : List.of("economie:z3_baas_" + baas, "economie:baas_" + baas,
                                 "economie:zone3", "economie:zone2",
                                 "economie:zone1", "kern:klodderreus")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) return t;
        }
        // This is reached only when all six tables are missing; kist() then adds no base items and
        // gives zero coins.
        return null;
    }

    /**
     * Rolt de loot van een verslagen zone-3-baas: de basistabel, de benoemde
     * items van deze baas, de trofee, gouden veren bij vahoeg en soms een
     * Vahoegzegel. Alle uitrusting in het resultaat is gebonden.
     */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int level,
                                           RandomSource r, boolean vahoeg, boolean eindbaas) {
        List<ItemStack> items = new ArrayList<>();
        long munten = 0;
        LootTabel t = tabel(baas);
        if (t != null) {
            LootTabel.Resultaat basis = t.rol(level, r);
            items.addAll(basis.items());
            // Coins are doubled in a vahoeg fight, so 40 coins from the table become 80.
            munten = basis.munten() * (vahoeg ? 2 : 1);
        }

        // First-kill state is kept per player and per boss, under a key such as "eerste_bleu" in
        // the player's "z3bazen" data. A missing key reads as false, so eerste is true until the
        // flag is written.
        CompoundTag extra = Spelers.data(p).extra("z3bazen");
        String sleutel = "eerste_" + baas;
        boolean eerste = !extra.getBooleanOr(sleutel, false);

        // Benoemde items: eigen kans per baas, x1.5 bij vahoeg; guhddelijke
        // drops worden aan alle spelers omgeroepen.
        List<Benoemd> legendarisch = new ArrayList<>();
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) continue;
            // Legendary entries are collected before their chance is rolled, so the guarantee pool
            // holds every legendary entry of this boss, whether it dropped or not.
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            // Vahoeg multiplies the chance, so 0.12 becomes 0.18 and the guhddelijk 0.02 becomes
            // 0.03.
            if (r.nextDouble() < b.kans() * (vahoeg ? 1.5 : 1.0)) {
                items.add(maak(b, level, r));
                // The server-wide announcement happens only for a guhddelijk drop, and only when
                // the player's level is a ServerLevel that can reach the player list.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK
                        && p.level() instanceof ServerLevel sl) {
                    // The translation key of the item name is built from its registry path, for
                    // example "item.guhs.vr_z3_baas_bleumonocle".
                    net.minecraft.network.chat.Component m =
                            net.minecraft.network.chat.Component.translatable(
                                    "vadsrijk.z3bazen.loot.guhddelijk", p.getDisplayName(),
                                    net.minecraft.network.chat.Component.translatable(
                                            "item." + "guhs." + b.item().getId().getPath()))
                                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
                    // Passing false sends the message to chat rather than to the action bar.
                    sl.getServer().getPlayerList().broadcastSystemMessage(m, false);
                }
            }
        }
        // De eerste kist van een baas geeft gegarandeerd een legendarisch
        // benoemd item, tenzij er al een gevallen is.
        if (eerste && !legendarisch.isEmpty()) {
            // The check looks at every item gathered so far, base-table items included. Only
            // legendary equipment whose type starts with "z3baas_" satisfies it; a guhddelijk drop
            // does not.
            boolean alEen = items.stream().anyMatch(s -> {
                Uitrusting u = Rollen.van(s);
                return u != null && u.type().startsWith("z3baas_")
                        && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) {
                // A random legendary entry is picked from this boss's pool; piepvel's pool has two
                // entries, so nextInt(2) chooses between them.
                items.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            }
            // The first-chest message is sent even when nothing was added because a legendary item
            // had already dropped.
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }
        // Trofee: eerste keer altijd, daarna met 25 % kans.
        if (eerste || r.nextDouble() < 0.25) items.add(trofee(baas));

        // Gouden veren alleen bij een vahoeg-gevecht.
        if (vahoeg) {
            // nextInt(2) is 0 or 1, so an end boss gives 2 or 3 feathers and any other vahoeg boss
            // gives 1 or 2.
            GoudenVeren.geef(p, eindbaas ? 2 + r.nextInt(2) : 1 + r.nextInt(2));
            // Only an end boss in a vahoeg fight gets the extra roll handled by GoudenVeren.
            if (eindbaas) GoudenVeren.rolGoudenPluimguh(p);
        }
        // Vahoegzegel: alleen bij deze bazen buiten vahoeg.
        if (!vahoeg && java.util.List.of("taleggio", "brokkel", "roquefort",
                "wortelwurger", "nestwachter", "bleu").contains(baas)
                && r.nextDouble() < 0.20) {
            // There is a 20% chance of a seal, only outside vahoeg and only for the six listed
            // bosses; kruinroofvogel, piepvel and vahoegnir never drop one.
            items.add(new ItemStack(Z3Spul.VAHOEGZEGEL.get()));
        }
        // The flag is written only after all the rolls that read eerste. Later chests from this
        // boss give no guarantee and give the trophy at 25% only.
        if (eerste) extra.putBoolean(sleutel, true);

        // Alle uitrusting binden en lege stacks weglaten.
        List<ItemStack> uit = new ArrayList<>();
        // Equipment from the base table may still be unbound, so this pass writes a bound copy of
        // its UITRUSTING component onto the same stack.
        for (ItemStack s : items) {
            Uitrusting u = Rollen.van(s);
            if (u != null && !u.gebonden()) {
                s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            }
            // Empty stacks are dropped here, such as those from a failed type lookup in maak() or
            // an unknown boss in trofee().
            if (!s.isEmpty()) uit.add(s);
        }
        // The coin total is still the base-table amount, doubled in vahoeg; nothing after the
        // table roll adds coins.
        return new LootTabel.Resultaat(uit, munten);
    }
}
