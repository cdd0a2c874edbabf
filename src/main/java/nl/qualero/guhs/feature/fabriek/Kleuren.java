package nl.qualero.guhs.feature.fabriek;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Welke kleurstof uit een bloem komt: de eigen goedjes staan in {@link #EIGEN}, al het andere komt
 * uit het craftingrecept van die bloem.
 */
public final class Kleuren {

    /** Eigen goedjes en hun kleur. */
    public static final Map<String, DyeColor> EIGEN = Map.of(
            "guhs:maanbloemetje", DyeColor.BLACK,
            "guhs:kaasriet", DyeColor.GREEN,
            "guhs:guhbloemetje", DyeColor.LIME,
            "guhs:knabbelkoorbloem", DyeColor.CYAN,
            "minecraft:cocoa_beans", DyeColor.BROWN, // geen bloem
            "minecraft:cactus", DyeColor.GREEN);

    /** Per item onthouden wat het recept oplevert. */
    private static final Map<Item, ItemStack> ONTHOUDEN = new ConcurrentHashMap<>();

    private Kleuren() {
    }

    /** Vergeet alles wat onthouden is. */
    public static void vergeet() {
        // Empty results are cached too, so after recipes change this must run before new results
        // show.
        ONTHOUDEN.clear();
    }

    /** De vanilla kleurstof van een kleur. */
    public static Item kleurstof(DyeColor kleur) {
        // Builds "minecraft:<colour>_dye", e.g. LIME gives minecraft:lime_dye; every DyeColor has
        // such an item.
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(kleur.getName() + "_dye"));
    }

    @Nullable
    public static DyeColor kleur(ItemStack stack) {
        // Only vanilla dyes give a colour; any other item, and an empty stack, gives null.
        for (DyeColor k : DyeColor.values()) {
            if (stack.is(kleurstof(k))) return k;
        }
        return null;
    }

    public static boolean maalbaar(ItemStack stack) {
        // EIGEN is matched on the full "namespace:path" id, so its keys must carry their
        // namespace.
        return !stack.isEmpty()
                && (stack.is(ItemTags.FLOWERS)
                    || EIGEN.containsKey(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
    }

    /**
     * Wat uit de molen valt: de kleurstof van een bloem, of niets.
     */
    public static ItemStack van(ServerLevel level, ItemStack bloem) {
        if (!maalbaar(bloem)) return ItemStack.EMPTY;
        // EIGEN goes first, so these items never reach the recipe lookup or the cache.
        DyeColor eigen = EIGEN.get(BuiltInRegistries.ITEM.getKey(bloem.getItem()).toString());
        if (eigen != null) return new ItemStack(kleurstof(eigen));
        // Cached per item, so the count and components of the stack make no difference. The copy
        // keeps callers from changing the cached stack.
        return ONTHOUDEN.computeIfAbsent(bloem.getItem(), i -> {
            // A single item in a 1x1 grid, so only one-ingredient crafting recipes match.
            CraftingInput in = CraftingInput.of(1, 1, List.of(bloem.copyWithCount(1)));
            ItemStack uit = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, in, level)
                    .map(r -> r.value().assemble(in))
                    // geen recept: niets
                    .orElse(ItemStack.EMPTY);
            // alleen een kleurstof telt
            return kleur(uit) != null ? uit : ItemStack.EMPTY;
        }).copy();
    }
}
