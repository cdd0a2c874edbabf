/*
 * Registers the zone 5 dream weapons, helmet and trophy, gives the gear matching base types, and
 * builds a player's boss chest. The wapen helper and the static fields register items through
 * Z5DroomRegistry.ITEMS, and typen registers base types under the same type keys that BENOEMD
 * uses. maak turns one named entry into a rolled, bound stack. kist joins a base loot-table roll
 * with independent chance rolls per named entry, a first-chest guarantee, binding of all gear and
 * a trophy. It reads and then sets the player's stored "eerste_kist" flag.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.droom;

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

/**
 * Zone 5 (droom) loot: drie droom-wapens plus een slaapmuts, en een trofee.
 */
public final class DroomLoot {
    private DroomLoot() {
    }

    /**
     * The type must match a key registered in typen, or maak gives an empty stack; kans is
     * compared with nextDouble, so 0.12 means a 12% chance per chest.
     */
    public record Benoemd(String type, DeferredItem<Item> item, Zeldzaamheid zeldzaamheid, double kans) {
    }

    /**
     * Each weapon stacks to one and carries an empty attribute-modifier component, so the item
     * type itself adds no attributes.
     */
    private static DeferredItem<Item> wapen(String id, String type) {
        return Z5DroomRegistry.ITEMS.registerItem(id, p -> new BazenLoot.BaasItem(p, type),
                () -> new Item.Properties().stacksTo(1)
                        .component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY));
    }

    public static final DeferredItem<Item> WIEGELIEDSTAF = wapen("vr_z5_droom_wiegeliedstaf", "z5droom_wiegeliedstaf");
    public static final DeferredItem<Item> DROMENZWAARD = wapen("vr_z5_droom_dromenzwaard", "z5droom_dromenzwaard");
    public static final DeferredItem<Item> STERRENBOOG = wapen("vr_z5_droom_sterrenboog", "z5droom_sterrenboog");

    /**
     * The helmet takes its properties from KernRegistry.harnasEigenschappen for the head slot
     * instead of plain weapon properties.
     */
    public static final DeferredItem<Item> SLAAPMUTS = Z5DroomRegistry.ITEMS.registerItem("vr_z5_droom_slaapmuts",
            p -> new BazenLoot.BaasItem(p, "z5droom_slaapmuts"),
            () -> KernRegistry.harnasEigenschappen(Slot.HOOFD, null));

    /**
     * The trophy is not gear and may stack to 16.
     */
    public static final DeferredItem<BazenLoot.Trofee> TROFEE =
            Z5DroomRegistry.ITEMS.registerItem("vr_z5_droom_trofee", BazenLoot.Trofee::new,
                    () -> new Item.Properties().stacksTo(16));

    /**
     * Each entry is rolled on its own, so one chest can hold several; the chance of no legendary
     * roll is 0.88^3, about 68%.
     */
    public static final List<Benoemd> BENOEMD = List.of(
            new Benoemd("z5droom_wiegeliedstaf", WIEGELIEDSTAF, Zeldzaamheid.LEGENDARISCH, 0.12),
            new Benoemd("z5droom_dromenzwaard", DROMENZWAARD, Zeldzaamheid.LEGENDARISCH, 0.12),
            new Benoemd("z5droom_sterrenboog", STERRENBOOG, Zeldzaamheid.LEGENDARISCH, 0.12),
            new Benoemd("z5droom_slaapmuts", SLAAPMUTS, Zeldzaamheid.GUHDDELIJK, 0.03));

    /**
     * Must run before maak or kist is used, since an unregistered type makes maak return an empty
     * stack.
     */
    public static void typen() {
        BasisTypes.registreer(BasisType.wapen("z5droom_wiegeliedstaf", "guhs:vr_z5_droom_wiegeliedstaf", "staf", "vadsmagier",
                Element.ROZE, 9.0, 1.8,
                Stats.van(Stat.WIJSHEID, 14, Stat.HEALKRACHT, 16),
                Stats.van(Stat.WIJSHEID, 1.0), 1));
        BasisTypes.registreer(BasisType.wapen("z5droom_dromenzwaard", "guhs:vr_z5_droom_dromenzwaard", "zwaard", "knuffelridder",
                Element.ROZE, 9.0, 1.8,
                Stats.van(Stat.KRACHT, 14, Stat.VADS, 120),
                Stats.van(Stat.KRACHT, 1.0), 1));
        BasisTypes.registreer(BasisType.wapen("z5droom_sterrenboog", "guhs:vr_z5_droom_sterrenboog", "boog", "pluisjager",
                Element.WATER, 9.0, 1.8,
                Stats.van(Stat.BEHENDIGHEID, 14, Stat.KRITIEK, 8),
                Stats.van(Stat.BEHENDIGHEID, 1.0), 1));
        // The helmet uses the full constructor with the head slot, the "harnas" category, null and
        // zeros where the weapon helper fills in class and weapon values.
        BasisTypes.registreer(new BasisType("z5droom_slaapmuts", "guhs:vr_z5_droom_slaapmuts", Slot.HOOFD, "harnas", null, Element.ROZE, 0.0, 0.0,
                Stats.van(Stat.VERDEDIGING, 24, Stat.VADS, 160, Stat.HEALKRACHT, 14, Stat.LOOPSNELHEID, 5),
                Stats.van(Stat.VERDEDIGING, 3.0, Stat.VADS, 14), 1));
    }

    /**
     * Rolls the base type at the given level with the entry's fixed rarity and marks the result
     * bound.
     */
    public static ItemStack maak(Benoemd b, int level, RandomSource r) {
        BasisType t = BasisTypes.van(b.type());
        if (t == null) return ItemStack.EMPTY;
        return Rollen.stack(Rollen.rol(t, level, b.zeldzaamheid(), r).metGebonden(true));
    }

    public static LootTabel.Resultaat kist(ServerPlayer p, int level, RandomSource r) {
        List<ItemStack> items = new ArrayList<>();
        long munten = 0;
        // Without this table the chest holds no base items and zero coins, only named drops.
        LootTabel t = LootTabellen.van("z5wezens:baas");
        if (t != null) {
            LootTabel.Resultaat basis = t.rol(level, r);
            items.addAll(basis.items());
            munten = basis.munten();
        }
        var extra = Spelers.data(p).extra("z5droom");
        // True when the flag is absent or false, so a player with no saved data counts as opening
        // a first chest.
        boolean eerste = !extra.getBooleanOr("eerste_kist", false);
        List<Benoemd> legendarisch = new ArrayList<>();
        for (Benoemd b : BENOEMD) {
            // Filled before the chance check, so it always holds all three legendaries for the
            // guarantee below.
            if (b.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH) legendarisch.add(b);
            if (r.nextDouble() < b.kans()) {
                items.add(maak(b, level, r));
                // Only godly drops are announced, and only when the player's level is a
                // ServerLevel; the name key comes from the item path, for example
                // "item.guhs.vr_z5_droom_slaapmuts".
                if (b.zeldzaamheid() == Zeldzaamheid.GUHDDELIJK && p.level() instanceof ServerLevel sl) {
                    sl.getServer().getPlayerList().broadcastSystemMessage(
                            Component.translatable("vadsrijk.z5droom.loot.guhddelijk", p.getDisplayName(),
                                    Component.translatable("item.guhs." + b.item().getId().getPath())).withStyle(ChatFormatting.LIGHT_PURPLE),
                            false);
                }
            }
        }
        if (eerste) {
            // Any zone 5 legendary counts here, including one from the base table, so the
            // guarantee adds at most one item.
            boolean alEen = items.stream().anyMatch(s -> {
                Uitrusting u = Rollen.van(s);
                return u != null && u.type().startsWith("z5droom_") && u.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH;
            });
            // nextInt(3) picks one of the three legendaries with equal odds.
            if (!alEen) items.add(maak(legendarisch.get(r.nextInt(legendarisch.size())), level, r));
            p.sendSystemMessage(Component.translatable("vadsrijk.bazen.kist.eerste").withStyle(ChatFormatting.GOLD));
        }
        // Alle uitrusting in de kist wordt gebonden; lege stacks vallen weg.
        List<ItemStack> uit = new ArrayList<>();
        for (ItemStack s : items) {
            Uitrusting u = Rollen.van(s);
            // Gear from the base table is bound here as well; stacks from maak are already bound
            // and skipped.
            if (u != null && !u.gebonden()) s.set(KernRegistry.UITRUSTING.get(), u.metGebonden(true));
            // This drops empty stacks, such as those maak returns for an unknown type.
            if (!s.isEmpty()) uit.add(s);
        }
        // The first chest always gets a trophy; later chests get one with a 25% chance.
        if (eerste || r.nextDouble() < 0.25) uit.add(new ItemStack(TROFEE.get()));
        if (eerste) {
            // The flag is set only after the contents are built, then Spelers.opgeslagen is called
            // for the player.
            extra.putBoolean("eerste_kist", true);
            Spelers.opgeslagen(p);
        }
        return new LootTabel.Resultaat(uit, munten);
    }
}
