/*
 * Builds the loot for the zone 7 bosses. The static fields register the named weapons, armour,
 * jewellery and trophies in Z7WezensRegistry.ITEMS, and typen() registers the loot pieces, the
 * centrale-wacht table and the base types that maak and zekerStuk later look up by type string.
 * kist assembles a boss chest from several parts: coins, a loot-table roll with fallbacks, a sure
 * raderwacht piece, this boss's named drops, and first-kill guarantees tracked in the player's
 * "z7wezens" extra data. Lookups that find no base type give empty stacks, which kist drops at the
 * end, so typen has to run before chests are rolled.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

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
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;

/**
 * De buit van de zone 7-bazen (Stoomwals en Vonkenkoningin): de benoemde
 * bazen-<b>uitrusting</b>, de <b>trofeeën</b>, de basistypen en de bazen-kist
 * ({@link #kist}).
 */
public final class Z7BazenLoot {

    private Z7BazenLoot() {}

    /** Een benoemde bazen-uitrusting met z'n kist-kans en de baas die 'm geeft. */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid,
                          String baas, double kans) {}

    // ===================== items =====================

    /** Wapen zonder vanilla-attributen; het type is {@code "z7baas_" + naam}. */
    private static DeferredItem<Item> wapen(String naam) {
        // The registry id is "vr_z7_baas_" + naam, while the item's type is "z7baas_" + naam. That
        // type string has to match the BENOEMD entries and the BasisType ids registered in
        // typen(). The empty attribute-modifier component keeps any vanilla attack attributes off
        // the stack.
        return Z7WezensRegistry.ITEMS.registerItem("vr_z7_baas_" + naam,
            p -> new BazenLoot.BaasItem(p, "z7baas_" + naam),
            () -> new Item.Properties().stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.EMPTY));
    }

    /**
     * Armour takes its item properties from KernRegistry.harnasEigenschappen for the given slot,
     * with null passed as the second argument. It gets the same BaasItem type string as the
     * weapons.
     */
    private static DeferredItem<Item> harnas(String naam, Slot slot) {
        return Z7WezensRegistry.ITEMS.registerItem("vr_z7_baas_" + naam,
            p -> new BazenLoot.BaasItem(p, "z7baas_" + naam),
            () -> KernRegistry.harnasEigenschappen(slot, null));
    }

    /**
     * Jewellery is a plain single-item stack with no extra components.
     */
    private static DeferredItem<Item> sieraad(String naam) {
        return Z7WezensRegistry.ITEMS.registerItem("vr_z7_baas_" + naam,
            p -> new BazenLoot.BaasItem(p, "z7baas_" + naam),
            () -> new Item.Properties().stacksTo(1));
    }

    /**
     * These fields must stay declared above BENOEMD, because BENOEMD's initializer refers to them.
     */
    public static final DeferredItem<Item> WALSKNOTS = wapen("walsknots");
    public static final DeferredItem<Item> STOOMWALSLAARZEN = harnas("stoomwalslaarzen", Slot.VOETEN);
    public static final DeferredItem<Item> FLUITKETELTJE = sieraad("fluitketeltje");
    public static final DeferredItem<Item> VONKENKROON = harnas("vonkenkroon", Slot.HOOFD);
    public static final DeferredItem<Item> BLIKSEMBOOG = wapen("bliksemboog");
    public static final DeferredItem<Item> SPOELSCEPTER = wapen("spoelscepter");

    /** Volgorde van de trofeeën in {@link #TROFEEEN}. */
    public static final List<String> BAZEN = List.of("stoomwals", "vonkenkoningin");
    /**
     * Each trophy sits at the same index as its boss in BAZEN, and trofee() relies on that
     * alignment. Trophies stack to 16, while the equipment stacks to 1.
     */
    public static final List<DeferredItem<Item>> TROFEEEN = BAZEN.stream().map(naam ->
        Z7WezensRegistry.ITEMS.<Item>registerItem("vr_z7_baas_trofee_" + naam,
            p -> new BazenLoot.Trofee(p), () -> new Item.Properties().stacksTo(16))).toList();

    /** Het vaste bazen-lootbeeld — type, item, zeldzaamheid, baas, kans. */
    public static final List<Benoemd> BENOEMD = List.of(
        new Benoemd("z7baas_walsknots", WALSKNOTS, Zeldzaamheid.LEGENDARISCH, "stoomwals", 0.12),
        new Benoemd("z7baas_stoomwalslaarzen", STOOMWALSLAARZEN, Zeldzaamheid.LEGENDARISCH, "stoomwals", 0.10),
        new Benoemd("z7baas_fluitketeltje", FLUITKETELTJE, Zeldzaamheid.GUHDDELIJK, "stoomwals", 0.02),
        new Benoemd("z7baas_vonkenkroon", VONKENKROON, Zeldzaamheid.LEGENDARISCH, "vonkenkoningin", 0.10),
        new Benoemd("z7baas_bliksemboog", BLIKSEMBOOG, Zeldzaamheid.LEGENDARISCH, "vonkenkoningin", 0.12),
        new Benoemd("z7baas_spoelscepter", SPOELSCEPTER, Zeldzaamheid.LEGENDARISCH, "vonkenkoningin", 0.12));

    /** Registreert de raderwacht- en centrale-stukken, de centrale-wacht-tabel en de
     *  bazen-basistypen. */
    public static void typen() {
        // Raderwacht-stukken.
        Z7Loot.stuk("raderwachtwanten",  0, 0, Stat.VERDEDIGING, 17, Stat.KRACHT, 9, Stat.BEHENDIGHEID, 9);
        Z7Loot.stuk("raderwachtcape",    0, 0, Stat.VADS, 86, Stat.ELEMENTWEERSTAND, 8, Stat.WIJSHEID, 6);
        Z7Loot.stuk("raderwachtarmband", 0, 0, Stat.AANVALSSNELHEID, 6, Stat.KRITIEK, 3, Stat.BAZENSCHADE, 2);
        Z7Loot.stuk("raderwachtlaarzen", 24, 73, Stat.LOOPSNELHEID, 7, Stat.KRACHT, 7, Stat.WIJSHEID, 7);
        // Centrale-wacht-stukken.
        Z7Loot.stuk("centralehelm",      28, 80, Stat.WIJSHEID, 9, Stat.KRACHT, 9, Stat.KRITIEK, 3);
        Z7Loot.stuk("centraleharnas",    44, 130, Stat.VERDEDIGING, 11, Stat.ELEMENTSCHADE, 6);
        Z7Loot.stuk("centralebroek",     38, 110, Stat.BEHENDIGHEID, 10, Stat.WIJSHEID, 10);
        Z7Loot.stuk("centralelaarzen",   23, 71, Stat.LOOPSNELHEID, 6, Stat.COOLDOWNREDUCTIE, 3);
        Z7Loot.stuk("centralehandschoenen", 0, 0, Stat.KRITIEKSCHADE, 13, Stat.VERDEDIGING, 11);
        Z7Loot.stuk("centralecape",      0, 0, Stat.VADS, 82, Stat.COOLDOWNREDUCTIE, 3, Stat.HEALKRACHT, 7);
        // Every id in Z7Loot.CENTRALEWACHT gets the same value 3, so the table treats all
        // centrale-wacht pieces alike.
        List<LootTabel.Regel> regels = new ArrayList<>();
        for (String id : Z7Loot.CENTRALEWACHT) regels.add(new LootTabel.Regel(id, 3));
        LootTabellen.registreer("z7wezens:centralewacht", new LootTabel(regels, 1, 1.0, 4.0, 0, 0));

        // De bazen-basistypen.
        BasisTypes.registreer(BasisType.wapen("z7baas_walsknots", "guhs:vr_z7_baas_walsknots",
            "knots", "knuffelridder", Element.VUUR,
            10.3, 2.05, Stats.van(Stat.KRACHT, 15, Stat.KRITIEKSCHADE, 13),
            Stats.van(Stat.KRACHT, 1.08), 1));
        // Armour base types use the full constructor with slot, "harnas" and a null argument.
        // Stoomwals items carry Element.VUUR and Vonkenkoningin items carry Element.ROZE.
        BasisTypes.registreer(new BasisType("z7baas_stoomwalslaarzen", "guhs:vr_z7_baas_stoomwalslaarzen",
            Slot.VOETEN, "harnas", null, Element.VUUR, 0, 0,
            Stats.van(Stat.VERDEDIGING, 24, Stat.VADS, 97, Stat.LOOPSNELHEID, 8),
            Stats.van(Stat.VERDEDIGING, 2.8, Stat.VADS, 9.7), 1));
        BasisTypes.registreer(BasisType.sieraad("z7baas_fluitketeltje", "guhs:vr_z7_baas_fluitketeltje",
            Slot.OORBEL, Stats.van(Stat.VADS, 130, Stat.ELEMENTWEERSTAND, 11, Stat.HEALKRACHT, 11),
            Stats.van(Stat.VADS, 6.5), 1));
        BasisTypes.registreer(new BasisType("z7baas_vonkenkroon", "guhs:vr_z7_baas_vonkenkroon",
            Slot.HOOFD, "harnas", null, Element.ROZE, 0, 0,
            Stats.van(Stat.VERDEDIGING, 22, Stat.WIJSHEID, 11, Stat.KRACHT, 11),
            Stats.van(Stat.VERDEDIGING, 2.6, Stat.WIJSHEID, 0.55), 1));
        BasisTypes.registreer(BasisType.wapen("z7baas_bliksemboog", "guhs:vr_z7_baas_bliksemboog",
            "boog", "pluisjager", Element.ROZE,
            10.1, 2.03, Stats.van(Stat.BEHENDIGHEID, 14, Stat.KRITIEK, 5),
            Stats.van(Stat.BEHENDIGHEID, 1.08), 1));
        BasisTypes.registreer(BasisType.wapen("z7baas_spoelscepter", "guhs:vr_z7_baas_spoelscepter",
            "staf", "vadsmagier", Element.ROZE,
            10.1, 2.03, Stats.van(Stat.WIJSHEID, 15, Stat.ELEMENTSCHADE, 11),
            Stats.van(Stat.WIJSHEID, 1.08), 1));
    }

    // ===================== makers =====================

    /** Rolt een benoemd bazen-stuk op {@code level}, direct gebonden. */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        // If the type is not registered, for example because typen() has not run, this returns
        // EMPTY. kist later filters that out.
        BasisType t = BasisTypes.van(b.type());
        if (t == null) return ItemStack.EMPTY;
        // The piece is rolled at the fixed rarity from its BENOEMD entry rather than at a random
        // one, and it is bound straight away.
        var u = Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true);
        return Rollen.stack(u);
    }

    /** De trofee van {@code baas} — onbekende baas geeft lege stack. */
    public static ItemStack trofee(String baas) {
        // An unknown boss gives index -1 and so an empty stack. For example, "vonkenkoningin"
        // gives index 1 and therefore the second trophy.
        int i = BAZEN.indexOf(baas);
        return i < 0 ? ItemStack.EMPTY : new ItemStack(TROFEEEN.get(i).get());
    }

    // ===================== de kisten =====================

    /** De loot-tabel van {@code baas}; valt terug op zone 7, 6 en 5. Null als geen
     *  van alle bestaat. */
    @Nullable
    static LootTabel tabel(String baas) {
        // The first table that exists wins. If "economie:z7_baas_stoomwals" is missing but
        // "economie:zone7" exists, the zone 7 table is used.
        for (String id : List.of("economie:z7_baas_" + baas,
            "economie:zone7", "economie:zone6", "economie:zone5")) {
            LootTabel t = LootTabellen.van(id);
            if (t != null) return t;
        }
        return null;
    }

    /** Eén willekeurig stuk uit {@code pool}, minimaal <b>episch</b>. Voor de
     *  kist-garanties. */
    private static ItemStack zekerStuk(List<String> pool, int level, RandomSource r) {
        // The pool must not be empty, because the random index is drawn from 0 to size - 1.
        BasisType t = BasisTypes.van(pool.get(r.nextInt(pool.size())));
        if (t == null) return ItemStack.EMPTY;
        // Rarity is compared by enum ordinal, so any roll below EPISCH is raised to EPISCH and
        // anything at or above it is kept. This depends on Zeldzaamheid being declared from low to
        // high.
        Zeldzaamheid z = Zeldzaamheid.rol(r, 4.0);
        if (z.ordinal() < Zeldzaamheid.EPISCH.ordinal()) z = Zeldzaamheid.EPISCH;
        return Rollen.stack(Rollen.rol(t, level, z, r));
    }

    /** Eén stuk uit de <b>centrale-wacht</b>, minimaal episch en direct gebonden. */
    public static ItemStack centraleStuk(int level, RandomSource r) {
        // zekerStuk does not bind its result. When the stack carries equipment, the equipment
        // component is rewritten here with the bound flag set.
        ItemStack s = zekerStuk(Z7Loot.CENTRALEWACHT, level, r);
        var u = Rollen.van(s);
        if (u != null) s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
        return s;
    }

    /**
     * De <b>bazen-kist</b> van {@code baas}: munten, het tabel-resultaat, een zeker
     * raderwacht-stuk en elk benoemd stuk van deze baas met z'n eigen kans
     * (<b>guhddelijk</b> wordt server-breed omgeroepen). De eerste kist van een baas
     * geeft gegarandeerd een legendarisch stuk van die baas, een <b>trofee</b> en twee
     * gouden veren. Alle uitrusting komt gebonden uit de kist.
     */
    public static LootTabel.Resultaat kist(String baas, ServerPlayer sp, int level, RandomSource r) {
        List<ItemStack> buit = new ArrayList<>();
        // The base coin amount is 1000 to 1649, since nextInt(650) gives 0 to 649. The table's
        // coins are added to this.
        long munten = 1000 + r.nextInt(650);
        LootTabel tab = tabel(baas);
        if (tab != null) {
            // The table roll contributes both items and coins. If no table is found at all, the
            // chest still gives the base coins and the parts below.
            LootTabel.Resultaat res = tab.rol(level, r);
            buit.addAll(res.items());
            munten += res.munten();
        }
        // Elke bazenkist geeft een zeker raderwacht-stuk.
        buit.add(zekerStuk(Z7Loot.RADERWACHT, level, r));
        // Eerste kist van deze baas ooit?
        CompoundTag extra = Spelers.data(sp).extra("z7wezens");
        String eerste = "eerste_" + baas;
        // The key is "eerste_" + baas in the player's "z7wezens" compound. A missing key reads as
        // false, so it counts as a first kill.
        boolean firstKill = !extra.getBooleanOr(eerste, false);
        List<Benoemd> legendarisch = new ArrayList<>();
        // Only this boss's entries are used, and each entry rolls its own chance independently.
        // Legendary entries are collected whether or not they dropped. For stoomwals: walsknots
        // 12%, boots 10% and fluitketeltje 2%, with walsknots and boots collected as candidates
        // for the guarantee.
        for (Benoemd b : BENOEMD) {
            if (!b.baas().equals(baas)) continue;
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            if (r.nextDouble() < b.kans()) {
                buit.add(maak(b, level, r));
                // Only a GUHDDELIJK drop is announced to every player on the server. The
                // translation key is built from the item's registry path.
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && sp.level() instanceof ServerLevel ovl) {
                    ovl.getServer().getPlayerList().broadcastSystemMessage(
                        Component.translatable("vadsrijk.z7wezens.loot.guhddelijk",
                            sp.getDisplayName(),
                            Component.translatable("item.guhs." + b.item().getId().getPath()))
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                        false);
                }
            }
        }
        // The first-kill guarantee only adds a random legendary of this boss when the loot holds
        // no z7baas_ legendary yet, including one that came from the table roll. The gold message
        // is sent on a first kill either way.
        if (firstKill && !legendarisch.isEmpty()) {
            boolean alEen = buit.stream().anyMatch(st -> {
                var u = Rollen.van(st);
                return u != null && u.type().startsWith("z7baas_")
                    && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            if (!alEen) buit.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            sp.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste")
                .withStyle(ChatFormatting.GOLD));
        }
        // Trofee: 25% kans, bij de eerste kist van een baas altijd.
        if (firstKill || r.nextDouble() < 0.25) buit.add(trofee(baas));
        // Gouden veren: twee bij de eerste kist, anders 25% kans op één.
        GoudenVeren.geef(sp, firstKill ? 2 : (r.nextDouble() < 0.25 ? 1 : 0));
        // The flag is written only after the trophy and feather checks above have read firstKill,
        // so those checks all see the same state.
        if (firstKill) extra.putBoolean(eerste, true);
        // Alle uitrusting wordt gebonden; lege stacks vallen weg.
        List<ItemStack> uit = new ArrayList<>();
        // Any equipment that is still unbound is bound here, which covers table items and the
        // raderwacht piece. Empty stacks from failed lookups are left out.
        for (ItemStack st : buit) {
            var u = Rollen.van(st);
            if (u != null && !u.gebonden()) st.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            if (!st.isEmpty()) uit.add(st);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
