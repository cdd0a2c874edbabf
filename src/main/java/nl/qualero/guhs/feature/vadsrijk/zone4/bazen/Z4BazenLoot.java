/*
 * Defines the zone-4 boss gear items and their stat types, and assembles a boss chest from several
 * sources. The item constants are registered through Z4BazenRegistry.ITEMS and paired with drop
 * chances in BENOEMD, while typen puts their types into BasisTypes, which maak needs before it can
 * roll a stack. kist combines table loot, a sure zone piece, named drops, a first-chest legendary
 * and a trophy. It records the first opening per boss in the player's saved data, then binds all
 * rolled gear and removes empty stacks.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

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
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Loot;

/**
 * Bazenloot van zone 4: benoemde stukken met dropkansen, trofeeën en de kist van de
 * Zeeslurf en de Vliegervanger.
 */
public final class Z4BazenLoot {
    private Z4BazenLoot() {
    }

    /**
     * Links a type string to its item, the fixed rarity it is rolled at, the boss whose chest can
     * hold it, and an independent per-chest chance between 0 and 1.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid,
        String baas, double kans) {
    }

    /**
     * Weapons stack to one and carry an empty attribute-modifier component.
     */
    private static DeferredItem<Item> wapen(String id, String type) {
        return Z4BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
            () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY));
    }

    /**
     * Armour takes its item properties from KernRegistry for the given slot.
     */
    private static DeferredItem<Item> harnas(String id, String type, Slot slot) {
        return Z4BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
            () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    private static DeferredItem<Item> sieraad(String id, String type) {
        return Z4BazenRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
            () -> new Item.Properties().stacksTo(1));
    }

    /**
     * Each type string here must match a BasisTypes entry from typen, and the checks in
     * Z4BazenEffecten look for these same strings.
     */
    public static final DeferredItem<Item> SLURFSTAF = wapen("vr_z4_baas_slurfstaf", "z4baas_slurfstaf");
    public static final DeferredItem<Item> ZEEKOEIENHUID = harnas("vr_z4_baas_zeekoeienhuid", "z4baas_zeekoeienhuid", Slot.BORST);
    public static final DeferredItem<Item> LAGUNELAMPION = sieraad("vr_z4_baas_lagunelampion", "z4baas_lagunelampion");
    public static final DeferredItem<Item> OORLOGSVLIEGER = wapen("vr_z4_baas_oorlogsvliegerboog", "z4baas_oorlogsvliegerboog");
    public static final DeferredItem<Item> ENTERHAAK = wapen("vr_z4_baas_enterhaak", "z4baas_enterhaak");
    public static final DeferredItem<Item> KAASDOEK = harnas("vr_z4_baas_kaasdoek", "z4baas_kaasdoek", Slot.HOOFD);

    /** De twee bazen, in volgorde. */
    public static final List<String> BAZEN = List.of("zeeslurf", "vliegervanger");

    /** Eén trofee per baas, in de volgorde van BAZEN. */
    public static final List<DeferredItem<Item>> TROFEEEN = BAZEN.stream().map(b ->
        Z4BazenRegistry.ITEMS.<Item>registerItem("vr_z4_baas_trofee_" + b,
            p -> new BazenLoot.Trofee(p), () -> new Item.Properties().stacksTo(16))).toList();

    /** Benoemde buit met drop-kansen (per kist-opening). Zeldzaamste is de lagunelampion. */
    public static final List<Benoemd> BENOEMD = List.of(
        new Benoemd("z4baas_slurfstaf", SLURFSTAF, Zeldzaamheid.LEGENDARISCH, "zeeslurf", 0.12),
        new Benoemd("z4baas_zeekoeienhuid", ZEEKOEIENHUID, Zeldzaamheid.LEGENDARISCH, "zeeslurf", 0.10),
        new Benoemd("z4baas_lagunelampion", LAGUNELAMPION, Zeldzaamheid.GUHDDELIJK, "zeeslurf", 0.02),
        new Benoemd("z4baas_oorlogsvliegerboog", OORLOGSVLIEGER, Zeldzaamheid.LEGENDARISCH, "vliegervanger", 0.12),
        new Benoemd("z4baas_enterhaak", ENTERHAAK, Zeldzaamheid.LEGENDARISCH, "vliegervanger", 0.12),
        new Benoemd("z4baas_kaasdoek", KAASDOEK, Zeldzaamheid.LEGENDARISCH, "vliegervanger", 0.10));

    /** Bazen-typen in het kern-register. */
    static void typen() {
        // maak looks types up by these ids and returns an empty stack for any type not registered
        // here.
        BasisTypes.registreer(BasisType.wapen("z4baas_slurfstaf", "guhs:vr_z4_baas_slurfstaf", "staf",
            "vadsmagier", Element.WATER, 8.8, 1.7, Stats.van(Stat.WIJSHEID, 13, Stat.HEALKRACHT, 10),
            Stats.van(Stat.WIJSHEID, 0.95), 1));
        BasisTypes.registreer(new BasisType("z4baas_zeekoeienhuid", "guhs:vr_z4_baas_zeekoeienhuid", Slot.BORST,
            "harnas", null, Element.WATER, 0, 0, Stats.van(Stat.VERDEDIGING, 26, Stat.VADS, 140, Stat.ELEMENTWEERSTAND, 8),
            Stats.van(Stat.VERDEDIGING, 3.4, Stat.VADS, 12), 1));
        BasisTypes.registreer(BasisType.sieraad("z4baas_lagunelampion", "guhs:vr_z4_baas_lagunelampion", Slot.OORBEL,
            Stats.van(Stat.HEALKRACHT, 16, Stat.WIJSHEID, 10, Stat.ELEMENTSCHADE, 8),
            Stats.van(Stat.WIJSHEID, 0.6), 1));
        BasisTypes.registreer(BasisType.wapen("z4baas_oorlogsvliegerboog", "guhs:vr_z4_baas_oorlogsvliegerboog", "boog",
            "pluisjager", Element.NATUUR, 8.8, 1.7, Stats.van(Stat.BEHENDIGHEID, 12, Stat.KRITIEK, 5),
            Stats.van(Stat.BEHENDIGHEID, 0.95), 1));
        BasisTypes.registreer(BasisType.wapen("z4baas_enterhaak", "guhs:vr_z4_baas_enterhaak", "knots",
            "knuffelridder", Element.VUUR, 9.0, 1.75, Stats.van(Stat.KRACHT, 12, Stat.VERDEDIGING, 10),
            Stats.van(Stat.KRACHT, 0.95), 1));
        BasisTypes.registreer(new BasisType("z4baas_kaasdoek", "guhs:vr_z4_baas_kaasdoek", Slot.HOOFD,
            "harnas", null, Element.VUUR, 0, 0, Stats.van(Stat.VERDEDIGING, 16, Stat.KRITIEK, 6, Stat.LOOPSNELHEID, 6),
            Stats.van(Stat.VERDEDIGING, 2.2, Stat.KRITIEK, 0.15), 1));
    }

    /**
     * Rolls a stack at the given level with the entry's fixed rarity and marks it bound.
     */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        BasisType t = BasisTypes.van(b.type());
        if (t == null) {
            return ItemStack.EMPTY;
        }
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    public static ItemStack trofee(String baas) {
        // An unknown boss gives index -1 and so an empty stack, which kist filters out later.
        int i = BAZEN.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    /** De kisttabel van een baas — zone-4 tabel, met fallbacks. */
    @Nullable
    static LootTabel tabel(String baas) {
        // Tries the boss's own table first, then zone 4 down to zone 1, and returns the first
        // table that exists; it returns null when none is registered.
        for (String id : List.of("economie:z4_baas_" + baas, "economie:zone4",
            "economie:zone3", "economie:zone2", "economie:zone1")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Een willekeurig zone-4-stuk, minstens zeldzaam — als bescheiden garantie. */
    private static ItemStack zekerStuk(int level, RandomSource r) {
        // Copies into a fresh list so the Z4Loot lists are never changed.
        List<String> pool = new ArrayList<>(Z4Loot.SCHELPEN);
        pool.addAll(Z4Loot.LAMPION);
        pool.addAll(Z4Loot.WAPENS);
        BasisType t = BasisTypes.van(pool.get(r.nextInt(pool.size())));
        if (t == null) {
            return ItemStack.EMPTY;
        }
        Zeldzaamheid z = Zeldzaamheid.rol(r, 4.0);
        // Any rarity with a lower ordinal than ZELDZAAM is raised to ZELDZAAM.
        if (z.ordinal() < Zeldzaamheid.ZELDZAAM.ordinal()) {
            z = Zeldzaamheid.ZELDZAAM;
        }
        // Unlike maak, this stack is not bound here; the final pass in kist binds it.
        return Rollen.stack(Rollen.rol(t, level, z, r));
    }

    /**
     * Stelt de kist van een baas samen: tabelloot, een zeker zone-stuk, benoemde drops, bij de
     * eerste kist een gegarandeerd legendarisch stuk, en soms een trofee. Alle uitrusting is gebonden.
     */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer p, int level, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        // Base coins run from 600 to 999, because nextInt(400) gives 0 to 399; table coins are
        // added on top.
        long munten = 600 + r.nextInt(400);
        // Basisloot uit de zonetabel, als die er is.
        LootTabel t = tabel(baas);
        if (t != null) {
            LootTabel.Resultaat basis = t.rol(level, r);
            items.addAll(basis.items());
            munten += basis.munten();
        }
        // Elke kist bevat minstens één zone-stuk (zeldzaam+) — bescheiden garantie.
        items.add(zekerStuk(level, r));
        CompoundTag extra = Spelers.data(p).extra("z4bazen");
        String sleutel = "eerste_" + baas;
        // The flag is stored in the player's saved data under "eerste_" plus the boss id, so the
        // first chest is tracked separately for each boss.
        boolean eerste = !extra.getBooleanOr(sleutel, false);
        List<Benoemd> legendarisch = new ArrayList<>();
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) {
                continue;
            }
            // Legendary entries are collected whether or not their own roll succeeds, and they
            // form the pool for the first-chest guarantee; for zeeslurf that pool holds the staff
            // and the hide.
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) {
                legendarisch.add(b);
            }
            // Each entry rolls independently, so one chest can hold several named pieces; the
            // lampion drops from about 2 in 100 zeeslurf chests.
            if (r.nextDouble() < b.kans()) {
                items.add(maak(b, level, r));
                // Only GUHDDELIJK drops are announced to every player on the server.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && p.level() instanceof ServerLevel sl) {
                    Component c = Component.translatable("vadsrijk.z4bazen.loot.guhddelijk",
                        p.getDisplayName(), Component.translatable("item.guhs." + b.item().getId().getPath()))
                        .withStyle(ChatFormatting.LIGHT_PURPLE);
                    sl.getServer().getPlayerList().broadcastSystemMessage(c, false);
                }
            }
        }
        // Eerste kist: een legendarisch benoemd stuk gegarandeerd, als er nog geen in zit.
        if (eerste && !legendarisch.isEmpty()) {
            // Any legendary z4baas piece counts, including one from the table loot, so a lucky
            // earlier roll prevents a second guaranteed piece.
            boolean alEen = items.stream().anyMatch(stapel -> {
                Uitrusting uitrusting = Rollen.van(stapel);
                return uitrusting != null && uitrusting.type().startsWith("z4baas_")
                    && uitrusting.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) {
                items.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            }
            // The first-chest message is sent even when a legendary had already dropped.
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }
        // Trofee: altijd bij de eerste kist, anders een kans van 25%.
        if (eerste || r.nextDouble() < 0.25) {
            items.add(trofee(baas));
        }
        if (eerste) {
            // Written once the chest is assembled, so later chests for this boss skip both the
            // guarantee and the sure trophy.
            extra.putBoolean(sleutel, true);
        }
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack s : items) {
            Uitrusting u = Rollen.van(s);
            // Gear that is not yet bound, such as the zekerStuk piece, gets a bound copy set on
            // its stack.
            if (u != null && !u.gebonden()) {
                // Alle uitrusting uit een baaskist is gebonden.
                s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            }
            // Empty stacks, which come from a missing type or an unknown boss, are dropped here.
            if (!s.isEmpty()) {
                uit.add(s);
            }
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
