/*
 * Reuses the vanilla enchanting menu's slots and its costs, enchantClue and levelClue arrays, but
 * fills them from the altar. slotsChanged computes three offers from the capped altar power and
 * the altar's own spell pool. It stores the full spell lists in aanbod and syncs the clues to the
 * client. clickMenuButton later applies exactly the stored list for the chosen button, so the
 * shown clue is always the first spell that will be applied. The client constructor uses
 * ContainerLevelAccess.NULL, so offers are only computed on the server. This menu's own random is
 * not seeded per player, so the offers are rolled again whenever the item slot changes.
 */
package nl.qualero.guhs.feature.toveren;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Het scherm van het glinsteraltaar: betoveren zoals aan een tovertafel, met lapis en levels, maar
 * de kracht komt van de knuffelboekenkasten ({@link GlinsteraltaarBlock#kracht}) en de spreuken
 * alleen uit de eigen pool van het altaar ({@link #pool}).
 */
public class GlinsteraltaarMenu extends EnchantmentMenu {

    /** Zoveel kracht telt hooguit mee, zoals vijftien boekenkasten bij een tovertafel. */
    static final int MAX_KRACHT = 15;

    /**
     * Kept here as well because this class needs it for kracht, the pool and stillValid.
     */
    private final ContainerLevelAccess access;
    private final RandomSource random = RandomSource.create();
    /** Per aanbieding de spreuken die ze geeft. */
    private final List<List<EnchantmentInstance>> aanbod = new ArrayList<>(List.of(List.of(), List.of(), List.of()));

    public GlinsteraltaarMenu(int containerId, Inventory inventory) {
        // With NULL access, execute runs nothing, so a client never rolls offers itself and only
        // sees the synced values.
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public GlinsteraltaarMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
        this.access = access;
    }

    /** De spreuken die het altaar voor dit voorwerp kan aanbieden: uit zijn pool, en die erop mogen. */
    public static Stream<Holder<Enchantment>> pool(RegistryAccess registries, ItemStack stack) {
        // A plain book takes any pool spell. Other items need supportsEnchantment, and both must
        // pass Spreuken.magOp.
        boolean boek = stack.is(Items.BOOK);
        return registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Spreuken.ALTAAR).stream()
                .filter(e -> boek || stack.supportsEnchantment(e))
                .filter(e -> Spreuken.magOp(stack, e));
    }

    @Override
    public void slotsChanged(Container container) {
        // Only this menu's enchant slots matter; changes in other containers are ignored.
        if (container != enchantSlots) return;
        ItemStack stack = container.getItem(0);
        // Offers are cleared before any check, so removing the item or inserting an enchanted one
        // leaves no stale offer.
        for (int i = 0; i < 3; i++) {
            costs[i] = 0;
            enchantClue[i] = -1;
            levelClue[i] = -1;
            aanbod.set(i, List.of());
        }
        // Something already enchanted (or a book already full of spells) takes no more.
        if (stack.isEmpty() || stack.isEnchanted() || stack.is(Items.ENCHANTED_BOOK)) return;
        access.execute((level, pos) -> {
            // For example, 20 counted cases give a power of 15.
            int kracht = Math.min(MAX_KRACHT, GlinsteraltaarBlock.kracht(level, pos));
            Registry<Enchantment> register = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            IdMap<Holder<Enchantment>> ids = register.asHolderIdMap();
            for (int i = 0; i < 3; i++) {
                costs[i] = EnchantmentHelper.getEnchantmentCost(random, i, kracht, stack);
                // An offer cheaper than its own number of lapis is not made.
                if (costs[i] < i + 1) costs[i] = 0;
            }
            for (int i = 0; i < 3; i++) {
                if (costs[i] <= 0) continue;
                // The pool stream is built again for each offer because a stream can only be
                // consumed once.
                List<EnchantmentInstance> lijst = EnchantmentHelper.selectEnchantment(random, stack, costs[i],
                        pool(level.registryAccess(), stack));
                aanbod.set(i, lijst);
                if (!lijst.isEmpty()) {
                    // The clue is the spell's numeric holder id in the registry, with the level of
                    // the first spell; the client only sees this first one.
                    enchantClue[i] = ids.getId(lijst.get(0).enchantment());
                    levelClue[i] = lijst.get(0).level();
                }
            }
            // Sends the changed costs and clues to the client.
            broadcastChanges();
        });
    }

    /** Open zolang het altaar er staat en de speler dichtbij is (niet bij een tovertafel). */
    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at the position is no longer the altar, or the player is
        // out of reach.
        return stillValid(access, player, ToverenFeature.GLINSTERALTAAR.get());
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only ids 0 to 2 are valid, matching the three offers.
        if (id < 0 || id >= costs.length) return false;
        ItemStack stack = enchantSlots.getItem(0);
        ItemStack lapis = enchantSlots.getItem(1);
        // Button 0 costs 1 lapis and 1 level, button 2 costs 3 of each.
        int nodig = id + 1;
        List<EnchantmentInstance> lijst = aanbod.get(id);
        // Without a stored list or a positive cost, nothing is enchanted.
        if (stack.isEmpty() || costs[id] <= 0 || lijst.isEmpty()) return false;
        if (!player.hasInfiniteMaterials()
                && (lapis.getCount() < nodig || player.experienceLevel < nodig || player.experienceLevel < costs[id])) {
            return false;
        }
        ItemStack uit;
        if (stack.is(Items.BOOK)) {
            // A book becomes an enchanted book that stores the spells, dressed as a Spreukjesboekje
            // when a guh spell is among them.
            uit = new ItemStack(Items.ENCHANTED_BOOK);
            // Starts from the empty set and adds every spell of the offer.
            ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (EnchantmentInstance e : lijst) m.set(e.enchantment(), e.level());
            uit.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
            Spreukjesboekje.kleedAan(uit);
        } else {
            uit = stack;
            // The item in the slot is enchanted in place and then put back.
            for (EnchantmentInstance e : lijst) uit.enchant(e.enchantment(), e.level());
        }
        // As at a table: the levels paid are the offer's number, not its cost.
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-nodig);
        // ItemStack.consume does not shrink the stack for players with infinite materials.
        lapis.consume(nodig, player);
        // An emptied lapis stack is replaced with EMPTY so the slot shows nothing.
        if (lapis.isEmpty()) enchantSlots.setItem(1, ItemStack.EMPTY);
        enchantSlots.setItem(0, uit);
        // setChanged reaches slotsChanged, which clears the offers because the item is now
        // enchanted or an enchanted book.
        enchantSlots.setChanged();
        return true;
    }
}
