/*
 * Registers the Zone 6 raid items when the class loads, registers their base types through
 * typen(), and builds the rolled loot for bosses and for the final clear. The parallel lists
 * STUKKEN and SLOTS share one index, and that index also picks the stat row in typen() and the
 * piece returned by ontbrekend(). Each rolled item looks up its base type by id, so typen() must
 * have run first, or the item comes back as an empty stack. clearKist reads and updates the
 * player's "z6raid" extra data so that first-clear guarantees apply exactly once. Titles are
 * stored as "z6raid:"-prefixed entries in the player's seen list.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.registries.DeferredItem;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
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
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;

/**
 * De buit van Zone 6 — de set Sterrenzijde, de raidwapens, en de geheime beloningen.
 */
public final class Z6RaidLoot {

    /** Het itemniveau van de raidbuit. */
    public static final int LEVEL = 66;

    /** De naam van de set. */
    public static final String SET = "sterrenzijde";
    /**
     * Order matters: entry i pairs with SLOTS.get(i) and with row i of the stat table in typen(),
     * and each base-type id is "z6raid_" plus this name.
     */
    public static final List<String> STUKKEN =
        List.of("sterrenzijde_tulband", "sterrenzijde_mantel", "sterrenzijde_pofbroek", "sterrenzijde_teenslofjes");
    public static final List<Slot> SLOTS = List.of(Slot.HOOFD, Slot.BORST, Slot.BENEN, Slot.VOETEN);
    /** Het harnasuiterlijk van de set-stukken. */
    public static final String UITERLIJK = "vr_z6raid_sterrenzijde";

    // ===== Drop-kansen van de eindkist =====
    public static final double KANS_VLEUGELS = 0.03;
    /**
     * Each chance is compared against its own fresh rng.nextDouble() in clearKist, so the rolls
     * are independent and one clear can hit several of them.
     */
    public static final double KANS_HUISDIER = 0.04;
    public static final double KANS_HALSTER = 0.02;
    public static final double KANS_REPLICA = 0.12;
    public static final double KANS_TEENRING = 0.015;
    /**
     * The weapon and replica chances only matter after the first clear, because the first-clear
     * check short-circuits the roll.
     */
    public static final double KANS_WAPEN = 0.30;

    // ===== Beloningsnamen =====
    /** De vleugels-kledingkast-id. */
    public static final String VLEUGELS = "vleugel:sterrenring";
    /** Het huisdier-id. */
    public static final String HUISDIER = "sterrenpluisje";
    /** De halster-rijdier-id. */
    public static final String HALSTER_RIJDIER = "bultguh:sterrennacht";

    private Z6RaidLoot() {}

    /** Registreert een raidwapen-item, zonder vanilla-attributen. */
    private static DeferredItem<Item> wapen(String naam) {
        // The empty attribute-modifier component leaves the weapon with no attributes of its own.
        // The "z6raid_" id handed to BaasItem matches the base-type id registered in typen().
        return Z6RaidRegistry.ITEMS.registerItem("vr_z6raid_" + naam,
            p -> new BazenLoot.BaasItem(p, "z6raid_" + naam), () -> new Item.Properties().stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    /**
     * Filled by the static block in STUKKEN order, so index i here is set piece i.
     */
    public static final List<DeferredItem<Item>> SET_ITEMS = new ArrayList<>();
    public static final DeferredItem<Item> RINGBREKER;
    public static final DeferredItem<Item> KOMEETBOOG;
    public static final DeferredItem<Item> STERRENSTAF;
    public static final DeferredItem<Item> TEENRING;
    public static final DeferredItem<Item> REPLICA;
    public static final DeferredItem<Item> HALSTER;
    public static final double BAAS_FACTOR = 1.1;
    static {
        // slot and naam are fresh locals on each pass, so each supplier captures its own piece's
        // slot and name.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Slot slot = SLOTS.get(i);
            String naam = STUKKEN.get(i);
            SET_ITEMS.add(Z6RaidRegistry.ITEMS.registerItem("vr_z6raid_" + naam,
                p -> new BazenLoot.BaasItem(p, "z6raid_" + naam),
                () -> KernRegistry.harnasEigenschappen(slot, UITERLIJK)));
        }
        RINGBREKER = wapen("ringbreker");
        KOMEETBOOG = wapen("komeetboog");
        STERRENSTAF = wapen("sterrenstaf");
        // Unlike the weapons, the toe ring is registered without the empty attribute component,
        // and the replica trophy stacks to 16.
        TEENRING = Z6RaidRegistry.ITEMS.registerItem("vr_z6raid_teenring",
            p -> new BazenLoot.BaasItem(p, "z6raid_teenring"), () -> new Item.Properties().stacksTo(1));
        REPLICA = Z6RaidRegistry.ITEMS.registerItem("vr_z6raid_ringreplica",
            BazenLoot.Trofee::new, () -> new Item.Properties().stacksTo(16));
        HALSTER = Z6RaidRegistry.ITEMS.registerItem("vr_z6raid_halster",
            Z6RaidHalster::new, () -> new Item.Properties().stacksTo(1));
    }

    /** Registreert de basistypes van de set-stukken, de wapens en de teenring. */
    static void typen() {
        // Set-stukken: basisstats; de groei is een deel van de eerste twee.
        Object[][] set = {
            {Stat.VERDEDIGING, 24, Stat.VADS, 150, Stat.WIJSHEID, 10, Stat.KRACHT, 10},      // tulband
            {Stat.VERDEDIGING, 36, Stat.VADS, 230, Stat.ELEMENTWEERSTAND, 10},               // mantel
            {Stat.VERDEDIGING, 30, Stat.VADS, 190, Stat.BEHENDIGHEID, 10},                   // pofbroek
            {Stat.VERDEDIGING, 20, Stat.VADS, 130, Stat.LOOPSNELHEID, 6},                    // teenslofjes
        };
        // Growth (appBasis) is 10% of the row's defence and 8% of its vads. For the turban that
        // gives 24 × 0.10 = 2.4 defence and 150 × 0.08 = 12 vads.
        for (int i = 0; i < STUKKEN.size(); i++) {
            Object[] s = set[i];
            Stats basis = Stats.van(s);
            // The values go through Number because the table holds boxed int literals, and
            // doubleValue() keeps the fractional growth.
            Stats appBasis = Stats.van((Stat) s[0], ((Number) s[1]).doubleValue() * 0.10,
                (Stat) s[2], ((Number) s[3]).doubleValue() * 0.08);
            BasisTypes.registreer(new BasisType("z6raid_" + STUKKEN.get(i),
                "guhs:vr_z6raid_" + STUKKEN.get(i), SLOTS.get(i), "harnas", null,
                Element.ROZE, 0, 0, basis, appBasis, 1));
        }

        // Wapens, één per klasse.
        BasisTypes.registreer(BasisType.wapen("z6raid_ringbreker",
            "guhs:vr_z6raid_ringbreker", "zwaard", "knuffelridder", Element.ROZE,
            10.6, 1.9, Stats.van(Stat.KRACHT, 15, Stat.VERDEDIGING, 12, Stat.KRITIEK, 4),
            Stats.van(Stat.KRACHT, 1.05), 1));
        BasisTypes.registreer(BasisType.wapen("z6raid_komeetboog",
            "guhs:vr_z6raid_komeetboog", "boog", "pluisjager", Element.ROZE,
            10.4, 1.9, Stats.van(Stat.BEHENDIGHEID, 15, Stat.KRITIEK, 7),
            Stats.van(Stat.BEHENDIGHEID, 1.05), 1));
        BasisTypes.registreer(BasisType.wapen("z6raid_sterrenstaf",
            "guhs:vr_z6raid_sterrenstaf", "staf", "vadsmagier", Element.ROZE,
            10.4, 1.9, Stats.van(Stat.WIJSHEID, 16, Stat.HEALKRACHT, 12, Stat.ELEMENTSCHADE, 6),
            Stats.van(Stat.WIJSHEID, 1.05), 1));
        // De teenring: een sieraad voor de ringplek.
        BasisTypes.registreer(BasisType.sieraad("z6raid_teenring",
            "guhs:vr_z6raid_teenring", Slot.RING,
            Stats.van(Stat.KRITIEK, 8, Stat.ELEMENTSCHADE, 12, Stat.LOOPSNELHEID, 5),
            Stats.van(Stat.KRITIEK, 0.12), 1));
    }

    /** Het aantal gedragen Sterrenzijde-stukken (0..4); verpluisde tellen niet mee. */
    public static int stukken(LivingEntity e) {
        // Only players can wear counted pieces, so every other living entity yields 0.
        if (!(e instanceof Player p)) return 0;
        int n = 0;
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // The prefix test matches all four pieces, because every set type id begins with
            // "z6raid_sterrenzijde". Unreadable stacks (null) and verpluisd pieces are skipped.
            var st = Rollen.van(p.getItemBySlot(s));
            if (st != null && !st.verpluisd() && st.type().startsWith("z6raid_sterrenzijde")) n++;
        }
        return Math.min(4, n);
    }

    /** De bonus voor wie ten minste twee stukken draagt. */
    public static Stats stats(Player p) {
        Stats tot = new Stats();
        // The bonus is a flat step at two pieces. Wearing three or four still gives only +15
        // defence and +150 vads.
        if (stukken(p) >= 2) {
            tot.plus(Stat.VERDEDIGING, 15);
            tot.plus(Stat.VADS, 150);
        }
        return tot;
    }

    /** Maakt een set-stuk (legendarisch, gebonden). */
    public static ItemStack setStuk(int index, RandomSource rng) {
        // If typen() has not registered the type, this returns an empty stack instead of throwing.
        BasisType type = BasisTypes.van("z6raid_" + STUKKEN.get(index));
        if (type == null) return ItemStack.EMPTY;
        // The piece is rolled at item level 66 and legendary rarity, then bound before it becomes
        // a stack.
        var st = Rollen.rol(type, LEVEL, Zeldzaamheid.LEGENDARISCH, rng);
        return Rollen.stack(st.metGebonden(true));
    }

    /** Het raidwapen dat bij de klasse van de speler past. */
    public static ItemStack wapenVoor(ServerPlayer speler, RandomSource rng) {
        String klasse = Spelers.data(speler).klasse;
        // Comparing against the literal first also works for a null class. Any class other than
        // pluisjager or vadsmagier, null included, gets the ringbreker.
        String id = "pluisjager".equals(klasse) ? "z6raid_komeetboog"
            : "vadsmagier".equals(klasse) ? "z6raid_sterrenstaf" : "z6raid_ringbreker";
        BasisType type = BasisTypes.van(id);
        if (type == null) return ItemStack.EMPTY;
        var st = Rollen.rol(type, LEVEL, Zeldzaamheid.LEGENDARISCH, rng);
        return Rollen.stack(st.metGebonden(true));
    }

    /** De teenring (guhddelijk, gebonden). */
    public static ItemStack teenring(RandomSource rng) {
        BasisType type = BasisTypes.van("z6raid_teenring");
        if (type == null) return ItemStack.EMPTY;
        return Rollen.stack(Rollen.rol(type, LEVEL, Zeldzaamheid.GUHDDELIJK, rng).metGebonden(true));
    }

    /** De index van een willekeurig set-stuk dat de speler nog niet in inventaris of
     *  uitrusting heeft; heeft hij de hele set al, dan een willekeurig stuk. */
    static int ontbrekend(ServerPlayer speler, RandomSource rng) {
        // Unlike stukken(), this ownership check does not skip verpluisd pieces, so owning a
        // verpluisd piece still counts as having it.
        var ontbrekend = new ArrayList<Integer>();
        for (int i = 0; i < STUKKEN.size(); i++) {
            String type = "z6raid_" + STUKKEN.get(i);
            boolean heeft = false;
            // Both the non-equipment inventory and the four armour slots are searched, and type
            // ids must match exactly.
            for (ItemStack st : speler.getInventory().getNonEquipmentItems()) {
                var u = Rollen.van(st);
                if (u != null && u.type().equals(type)) { heeft = true; break; }
            }
            for (EquipmentSlot s : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                var u = Rollen.van(speler.getItemBySlot(s));
                if (u != null && u.type().equals(type)) { heeft = true; break; }
            }
            if (!heeft) ontbrekend.add(i);
        }
        // For example, a player holding the turban and the mantle leaves [2, 3], and one of those
        // is picked uniformly. With all four owned, any index from 0 to 3 is drawn.
        return ontbrekend.isEmpty() ? rng.nextInt(STUKKEN.size())
            : ontbrekend.get(rng.nextInt(ontbrekend.size()));
    }

    // ===== De kisten =====

    /** De kist van een raidbaas: ervaring en 30% kans op een ontbrekend set-stuk. */
    public static LootTabel.Resultaat baasKist(String baas, ServerPlayer speler, RandomSource rng) {
        var items = new ArrayList<ItemStack>();
        // One nextDouble() below 0.30 adds a piece. Only this roll can add an item, so the list
        // may stay empty.
        if (rng.nextDouble() < 0.30) {
            items.add(setStuk(ontbrekend(speler, rng), rng));
        }
        // nextInt(400) yields 0..399, so boss experience ranges from 700 to 1099.
        int ervaring = 700 + rng.nextInt(400);
        return new LootTabel.Resultaat(items, ervaring);
    }

    /** De eindschat: gegarandeerd set-stuk + 1e-keer-zekerheden + geheime kansen. */
    public static LootTabel.Resultaat clearKist(ServerPlayer speler,
                                                @Nullable Z6Raid.Groep groep,
                                                RandomSource rng) {
        var items = new ArrayList<ItemStack>();
        CompoundTag raidData = Spelers.data(speler).extra("z6raid");
        // A missing "clear" flag reads as false, so a player with no raid data counts as a
        // first-time clearer.
        boolean eerste = !raidData.getBooleanOr("clear", false);

        // The piece is always attempted, but it may be an empty stack if its type is missing, and
        // the filter below removes it.
        items.add(setStuk(ontbrekend(speler, rng), rng));   // GEGARANDEERD

        // Wapen: zeker bij de eerste keer, anders 30%.
        if (eerste || rng.nextDouble() < KANS_WAPEN) {
            // This uses the player's class, not the group's, so each member gets a weapon for
            // their own class.
            items.add(wapenVoor(speler, rng));
        }
        // Ringreplica: zeker bij de eerste keer, anders 12%.
        if (eerste || rng.nextDouble() < KANS_REPLICA) {
            items.add(new ItemStack(REPLICA.get()));
        }
        // Geheime teenring: 1,5% — en de hele server hoort het.
        if (rng.nextDouble() < KANS_TEENRING) {
            // The broadcast goes to every player on the server, but only when the player's level
            // is a ServerLevel.
            items.add(teenring(rng));
            if (speler.level() instanceof ServerLevel sl) {
                sl.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("vadsrijk.z6raid.loot.teenring",
                        speler.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
        }
        // The wings and the pet are granted straight to the player rather than added to the chest,
        // while the halter comes as an item.
        if (rng.nextDouble() < KANS_VLEUGELS) vleugels(speler);
        if (rng.nextDouble() < KANS_HUISDIER) Huisdieren.geef(speler, HUISDIER);
        if (rng.nextDouble() < KANS_HALSTER) items.add(new ItemStack(HALSTER.get()));

        // 1e-keer-markeringen.
        raidData.putBoolean("clear", true);
        // The flags are written only after all the rolls, so the first-clear guarantees above
        // still apply during this call. A missing counter starts from 0.
        raidData.putInt("clears", raidData.getIntOr("clears", 0) + 1);

        // nextInt(1000) yields 0..999, so the clear gives 2500 to 3499 experience.
        int ervaring = 2500 + rng.nextInt(1000);
        // Lege stacks eruit (basistype niet gevonden).
        var schoon = new ArrayList<ItemStack>();
        // This drops stacks left empty by missing base types, so the result never holds empty
        // entries from setStuk, wapenVoor or teenring.
        for (ItemStack st : items) if (!st.isEmpty()) schoon.add(st);
        return new LootTabel.Resultaat(schoon, ervaring);
    }

    /** De vleugels: kledingkast + ontgrendelings-broadcast. */
    public static boolean vleugels(ServerPlayer speler) {
        // The server is told only when the unlock is new, so repeat drops stay silent, and the
        // returned flag tells callers whether anything changed.
        boolean nieuw = Kledingkast.ontgrendel(speler, VLEUGELS, true);
        if (nieuw && speler.level() instanceof ServerLevel sl) {
            sl.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("vadsrijk.z6raid.loot.vleugels", speler.getDisplayName())
                    .withStyle(ChatFormatting.GOLD), false);
        }
        return nieuw;
    }

    /** De titels: ringbreker bij iedere clear, sterrenaansteker voor wie in de groep
     *  niet in de flauw-lijst staat. */
    static void titels(ServerPlayer speler, Z6Raid.Groep groep) {
        // Titles are stored as "z6raid:"-prefixed strings in the seen list, the same form
        // heeftTitel looks up.
        var gezien = Spelers.data(speler).gezien;
        gezien.add("z6raid:ringbreker");
        // Here the group is dereferenced directly, so callers must pass a non-null group, unlike
        // the nullable parameter on clearKist.
        if (!groep.flauw.contains(speler.getUUID())) {
            gezien.add("z6raid:sterrenaansteker");
        }
    }

    /** Of een speler een raid-titel heeft. */
    public static boolean heeftTitel(Player p, String titel) {
        // Anything that is not a ServerPlayer, such as a client-side player, always gets false.
        return p instanceof ServerPlayer sp
            && Spelers.data(sp).gezien.contains("z6raid:" + titel);
    }
}
