/*
 * Defines the zone 8 raid loot: items registered in the static block, base types registered by
 * typen, and the chest rolls that build rewards from them. setStuk, wapenVoor and medaille look up
 * base types by id and roll them at LEVEL as bound items, returning an empty stack when typen has
 * not registered the type yet. baasKist and clearKist combine those rolls with coin amounts, and
 * clearKist also grants the imperial ring, awards the medal on a rare roll and writes the
 * per-player clear flag and count. stukken counts the worn set pieces, and stats turns two or more
 * of them into a fixed bonus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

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
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Keizersringen;

/**
 * De buit van de raid: de Pronkblik-set, drie wapens, de medaille, de replica en de keizersring.
 * Twee aangetrokken set-stukken geven vaste extra stats.
 */
public final class Z8RaidLoot {
    /**
     * The item level passed to every Rollen.rol call in this class.
     */
    public static final int LEVEL = 80;

    /** De vier stukken van de Pronkblik-set + hun harnas-slot. */
    public static final List<String> STUKKEN = List.of(
            "pronkblik_helm", "pronkblik_borstplaat", "pronkblik_beenplaten", "pronkblik_laarzen");
    /**
     * Matched to STUKKEN by index: entry i of each list belongs to the same piece, both in the
     * static block and in typen.
     */
    public static final List<Slot> SLOTS = List.of(Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN);
    public static final String UITERLIJK = "vr_z8raid_pronkblik";

    /**
     * The chances are compared against r.nextDouble(), so 0.12 means a 12% replica chance on
     * clears after the first.
     */
    public static final double KANS_REPLICA = 0.12;
    public static final double KANS_MEDAILLE = 0.015;
    /**
     * Used both for the weapon chance in clearKist and for the set piece chance in baasKist.
     */
    public static final double KANS_WAPEN = 0.3;
    public static final double BAAS_FACTOR = 1.1;

    private Z8RaidLoot() {
    }

    /** De keizersring; toont alleen uitleg in de tooltip. */
    public static class Ring extends Item {
        public Ring(Properties eigenschappen) {
            super(eigenschappen);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay,
                                    Consumer<Component> t, TooltipFlag flag) {
            t.accept(Component.translatable("item.guhs.vr_z8raid_keizersring.uitleg.1")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            t.accept(Component.translatable("item.guhs.vr_z8raid_keizersring.uitleg.2")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Registers "vr_z8raid_" + id as a single-stack boss item tagged "z8raid_" + id, with the
     * attribute modifiers component set to empty.
     */
    private static DeferredItem<Item> wapen(String id) {
        return Z8RaidRegistry.ITEMS.registerItem("vr_z8raid_" + id,
                eigenschappen -> new BazenLoot.BaasItem(eigenschappen, "z8raid_" + id),
                () -> new Item.Properties().stacksTo(1)
                        // geen standaard attribuut-modifiers
                        .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * Filled by the static block in STUKKEN order, so index i matches STUKKEN and SLOTS.
     */
    public static final List<DeferredItem<Item>> SET_ITEMS = new ArrayList<>();
    public static final DeferredItem<Item> KAASMES;
    public static final DeferredItem<Item> PLOPKANON;
    public static final DeferredItem<Item> VAANDELSTAF;
    public static final DeferredItem<Item> MEDAILLE;
    public static final DeferredItem<Item> REPLICA;
    public static final DeferredItem<Item> KEIZERSRING;

    static {
        // slot and id are fresh locals in each iteration, so every lambda captures its own piece
        // rather than the final loop value.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Slot slot = SLOTS.get(i);
            String id = STUKKEN.get(i);
            SET_ITEMS.add(Z8RaidRegistry.ITEMS.registerItem("vr_z8raid_" + id,
                    eigenschappen -> new BazenLoot.BaasItem(eigenschappen, "z8raid_" + id),
                    () -> KernRegistry.harnasEigenschappen(slot, UITERLIJK)));
        }
        KAASMES = wapen("kaasmes");
        PLOPKANON = wapen("plopkanon");
        VAANDELSTAF = wapen("vaandelstaf");
        MEDAILLE = Z8RaidRegistry.ITEMS.registerItem("vr_z8raid_medaille",
                eigenschappen -> new BazenLoot.BaasItem(eigenschappen, "z8raid_medaille"),
                () -> new Item.Properties().stacksTo(1));
        // The replica is a trophy item that stacks to 16, unlike the other raid items, which stack
        // to 1.
        REPLICA = Z8RaidRegistry.ITEMS.registerItem("vr_z8raid_stempelreplica", BazenLoot.Trofee::new,
                () -> new Item.Properties().stacksTo(16));
        KEIZERSRING = Z8RaidRegistry.ITEMS.registerItem("vr_z8raid_keizersring", Ring::new,
                () -> new Item.Properties().stacksTo(1));
    }

    /** Registreert de basistypen van de set, de wapens en de medaille. */
    static void typen() {
        // {stat, waarde, ...} per stuk; de groei komt uit de eerste twee paren
        Object[][] set = {
                {Stat.VERDEDIGING, 31, Stat.VADS, 196, Stat.WIJSHEID, 13, Stat.KRACHT, 13}, // helm
                {Stat.VERDEDIGING, 47, Stat.VADS, 298, Stat.ELEMENTWEERSTAND, 13},          // borst
                {Stat.VERDEDIGING, 38, Stat.VADS, 246, Stat.BEHENDIGHEID, 13},              // benen
                {Stat.VERDEDIGING, 26, Stat.VADS, 168, Stat.LOOPSNELHEID, 6}                // laarzen
        };
        // set rows are matched to STUKKEN by index, so adding a piece needs a row at the same
        // position.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Object[] rij = set[i];
            // The base stats take every stat/value pair in the row; the growth uses only the first
            // two pairs.
            Stats basis = Stats.van(rij);
            // groei: 10% van de eerste stat, 8% van de tweede
            Stats groei = Stats.van((Stat) rij[0], ((Number) rij[1]).doubleValue() * 0.10,
                    (Stat) rij[2], ((Number) rij[3]).doubleValue() * 0.08);
            // Helm example: growth is VERDEDIGING 31 × 0.10 = 3.1 and VADS 196 × 0.08 = 15.68,
            // registered in the HOOFD slot as type "z8raid_pronkblik_helm".
            BasisTypes.registreer(new BasisType("z8raid_" + STUKKEN.get(i), "guhs:vr_z8raid_" + STUKKEN.get(i),
                    SLOTS.get(i), "harnas", null, Element.GEEN, 0, 0, basis, groei, 1));
        }
        // de drie wapens, één per klasse
        BasisTypes.registreer(BasisType.wapen("z8raid_kaasmes", "guhs:vr_z8raid_kaasmes", "zwaard",
                "knuffelridder", Element.GEEN, 11.6, 2.05,
                Stats.van(Stat.KRACHT, 19, Stat.VERDEDIGING, 15, Stat.KRITIEK, 4),
                Stats.van(Stat.KRACHT, 1.10), 1));
        // Each weapon type carries one class name; wapenVoor picks among these three by the
        // player's class.
        BasisTypes.registreer(BasisType.wapen("z8raid_plopkanon", "guhs:vr_z8raid_plopkanon", "boog",
                "pluisjager", Element.GEEN, 11.4, 2.05,
                Stats.van(Stat.BEHENDIGHEID, 19, Stat.KRITIEK, 8),
                Stats.van(Stat.BEHENDIGHEID, 1.10), 1));
        BasisTypes.registreer(BasisType.wapen("z8raid_vaandelstaf", "guhs:vr_z8raid_vaandelstaf", "staf",
                "vadsmagier", Element.GEEN, 11.4, 2.05,
                Stats.van(Stat.WIJSHEID, 20, Stat.HEALKRACHT, 15, Stat.ELEMENTSCHADE, 6),
                Stats.van(Stat.WIJSHEID, 1.10), 1));
        // The medal is a necklace jewel whose growth is only KRITIEK 0.13.
        BasisTypes.registreer(BasisType.sieraad("z8raid_medaille", "guhs:vr_z8raid_medaille", Slot.KETTING,
                Stats.van(Stat.KRITIEK, 9, Stat.WIJSHEID, 14, Stat.ELEMENTWEERSTAND, 8),
                Stats.van(Stat.KRITIEK, 0.13), 1));
    }

    /** Aantal aangetrokken, niet verpluisde set-stukken (max 4). */
    public static int stukken(LivingEntity e) {
        // Non-players always count as wearing zero pieces.
        if (!(e instanceof Player speler)) {
            return 0;
        }
        int n = 0;
        for (EquipmentSlot es : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            Uitrusting u = Rollen.van(speler.getItemBySlot(es));
            // A piece counts only if it rolls into an Uitrusting, is not verpluisd, and its type
            // starts with "z8raid_pronkblik".
            if (u != null && !u.verpluisd() && u.type().startsWith("z8raid_pronkblik")) {
                n++;
            }
        }
        return Math.min(4, n);
    }

    /** De vaste 2-set-stats van de Pronkblik-set. */
    public static Stats stats(Player speler) {
        Stats s = new Stats();
        // The bonus has one tier: 2, 3 or 4 pieces all give the same VERDEDIGING 21 and VADS 210.
        if (stukken(speler) >= 2) {
            s.plus(Stat.VERDEDIGING, 21.0);
            s.plus(Stat.VADS, 210.0);
        }
        return s;
    }

    public static ItemStack setStuk(int i, RandomSource r) {
        // i indexes STUKKEN; when the type is not registered yet the result is empty, and
        // clearKist filters such stacks out.
        BasisType t = BasisTypes.van("z8raid_" + STUKKEN.get(i));
        return t == null ? ItemStack.EMPTY
                : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.LEGENDARISCH, r).metGebonden(true));
    }

    public static ItemStack wapenVoor(ServerPlayer speler, RandomSource r) {
        String k = Spelers.data(speler).klasse;
        // Any class other than the two named, including a null class, gets the kaasmes.
        String id = "pluisjager".equals(k) ? "z8raid_plopkanon"
                : "vadsmagier".equals(k) ? "z8raid_vaandelstaf" : "z8raid_kaasmes";
        BasisType t = BasisTypes.van(id);
        return t == null ? ItemStack.EMPTY
                : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.LEGENDARISCH, r).metGebonden(true));
    }

    public static ItemStack medaille(RandomSource r) {
        BasisType t = BasisTypes.van("z8raid_medaille");
        // The medal rolls at GUHDDELIJK rarity, while set pieces and weapons roll as LEGENDARISCH.
        return t == null ? ItemStack.EMPTY
                : Rollen.stack(Rollen.rol(t, LEVEL, Zeldzaamheid.GUHDDELIJK, r).metGebonden(true));
    }

    // === kisten ======================================================================

    /** Welk stuk de speler nóg niet heeft (voor een gerichte drop) — random als hij alles heeft. */
    static int ontbrekend(ServerPlayer speler, RandomSource r) {
        List<Integer> mist = new ArrayList<>();
        for (int i = 0; i < STUKKEN.size(); i++) {
            String type = "z8raid_" + STUKKEN.get(i);
            boolean heeft = false;
            // Looks for the piece in the non-equipment inventory and in the four armour slots;
            // other slots are not checked.
            for (ItemStack s : speler.getInventory().getNonEquipmentItems()) {
                Uitrusting u = Rollen.van(s);
                heeft |= u != null && u.type().equals(type);
            }
            for (EquipmentSlot es : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                Uitrusting u = Rollen.van(speler.getItemBySlot(es));
                heeft |= u != null && u.type().equals(type);
            }
            if (!heeft) {
                mist.add(i);
            }
        }
        // Example: a player holding only the helm and boots has mist [1, 2], so one of those two
        // is drawn; a player owning all four gets a uniform draw from 0 to 3.
        return mist.isEmpty() ? r.nextInt(STUKKEN.size()) : mist.get(r.nextInt(mist.size()));
    }

    /** Of de speler de keizersring al in zijn inventaris heeft. */
    static boolean heeftRingItem(ServerPlayer speler) {
        // Only the non-equipment inventory is searched, so a ring kept elsewhere does not count.
        for (ItemStack s : speler.getInventory().getNonEquipmentItems()) {
            if (s.is(KEIZERSRING.get())) {
                return true;
            }
        }
        return false;
    }

    /** Een baaskist: munten + 30% kans op een ontbrekend set-stuk. */
    public static LootTabel.Resultaat baasKist(String baas, ServerPlayer speler, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        // Boss chests use KANS_WAPEN, 30%, for a set piece aimed at a missing one, not for a
        // weapon.
        if (r.nextDouble() < KANS_WAPEN) {
            items.add(setStuk(ontbrekend(speler, r), r));
        }
        // Coins range from 950 to 1399.
        return new LootTabel.Resultaat(items, 950 + r.nextInt(450));
    }

    /**
     * De clearkist: altijd een set-stuk; bij de eerste clear zeker wapen en replica, daarna op kans.
     */
    public static LootTabel.Resultaat clearKist(ServerPlayer speler, @Nullable Z8Raid.Groep g, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        CompoundTag extra = Spelers.data(speler).extra("z8raid");
        // Read before the flag is written further down, so the whole chest sees this clear as the
        // first.
        boolean eerste = !extra.getBooleanOr("clear", false);

        // altijd een ontbrekend set-stuk
        items.add(setStuk(ontbrekend(speler, r), r));
        // eerste clear: wapen en replica zeker — daarna op kans
        if (eerste || r.nextDouble() < KANS_WAPEN) {
            // On a first clear the || short-circuits, so no random number is drawn for the weapon.
            items.add(wapenVoor(speler, r));
        }
        // The replica works the same way: certain on the first clear, 12% afterwards.
        if (eerste || r.nextDouble() < KANS_REPLICA) {
            items.add(new ItemStack(REPLICA.get()));
        }
        // de keizersring — opnieuw als het item kwijt is
        if (!Keizersringen.heeft(speler, "langevinger") || !heeftRingItem(speler)) {
            // Captured before Keizersringen.geef so that the announcement goes only with the first
            // grant, not with a replacement.
            boolean nieuw = !Keizersringen.heeft(speler, "langevinger");
            Keizersringen.geef(speler, "langevinger");
            items.add(new ItemStack(KEIZERSRING.get()));
            if (nieuw) {
                speler.sendSystemMessage(Component.translatable("vadsrijk.z8raid.loot.keizersring",
                        Keizersringen.aantal(speler)).withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            }
        }
        // zeldzame medaille, aangekondigd aan iedereen
        if (r.nextDouble() < KANS_MEDAILLE) {
            // On the 1.5% roll the medal is added and announced to all players, which needs the
            // speler's level to be a ServerLevel.
            items.add(medaille(r));
            if (speler.level() instanceof ServerLevel sl) {
                sl.getServer().getPlayerList().broadcastSystemMessage(
                        Component.translatable("vadsrijk.z8raid.loot.medaille", speler.getDisplayName())
                                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
        }
        // Marks the clear, which turns off volgRegel in Z8RaidHeraut for this player, and raises
        // the clear count, starting from 0.
        extra.putBoolean("clear", true);
        extra.putInt("clears", extra.getIntOr("clears", 0) + 1);
        // Drops the empty stacks that setStuk, wapenVoor or medaille return when their base type
        // is missing.
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack s : items) {
            if (!s.isEmpty()) {
                uit.add(s);
            }
        }
        // Clear coins range from 3400 to 4599.
        return new LootTabel.Resultaat(uit, 3400 + r.nextInt(1200));
    }

    /** Titels bij de clear: doorziener (altijd), ongedeukt (als deze speler niet flauw viel). */
    static void titels(ServerPlayer speler, Z8Raid.Groep groep) {
        // Every player passed in gets blufdoorziener; ongedeukt is added only when their UUID is
        // not in the group's flauw set.
        Spelers.data(speler).gezien.add("z8raid:blufdoorziener");
        if (!groep.flauw.contains(speler.getUUID())) {
            Spelers.data(speler).gezien.add("z8raid:ongedeukt");
        }
    }

    /**
     * Titles are looked up with the "z8raid:" prefix, and any non-ServerPlayer always gets false.
     */
    public static boolean heeftTitel(Player speler, String t) {
        return speler instanceof ServerPlayer sp && Spelers.data(sp).gezien.contains("z8raid:" + t);
    }
}
