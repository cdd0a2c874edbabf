/*
 * Registers the raid's items during static initialisation: four set armour pieces, three class
 * weapons, a monocle, a replica trophy and a ring. typen adds their base types, which the roll
 * helpers look up by "z7raid_" id and roll at level 70 as bound stacks. A boss chest may hold one
 * missing set piece. A clear chest always holds one, and also a weapon and the replica, sure on
 * the first clear and by chance later, plus the ring when needed and rarely the monocle. Clear
 * state lives in the player's "z7raid" extra tag, and titles in the seen set.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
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
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;

/**
 * De buit van de raid: de vier galmkoper-setstukken, de drie wapens, de
 * monocle, de toeterreplica en de keizersring, plus de setbonus en de
 * geheime titels.
 */
public final class Z7RaidLoot {
    private Z7RaidLoot() {}

    /**
     * Level at which every raid piece is rolled.
     */
    public static final int LEVEL = 70;
    /**
     * STUKKEN and SLOTS are parallel by index, and typen's stat rows follow the same order.
     */
    public static final List<String> STUKKEN = List.of("galmkoper_hoed", "galmkoper_vest", "galmkoper_broek", "galmkoper_laarzen");
    public static final List<Slot> SLOTS = List.of(Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN);
    public static final String UITERLIJK = "vr_z7raid_galmkoper";
    /**
     * Chance per clear after the first; the monocle chance 0.015 is 1.5% on every clear.
     */
    public static final double KANS_REPLICA = 0.12;
    public static final double KANS_MONOCLE = 0.015;
    public static final double KANS_WAPEN = 0.3;

    public static final double BAAS_FACTOR = 1.1;

    // --- De eigen items ---------------------------------------------------

    /** De keizersring: een item met alleen een uitleg in de tooltip. */
    public static class Ring extends Item {
        public Ring(Item.Properties p) { super(p); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> t, TooltipFlag flag) {
            t.accept(Component.translatable("item.guhs.vr_z7raid_keizersring.uitleg.1").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            t.accept(Component.translatable("item.guhs.vr_z7raid_keizersring.uitleg.2").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Registers "vr_z7raid_" + id while the item gets "z7raid_" + id, matching the base type id;
     * an empty attribute component keeps the stack free of vanilla modifiers.
     */
    private static DeferredItem<Item> wapen(String id) {
        return Z7RaidRegistry.ITEMS.registerItem("vr_z7raid_" + id, p -> new BazenLoot.BaasItem(p, "z7raid_" + id),
                () -> new Item.Properties().stacksTo(1).component(DataComponents.ATTRIBUTE_MODIFIERS,
                        ItemAttributeModifiers.EMPTY));
    }

    /**
     * Filled in STUKKEN order, so index 1 is "vr_z7raid_galmkoper_vest" in the BORST slot.
     */
    public static final List<DeferredItem<Item>> SET_ITEMS = new ArrayList<>();
    static {
        // Static initialisers run top to bottom, so the set pieces are registered before the
        // weapons below; s and id are fresh per iteration for the lambdas.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Slot s = SLOTS.get(i);
            String id = STUKKEN.get(i);
            SET_ITEMS.add(Z7RaidRegistry.ITEMS.registerItem("vr_z7raid_" + id,
                    p -> new BazenLoot.BaasItem(p, "z7raid_" + id),
                    () -> KernRegistry.harnasEigenschappen(s, UITERLIJK)));
        }
    }
    public static final DeferredItem<Item> GALMZWAARD = wapen("galmzwaard");
    public static final DeferredItem<Item> OMROEPBOOG = wapen("omroepboog");
    public static final DeferredItem<Item> STEMVORKSTAF = wapen("stemvorkstaf");
    public static final DeferredItem<Item> MONOCLE = Z7RaidRegistry.ITEMS.registerItem("vr_z7raid_monocle", p -> new BazenLoot.BaasItem(p, "z7raid_monocle"),
            () -> new Item.Properties().stacksTo(1));
    /**
     * The replica is a trophy that stacks to 16; the other raid items stack to 1.
     */
    public static final DeferredItem<Item> REPLICA = Z7RaidRegistry.ITEMS.registerItem("vr_z7raid_toeterreplica", BazenLoot.Trofee::new,
            () -> new Item.Properties().stacksTo(16));
    public static final DeferredItem<Item> KEIZERSRING = Z7RaidRegistry.ITEMS.registerItem("vr_z7raid_keizersring", Ring::new,
            () -> new Item.Properties().stacksTo(1));

    // --- Inschrijven ------------------------------------------------------

    static void typen() {
        // Per stuk: verdediging + vads + eigen stats. De groei komt alleen
        // uit verdediging en vads.
        Object[][] set = {
                {Stat.VERDEDIGING, 26, Stat.VADS, 162, Stat.WIJSHEID, 11, Stat.KRACHT, 11}, // hoed
                {Stat.VERDEDIGING, 39, Stat.VADS, 248, Stat.ELEMENTWEERSTAND, 11},          // vest
                {Stat.VERDEDIGING, 32, Stat.VADS, 205, Stat.BEHENDIGHEID, 11},              // broek
                {Stat.VERDEDIGING, 22, Stat.VADS, 140, Stat.LOOPSNELHEID, 6},               // laarzen
        };
        // Each row holds stat/value pairs, defence first and vads second; growth is 10% of defence
        // and 8% of vads, so the hat gets 2.6 and 12.96.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Object[] s = set[i];
            Stats basis = Stats.van(s);
            Stats groei = Stats.van((Stat) s[0], ((Number) s[1]).doubleValue() * 0.10,
                    (Stat) s[2], ((Number) s[3]).doubleValue() * 0.08);
            BasisTypes.registreer(new BasisType("z7raid_" + STUKKEN.get(i), "guhs:vr_z7raid_" + STUKKEN.get(i),
                    SLOTS.get(i), "harnas", null, Element.ROZE, 0, 0, basis, groei, 1));
        }
        // Each weapon's base type names a class id, matching the mapping in wapenVoor.
        BasisTypes.registreer(BasisType.wapen("z7raid_galmzwaard", "guhs:vr_z7raid_galmzwaard",
                "zwaard", "knuffelridder", Element.ROZE, 11.4, 2.0,
                Stats.van(Stat.KRACHT, 16, Stat.VERDEDIGING, 13, Stat.KRITIEK, 4),
                Stats.van(Stat.KRACHT, 1.1), 1));
        BasisTypes.registreer(BasisType.wapen("z7raid_omroepboog", "guhs:vr_z7raid_omroepboog",
                "boog", "pluisjager", Element.ROZE, 11.2, 2.0,
                Stats.van(Stat.BEHENDIGHEID, 16, Stat.KRITIEK, 8),
                Stats.van(Stat.BEHENDIGHEID, 1.1), 1));
        BasisTypes.registreer(BasisType.wapen("z7raid_stemvorkstaf", "guhs:vr_z7raid_stemvorkstaf",
                "staf", "vadsmagier", Element.ROZE, 11.2, 2.0,
                Stats.van(Stat.WIJSHEID, 17, Stat.HEALKRACHT, 13, Stat.ELEMENTSCHADE, 6),
                Stats.van(Stat.WIJSHEID, 1.1), 1));
        // The monocle is a jewel in the KETTING slot.
        BasisTypes.registreer(BasisType.sieraad("z7raid_monocle", "guhs:vr_z7raid_monocle",
                Slot.KETTING, Stats.van(Stat.KRITIEK, 9, Stat.WIJSHEID, 12, Stat.ELEMENTWEERSTAND, 8),
                Stats.van(Stat.KRITIEK, 0.13), 1));
    }

    // --- De stukken -------------------------------------------------------

    /** Aantal gedragen, niet verpluisde galmkoper-stukken (hoogstens vier). */
    public static int stukken(LivingEntity e) {
        // Non-players always have zero pieces.
        if (!(e instanceof Player p)) return 0;
        int n = 0;
        for (EquipmentSlot es : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Uitrusting u = Rollen.van(p.getItemBySlot(es));
            // Verpluisd pieces and other item types do not count.
            if (u != null && !u.verpluisd() && u.type().startsWith("z7raid_galmkoper")) n++;
        }
        return Math.min(4, n);
    }

    /** De setbonus vanaf twee gedragen stukken. */
    public static Stats stats(Player p) {
        // One piece gives empty stats; two or more give the same flat bonus.
        Stats s = new Stats();
        if (stukken(p) >= 2) {
            s.plus(Stat.VERDEDIGING, 17);
            s.plus(Stat.VADS, 170);
        }
        return s;
    }

    public static ItemStack setStuk(int i, RandomSource r) {
        BasisType t = BasisTypes.van("z7raid_" + STUKKEN.get(i));
        // An unknown base type yields an empty stack; bound, legendary, level 70.
        return t == null ? ItemStack.EMPTY : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.LEGENDARISCH, r).metGebonden(true));
    }

    public static ItemStack wapenVoor(ServerPlayer p, RandomSource r) {
        String k = Spelers.data(p).klasse;
        // Maps the class to a weapon; any other class, including null, gets the sword.
        String id = "pluisjager".equals(k) ? "z7raid_omroepboog" : "vadsmagier".equals(k) ? "z7raid_stemvorkstaf" : "z7raid_galmzwaard";
        BasisType t = BasisTypes.van(id);
        return t == null ? ItemStack.EMPTY : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.LEGENDARISCH, r).metGebonden(true));
    }

    public static ItemStack monocle(RandomSource r) {
        BasisType t = BasisTypes.van("z7raid_monocle");
        // The monocle rolls at GUHDDELIJK rarity instead of LEGENDARISCH.
        return t == null ? ItemStack.EMPTY : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.GUHDDELIJK, r).metGebonden(true));
    }

    /** Een willekeurig stuk dat de speler nog niet heeft; heeft hij alles, dan een willekeurig stuk. */
    static int ontbrekend(ServerPlayer p, RandomSource r) {
        // Checks the non-equipment inventory and the four armour slots; owning hat and vest gives
        // mist [2, 3].
        List<Integer> mist = new ArrayList<>();
        for (int i = 0; i < STUKKEN.size(); i++) {
            String type = "z7raid_" + STUKKEN.get(i);
            boolean heeft = false;
            for (ItemStack s : p.getInventory().getNonEquipmentItems())
                { Uitrusting u = Rollen.van(s); heeft |= u != null && u.type().equals(type); }
            for (EquipmentSlot es : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                { Uitrusting u = Rollen.van(p.getItemBySlot(es)); heeft |= u != null && u.type().equals(type); }
            if (!heeft) mist.add(i);
        }
        // When every piece is owned, any of the four is picked uniformly.
        return mist.isEmpty() ? r.nextInt(STUKKEN.size()) : mist.get(r.nextInt(mist.size()));
    }

    // --- De buit ----------------------------------------------------------

    static boolean heeftRingItem(ServerPlayer p) {
        // Only non-equipment inventory items are searched.
        for (ItemStack s : p.getInventory().getNonEquipmentItems())
            if (s.is(KEIZERSRING.get())) return true;
        return false;
    }

    /** De kist van een baas: met kans 30% een ontbrekend setstuk. */
    public static LootTabel.Resultaat baasKist(String baas, ServerPlayer p, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        // 30% chance of one missing piece; the second result value is drawn from 800 to 1199.
        if (r.nextDouble() < 0.30) items.add(setStuk(ontbrekend(p, r), r));
        return new LootTabel.Resultaat(items, 800 + r.nextInt(400));
    }

    /**
     * De kist na een clear: altijd een ontbrekend setstuk; bij de eerste clear
     * zeker een wapen en de replica; de keizersring als de speler die nog niet
     * heeft of het item kwijt is; heel soms de monocle.
     */
    public static LootTabel.Resultaat clearKist(ServerPlayer p, @Nullable Z7Raid.Groep g, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        CompoundTag extra = Spelers.data(p).extra("z7raid");
        // Read before the flag is set below, so only the first clear counts as first.
        boolean eerste = !extra.getBooleanOr("clear", false);

        items.add(setStuk(ontbrekend(p, r), r));

        // After the first clear a weapon comes with a 30% chance.
        if (eerste || r.nextDouble() < 0.30) items.add(wapenVoor(p, r));

        if (eerste || r.nextDouble() < KANS_REPLICA) items.add(new ItemStack(REPLICA.get()));

        // Gives the ring when it is not yet recorded or the item is not in the inventory.
        if (!Keizersringen.heeft(p, "wijsvinger") || !heeftRingItem(p)) {
            // Read before geef, so the announcement appears only the first time; aantal then
            // already counts this ring.
            boolean nieuw = !Keizersringen.heeft(p, "wijsvinger");
            Keizersringen.geef(p, "wijsvinger");
            items.add(new ItemStack(KEIZERSRING.get()));
            if (nieuw) p.sendSystemMessage(Component.translatable("vadsrijk.z7raid.loot.keizersring",
                            Keizersringen.aantal(p))
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }

        // Rolled on every clear, first or not, and announced to all players.
        if (r.nextDouble() < KANS_MONOCLE) {
            items.add(monocle(r));
            // De hele server hoort ervan.
            if (p.level() instanceof ServerLevel sl) sl.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("vadsrijk.z7raid.loot.monocle", p.getDisplayName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }

        // Marks the clear and raises the clear count after all rolls.
        extra.putBoolean("clear", true);
        extra.putInt("clears", extra.getIntOr("clears", 0) + 1);
        List<ItemStack> uit = new ArrayList<>();
        // Drops empty stacks, for example from a base type that is not registered.
        for (ItemStack s : items) if (!s.isEmpty()) uit.add(s);
        return new LootTabel.Resultaat(uit, 2800 + r.nextInt(1000));
    }

    // --- De geheime titels ------------------------------------------------

    /**
     * Stiltebreker krijgt iedereen; luidspreker alleen wie niet in de
     * flauw-lijst van de groep staat.
     */
    static void titels(ServerPlayer p, Z7Raid.Groep g) {
        // g is dereferenced, so it must not be null.
        Spelers.data(p).gezien.add("z7raid:stiltebreker");
        if (!g.flauw.contains(p.getUUID())) Spelers.data(p).gezien.add("z7raid:luidspreker");
    }

    public static boolean heeftTitel(Player p, String t) {
        // Any non-server player never has a title.
        return p instanceof ServerPlayer sp
                && Spelers.data(sp).gezien.contains("z7raid:" + t);
    }
}
