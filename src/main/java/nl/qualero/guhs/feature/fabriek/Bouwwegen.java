/*
 * Reads the server's recipes once and indexes them by result item. Stonecutter, smelting, and
 * shaped or shapeless crafting recipes go into one map, and the crafting recipes alone go into a
 * second map. Both maps are static and tied to the server they were read from. The first call for
 * a new server, or after vergeet(), rebuilds them.
 */
package nl.qualero.guhs.feature.fabriek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/**
 * Wegen langs welke je aan een gewild bouwblok komt: steenhakker-, oven- en
 * werkbankrecepten, per server één keer gelezen en per resultaat bewaard.
 */
public final class Bouwwegen {
    /**
     * One route to a result: the ingredients it consumes and how many items it yields. Because
     * neemt() requires one block to match every ingredient, a route is usable only when a single
     * block kind fills every slot.
     */
    public record Weg(List<Ingredient> in, int uit) {
        /** Hoeveel basisblokken één keer deze weg eet. */
        public int nodig() { return in.size(); }

        /** Of dit blok in elk ingrediënt van de weg past. */
        public boolean neemt(ItemStack bron) {
            if (bron.isEmpty()) return false;
            for (Ingredient i : in) if (!i.test(bron)) return false;
            return true;
        }
    }

    /**
     * The server whose recipes are in the maps. A different server, or null after vergeet(),
     * triggers a reread.
     */
    private static MinecraftServer van;
    private static Map<Item, List<Weg>> wegen = Map.of();
    private static Map<Item, List<Weg>> craften = Map.of();

    private Bouwwegen() {}

    /** De wegen die naar dit blok leiden. */
    public static List<Weg> naar(ServerLevel level, Item doel) {
        laad(level);
        return wegen.getOrDefault(doel, List.of());
    }

    /** Werkbankrecepten die naar dit blok leiden. */
    public static List<Weg> craftNaar(ServerLevel level, Item doel) {
        laad(level);
        return craften.getOrDefault(doel, List.of());
    }

    private static void laad(ServerLevel level) {
        // Compares by identity, so a new server instance always reloads even with the same
        // recipes.
        if (van != level.getServer()) {
            van = level.getServer();
            wegen = lees(level);
            craften = leesCraften(level);
        }
    }

    /**
     * Vormde en vormloze werkbankrecepten met hoogstens negen ingrediënten en een resultaat zonder extra componenten.
     */
    private static Map<Item, List<Weg>> leesCraften(ServerLevel level) {
        Map<Item, List<Weg>> m = new HashMap<>();
        for (RecipeHolder<?> houder : level.recipeAccess().getRecipes()) {
            // Only shaped and shapeless crafting recipes are kept. Other crafting recipe types are
            // skipped.
            if (!(houder.value() instanceof CraftingRecipe r) || !(r instanceof ShapedRecipe || r instanceof ShapelessRecipe)) continue;
            List<Ingredient> in = r.placementInfo().ingredients();
            if (in.isEmpty() || in.size() > 9) continue;
            // Assembled from an empty crafting input just to read the result stack and its count.
            ItemStack uit = r.assemble(CraftingInput.EMPTY);
            // Results that carry a component patch are left out of this map.
            if (!uit.isEmpty() && uit.getComponentsPatch().isEmpty()) {
                m.computeIfAbsent(uit.getItem(), k -> new ArrayList<>()).add(new Weg(List.copyOf(in), uit.getCount()));
            }
        }
        return m;
    }

    /** Laat de wegen bij de volgende vraag opnieuw lezen. */
    public static void vergeet() {
        van = null;
    }

    private static Map<Item, List<Weg>> lees(ServerLevel level) {
        Map<Item, List<Weg>> m = new HashMap<>();
        for (RecipeHolder<?> houder : level.recipeAccess().getRecipes()) {
            Optional<Weg> weg = Optional.empty();
            ItemStack uit = ItemStack.EMPTY;
            // Stonecutting and smelting recipes both become single-ingredient routes. For example,
            // a stonecutter recipe that gives 2 yields a route with nodig() 1 and uit 2.
            if (houder.value() instanceof StonecutterRecipe || houder.value() instanceof SmeltingRecipe) {
                SingleItemRecipe r = (SingleItemRecipe) houder.value();
                uit = r.assemble(new SingleRecipeInput(ItemStack.EMPTY));
                weg = Optional.of(new Weg(List.of(r.input()), uit.getCount()));
            } else if (houder.value() instanceof CraftingRecipe r
                    && (r instanceof ShapedRecipe || r instanceof ShapelessRecipe)) {
                List<Ingredient> in = new ArrayList<>(r.placementInfo().ingredients());
                // The same 1-to-9 ingredient limit as in leesCraften applies. Recipes outside that
                // range are skipped entirely.
                if (in.isEmpty() || in.size() > 9) continue;
                uit = r.assemble(CraftingInput.EMPTY);
                weg = Optional.of(new Weg(List.copyOf(in), uit.getCount()));
            }
            // Recipes of any other type leave weg empty, and empty results are never indexed.
            if (weg.isPresent() && !uit.isEmpty()) {
                m.computeIfAbsent(uit.getItem(), k -> new ArrayList<>()).add(weg.get());
            }
        }
        return m;
    }
}
