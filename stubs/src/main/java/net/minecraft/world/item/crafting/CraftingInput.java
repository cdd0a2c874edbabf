// Stand-in for Minecraft's CraftingInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The items on a crafting grid of width by height, row by row. */
public class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, java.util.List.of());

    private final int width;
    private final int height;
    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private CraftingInput(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = java.util.List.copyOf(items);
    }

    /**
     * Keeps the grid as given, empty border rows and columns included, unlike Minecraft, whose of
     * trims the input to the smallest box holding every non-empty stack.
     */
    public static CraftingInput of(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("grid " + width + "x" + height + " needs " + width * height + " items");
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, items);
    }

    public int width() { return width; }

    public int height() { return height; }

    public java.util.List<net.minecraft.world.item.ItemStack> items() { return items; }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int index) { return items.get(index); }

    public net.minecraft.world.item.ItemStack getItem(int x, int y) { return items.get(x + y * width); }

    @Override
    public int size() { return items.size(); }

    public boolean isEmpty() {
        for (net.minecraft.world.item.ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }
}
