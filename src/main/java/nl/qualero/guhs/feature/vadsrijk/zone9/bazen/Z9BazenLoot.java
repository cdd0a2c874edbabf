/*
 * Registers the wolf boss's named gear and trophy into Z9BazenRegistry.ITEMS as static fields,
 * registers their base types and a loot table when typen() runs, and assembles the boss chest in
 * kist(). kist takes base loot from the first economy table that exists and adds a guaranteed zone
 * 9 piece. It then rolls each named piece at its own chance, guarantees a legendary on a first
 * kill, and adds the trophy and golden feathers before binding all equipment. maak() serves both
 * the chance rolls and the first-kill guarantee, and it depends on typen() having registered the
 * base types.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import java.util.ArrayList;
import java.util.List;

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
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot.Z9Loot;

/**
 * Loot van de Zone 9-wolfbaas: de benoemde stukken Breinaald (zwaard),
 * Niesboog (boog), Kluwenstaf (staf), Slaapmuts (hoofd) en Sjaal (cape),
 * de trofee, de loottabel en de kist.
 */
public final class Z9BazenLoot {

    /**
     * Same string as Z9BazenRegistry.ARENA; typen() registers the wolf loot table under this id.
     */
    public static final String TABEL = "z9bazen:wolf";

    private Z9BazenLoot() {}

    /** Een benoemd stuk: basistype, item en de kansklasse. */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid, double kans) {}

    /**
     * The attribute-modifier component is set to ItemAttributeModifiers.EMPTY, so the item carries
     * no vanilla attack attributes. The type string must equal the base type id registered in
     * typen().
     */
    private static DeferredItem<Item> wapen(String id, String type) {
        return Z9BazenRegistry.ITEMS.registerItem(id,
                props -> new BazenLoot.BaasItem(props, type),
                () -> new Item.Properties().stacksTo(1)
                        .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * These fields register into ITEMS when the class loads; Z9BazenRegistry's static block
     * triggers that load before ITEMS is attached to the bus.
     */
    public static final DeferredItem<Item> BREINAALD = wapen("vr_z9_baas_breinaald", "z9baas_breinaald");
    public static final DeferredItem<Item> NIESBOOG = wapen("vr_z9_baas_niesboog", "z9baas_niesboog");
    public static final DeferredItem<Item> KLUWENSTAF = wapen("vr_z9_baas_kluwenstaf", "z9baas_kluwenstaf");
    /**
     * Unlike the weapons, the head piece takes its properties from
     * KernRegistry.harnasEigenschappen for Slot.HOOFD.
     */
    public static final DeferredItem<Item> SLAAPMUTS = Z9BazenRegistry.ITEMS.registerItem("vr_z9_baas_slaapmuts",
            props -> new BazenLoot.BaasItem(props, "z9baas_slaapmuts"),
            () -> KernRegistry.harnasEigenschappen(Slot.HOOFD, "vr_z9_baas_slaapmuts"));
    public static final DeferredItem<Item> SJAAL = Z9BazenRegistry.ITEMS.registerItem("vr_z9_baas_sjaal",
            props -> new BazenLoot.BaasItem(props, "z9baas_sjaal"),
            () -> new Item.Properties().stacksTo(1));
    /**
     * The trophy stacks to 16, while every gear item here stacks to 1.
     */
    public static final DeferredItem<Item> TROFEE = Z9BazenRegistry.ITEMS.registerItem("vr_z9_baas_trofee_wolf",
            BazenLoot.Trofee::new, () -> new Item.Properties().stacksTo(16));

    /**
     * Each kans is an independent per-chest roll against r.nextDouble(). The four LEGENDARISCH
     * entries also form the first-kill fallback pool, and list order fixes the order of random
     * draws.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z9baas_breinaald", BREINAALD, Zeldzaamheid.LEGENDARISCH, 0.10),
            new Benoemd("z9baas_niesboog", NIESBOOG, Zeldzaamheid.LEGENDARISCH, 0.10),
            new Benoemd("z9baas_kluwenstaf", KLUWENSTAF, Zeldzaamheid.LEGENDARISCH, 0.10),
            new Benoemd("z9baas_slaapmuts", SLAAPMUTS, Zeldzaamheid.LEGENDARISCH, 0.08),
            // GUHDDELIJK: bij een drop volgt een melding aan de hele server
            new Benoemd("z9baas_sjaal", SJAAL, Zeldzaamheid.GUHDDELIJK, 0.02));

    /** Registreert de basistypen en de loottabel van de wolfbaas. */
    public static void typen() {
        // The first argument must match the Benoemd.type string, because maak looks the type up by
        // that id through BasisTypes.van.
        BasisTypes.registreer(BasisType.wapen("z9baas_breinaald", "guhs:vr_z9_baas_breinaald", "zwaard",
                "knuffelridder", Element.ROZE, 11.7, 2.33,
                Stats.van(Stat.KRACHT, 18, Stat.VERDEDIGING, 16), Stats.van(Stat.KRACHT, 1.23), 1));
        BasisTypes.registreer(BasisType.wapen("z9baas_niesboog", "guhs:vr_z9_baas_niesboog", "boog",
                "pluisjager", Element.NATUUR, 11.4, 2.3,
                Stats.van(Stat.BEHENDIGHEID, 17, Stat.KRITIEK, 5), Stats.van(Stat.BEHENDIGHEID, 1.23), 1));
        BasisTypes.registreer(BasisType.wapen("z9baas_kluwenstaf", "guhs:vr_z9_baas_kluwenstaf", "staf",
                "vadsmagier", Element.ROZE, 11.4, 2.3,
                Stats.van(Stat.WIJSHEID, 18, Stat.HEALKRACHT, 14), Stats.van(Stat.WIJSHEID, 1.23), 1));
        // Built with the plain constructor; its Slot.HOOFD matches the slot used for the item's
        // harness properties.
        BasisTypes.registreer(new BasisType("z9baas_slaapmuts", "guhs:vr_z9_baas_slaapmuts", Slot.HOOFD,
                "harnas", null, Element.GEEN, 0, 0,
                Stats.van(Stat.VERDEDIGING, 27, Stat.VADS, 110, Stat.WIJSHEID, 9),
                Stats.van(Stat.VERDEDIGING, 3.15, Stat.VADS, 10.9), 1));
        // The scarf registers as a cape-slot sieraad rather than a weapon or harness type.
        BasisTypes.registreer(BasisType.sieraad("z9baas_sjaal", "guhs:vr_z9_baas_sjaal", Slot.CAPE,
                Stats.van(Stat.VADS, 149, Stat.ELEMENTWEERSTAND, 12, Stat.HEALKRACHT, 11),
                Stats.van(Stat.VADS, 7.3), 1));

        // De tabel bevat alle Z9-stukken, elk met gewicht 2.
        List<LootTabel.Regel> l = new ArrayList<>();
        // Every key of Z9Loot.STUKKEN gets the same weight, so each is equally likely; an empty
        // map yields a table with no rules.
        for (String s : Z9Loot.STUKKEN.keySet()) l.add(new LootTabel.Regel(s, 2));
        LootTabellen.registreer(TABEL, new LootTabel(l, 1, 1.0, 4.0, 1200, 2000));
    }

    /** Een benoemd stuk geroll'd en gebonden; {@link ItemStack#EMPTY} als het type onbekend is. */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        // Returns null when typen() has not run or the id is unknown; the resulting EMPTY stack is
        // filtered out at the end of kist.
        BasisType t = BasisTypes.van(b.type());
        // Rolls at the given level with the entry's fixed rarity and marks the result bound before
        // turning it into a stack.
        return t == null ? ItemStack.EMPTY
                : Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    /**
     * De kist: basisloot uit de eerste bekende economietabel, een zeker
     * Z9-stuk van minstens EPISCH, benoemde stukken op kans (bij de eerste
     * kill altijd een legendarisch, bij voorkeur van de eigen klasse), de
     * trofee (eerste kill altijd, daarna op kans) en gouden veren. Alle
     * uitrusting wordt gebonden.
     */
    public static LootTabel.Resultaat kist(
            ServerPlayer p, int level, boolean eerste, RandomSource r) {
        // Collects every drop, including possibly empty stacks, which are filtered in the final
        // loop.
        List<ItemStack> l = new ArrayList<>();
        // nextInt(800) returns 0 to 799, so the base coins range from 1250 to 2049 before any
        // table coins are added.
        long munten = 1250 + r.nextInt(800);
        // A fallback chain: the break means only the first registered table contributes. If none
        // exist, the chest gets only the base coins plus the extras below.
        for (String id : List.of("economie:z9_baas_wolf", "economie:zone9", "economie:zone8",
                "economie:zone7", "economie:zone6")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) {
                LootTabel.Resultaat basis = t.rol(level, r);
                l.addAll(basis.items());
                munten += basis.munten();
                break;
            }
        }
        // A roll below EPISCH in enum order is raised to EPISCH. For example, a common roll
        // becomes EPISCH, while LEGENDARISCH stays as rolled.
        Zeldzaamheid z = Zeldzaamheid.rol(r, 4.0);
        // A class-based pick from the zone 9 pool; null means no guaranteed piece. This stack is
        // not bound here, so the final loop binds it.
        BasisType zeker = ZonePools.stuk(9, Spelers.data(p).klasse, r);
        if (zeker != null) {
            l.add(Rollen.stack(Rollen.rol(zeker, level,
                    z.ordinal() < Zeldzaamheid.EPISCH.ordinal() ? Zeldzaamheid.EPISCH : z, r)));
        }
        // een records whether a chance roll already produced a legendary. legendarisch gathers
        // every legendary entry whether or not it dropped.
        boolean een = false;
        List<Z9BazenLoot.Benoemd> legendarisch = new ArrayList<>();
        for (Z9BazenLoot.Benoemd b : BENOEMD) {
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            // Rolls are independent, so a chest can hold several named pieces. The chance of no
            // legendary at all is 0.9·0.9·0.9·0.92 ≈ 0.67.
            if (r.nextDouble() < b.kans()) {
                l.add(maak(b, level, r));
                een |= b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
                // Only the GUHDDELIJK entry broadcasts. The item name comes from the registry
                // path, e.g. item.guhs.vr_z9_baas_sjaal.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK
                        && p.level() instanceof ServerLevel sl) {
                    sl.getServer().getPlayerList().broadcastSystemMessage(
                            Component.translatable("vadsrijk.z9bazen.loot.guhddelijk",
                                            p.getDisplayName(),
                                            Component.translatable("item.guhs." + b.item().getId().getPath()))
                                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                }
            }
        }
        // A first kill without a chance-rolled legendary gets one picked here; the gold message is
        // sent on every first kill.
        if (eerste) {
            if (!een) {
                // Keeps legendaries whose registered base type has no class or the player's class;
                // unregistered types are excluded.
                List<Z9BazenLoot.Benoemd> eigen = legendarisch.stream().filter(b -> {
                    BasisType t = BasisTypes.van(b.type());
                    return t != null && (t.klasse() == null
                            || t.klasse().equals(Spelers.data(p).klasse));
                }).toList();
                // Falls back to all legendaries when none match the player's class, then picks
                // uniformly.
                List<Z9BazenLoot.Benoemd> uit = eigen.isEmpty() ? legendarisch : eigen;
                l.add(maak(uit.get(r.nextInt(uit.size())), level, r));
            }
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste")
                    .withStyle(ChatFormatting.GOLD));
        }
        // On a first kill the || short-circuits, so no random draw is made. Otherwise the trophy
        // drops 25% of the time.
        if (eerste || r.nextDouble() < 0.25) l.add(new ItemStack(TROFEE.get()));
        // Gives 2 feathers on a first kill; otherwise 1 with 25% chance, else 0.
        GoudenVeren.geef(p, eerste ? 2 : (r.nextDouble() < 0.25 ? 1 : 0));
        List<ItemStack> uit = new ArrayList<>();
        // Sets the bound copy on any equipment still unbound, such as table loot or the guaranteed
        // piece, modifying the stack in place, then drops empty stacks.
        for (ItemStack s : l) {
            Uitrusting u = Rollen.van(s);
            if (u != null && !u.gebonden()) s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            if (!s.isEmpty()) uit.add(s);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
