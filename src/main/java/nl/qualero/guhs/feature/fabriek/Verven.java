package nl.qualero.guhs.feature.fabriek;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Zoekt via de craftingrecepten wat een blok met verf wordt: eerst blok en
 * verf naast elkaar (in beide volgordes), dan acht blokken rond de verf.
 * Uitkomsten worden per itempaar onthouden.
 */
public final class Verven {

    /** Het resultaat en hoeveel blokken ervoor nodig zijn. */
    public record Uitkomst(ItemStack resultaat, int blokken) {
    }

    /** Onthouden uitkomsten per blok/verf-paar. */
    private static final Map<Long, Optional<Uitkomst>> ONTHOUDEN = new ConcurrentHashMap<>();

    private Verven() {
    }

    /** Vergeet alle onthouden uitkomsten. */
    public static void vergeet() {
        // Results are kept until this is called, so it must run whenever the loaded recipes can
        // change.
        ONTHOUDEN.clear();
    }

    /** Wat {@code blok} met {@code verf} wordt, of {@code null}. */
    @Nullable
    public static Uitkomst van(ServerLevel level, ItemStack blok, ItemStack verf) {
        if (blok.isEmpty() || verf.isEmpty()) {
            return null;
        }
        // The block's registry id goes in the upper 32 bits and the dye's in the lower, e.g. ids 5
        // and 7 give 21474836487. Components are ignored, so all stacks of one item share a
        // result.
        long sleutel = ((long) BuiltInRegistries.ITEM.getId(blok.getItem()) << 32)
                | BuiltInRegistries.ITEM.getId(verf.getItem());
        // Misses are stored as an empty Optional, because ConcurrentHashMap holds no null values.
        // A failed lookup is therefore not repeated.
        return ONTHOUDEN.computeIfAbsent(sleutel, k -> Optional.ofNullable(zoek(level, blok, verf))).orElse(null);
    }

    @Nullable
    private static Uitkomst zoek(ServerLevel level, ItemStack blok, ItemStack verf) {
        ItemStack b = blok.copyWithCount(1);
        ItemStack v = verf.copyWithCount(1);
        // blok en verf naast elkaar, in beide volgordes
        for (CraftingInput in : List.of(
                CraftingInput.of(2, 1, List.of(b, v)),
                CraftingInput.of(2, 1, List.of(v, b)))) {
            ItemStack uit = maak(level, in);
            // A result equal to the block itself is rejected, so a recipe that merely returns the
            // block does not count as dyeing.
            if (!uit.isEmpty() && !ItemStack.isSameItem(uit, b)) {
                return new Uitkomst(uit, 1);
            }
        }
        // acht blokken rond de verf
        List<ItemStack> rond = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Index 4 is the centre of the row-major 3x3 grid; every other slot gets its own copy
            // of the block.
            rond.add(i == 4 ? v : b.copy());
        }
        ItemStack uit = maak(level, CraftingInput.of(3, 3, rond));
        return uit.isEmpty() || ItemStack.isSameItem(uit, b) ? null : new Uitkomst(uit, 8);
    }

    private static ItemStack maak(ServerLevel level, CraftingInput in) {
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, in, level)
                .map(r -> r.value().assemble(in))
                .orElse(ItemStack.EMPTY);
    }
}
