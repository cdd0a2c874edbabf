/*
 * Builds the anvil result when two copies of the same non-damageable VADS item are combined, by
 * handling the AnvilUpdateEvent itself. isVads matches the left item against a list filled once at
 * class load, which also holds items supplied by MijnhulpFeature. onAnvilUpdate merges the right
 * item's enchantments into a copy of the left one and adds up costs for enchantments, conflicts
 * and renaming. It then either sets the output with its XP cost or clears the output when the
 * combination is invalid or too expensive.
 */
package nl.qualero.guhs.event;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

import nl.qualero.guhs.feature.mijnhulp.MijnhulpFeature;
import nl.qualero.guhs.registry.ModItems;

/**
 * Aambeeld-combinaties voor VADS-items die niet beschadigd kunnen worden.
 *
 * <p>Twee gelijke VADS-items voegen hun betoveringen samen: een gelijk niveau aan beide kanten gaat één omhoog,
 * tot het maximum van de betovering. Een nieuwe of verwijderde naam kost één niveau extra.
 */
public final class VadsAambeeld {

    /**
     * The list is mutable so the static block below can append the MijnHulp items; that block runs
     * right after this initializer, before any static method can be called.
     */
    private static final List<Supplier<? extends Item>> VADS = new ArrayList<>(List.of(
            ModItems.VADS_HELMET, ModItems.VADS_CHESTPLATE, ModItems.VADS_LEGGINGS, ModItems.VADS_BOOTS,
            ModItems.VADS_SWORD, ModItems.VADS_PICKAXE, ModItems.VADS_AXE, ModItems.VADS_SHOVEL,
            ModItems.VADS_HOE, ModItems.VADS_PAXEL, ModItems.VADS_SHEARS));

    static {
        // De VADS-items van MijnHulp horen er ook bij.
        VADS.addAll(MijnhulpFeature.nieuweVads());
    }

    private VadsAambeeld() {}

    public static boolean isVads(ItemStack stack) {
        for (Supplier<? extends Item> item : VADS) if (stack.is(item.get())) return true;
        return false;
    }

    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Returning here leaves the event unchanged.
        if (left.isEmpty() || right.isEmpty()) return;
        // alleen hetzelfde onbeschadigbare VADS-item links en rechts, geen betoverd boek
        if (!isVads(left) || !left.is(right.getItem())
                || right.has(DataComponents.STORED_ENCHANTMENTS) || left.isDamageableItem()) return;

        Player player = event.getPlayer();
        ItemStack output = left.copy();
        ItemEnchantments firstEnch = EnchantmentHelper.getEnchantmentsForCrafting(output);
        ItemEnchantments.Mutable newEnch = new ItemEnchantments.Mutable(firstEnch);
        // The prior repair costs of both sides are summed as a long and only narrowed to int after
        // the clamp further down.
        long repairCost = left.getOrDefault(DataComponents.REPAIR_COST, 0);
        repairCost += right.getOrDefault(DataComponents.REPAIR_COST, 0);
        int laatsteKost = 0;
        boolean gesloten = false;

        for (var entry : EnchantmentHelper.getEnchantmentsForCrafting(right).entrySet()) {
            Holder<Enchantment> ench = entry.getKey();
            int huidig = newEnch.getLevel(ench);
            int niveau = entry.getIntValue();
            // Equal levels rise by one, so II plus II gives III. Unequal levels keep the higher
            // one, so III plus II stays III. The enchantment's maximum level is applied below.
            niveau = huidig == niveau ? niveau + 1 : Math.max(niveau, huidig);
            Enchantment e = ench.value();
            boolean oke = left.supportsEnchantment(ench) || player.getAbilities().instabuild;
            // Each conflicting enchantment already on the item adds one cost level and rejects
            // this one, even when it was already rejected for lack of support. That cost stays
            // even though the enchantment is skipped.
            for (Holder<Enchantment> ex : newEnch.keySet()) {
                if (!ex.equals(ench) && !Enchantment.areCompatible(ench, ex)) {
                    oke = false;
                    laatsteKost++; // elke botsende betovering kost een niveau
                }
            }
            if (!oke) continue;
            gesloten = true;
            niveau = Math.min(niveau, e.getMaxLevel());
            newEnch.set(ench, niveau);
            // For example, an anvil cost of 2 at level 3 adds 6.
            laatsteKost += e.getAnvilCost() * niveau;
            // This forces the total to at least 40, which the limit below refuses unless the
            // player has infinite materials.
            if (left.getCount() > 1) laatsteKost = 40;     // stapels zijn altijd te duur
        }
        ItemEnchantments enchantMap = newEnch.toImmutable();
        // When nothing was applied, or the result equals the left item's enchantments, the output
        // is cleared with zero costs.
        if (!gesloten || enchantMap.equals(firstEnch)) {
            // geen geldige combinatie — geen eigen resultaat
            event.setOutput(ItemStack.EMPTY);
            event.setXpCost(0);
            event.setMaterialCost(0);
            return;
        }

        String name = event.getName();
        // A blank name removes an existing custom name for one extra level, and a differing name
        // is set for one level.
        if (name == null || StringUtil.isBlank(name)) {
            if (left.has(DataComponents.CUSTOM_NAME)) {
                laatsteKost++;
                output.remove(DataComponents.CUSTOM_NAME);
            }
        } else if (!name.equals(left.getHoverName().getString())) {
            laatsteKost++;
            output.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }

        int uiKost = (int) Mth.clamp(repairCost + laatsteKost, 0, Integer.MAX_VALUE);
        // Totals of 40 or more give no output, except for players with infinite materials.
        if (uiKost >= 40 && !player.hasInfiniteMaterials()) {
            event.setOutput(ItemStack.EMPTY);
            event.setXpCost(0);
            event.setMaterialCost(0);
            return;
        }
        // The new repair cost is derived from the higher prior cost of the two sides.
        int eersteCost = Math.max(output.getOrDefault(DataComponents.REPAIR_COST, 0),
                right.getOrDefault(DataComponents.REPAIR_COST, 0));
        output.set(DataComponents.REPAIR_COST, AnvilMenu.calculateIncreasedRepairCost(eersteCost));
        EnchantmentHelper.setEnchantments(output, enchantMap);
        event.setOutput(output);
        event.setXpCost(uiKost);
        event.setMaterialCost(0);
    }
}
