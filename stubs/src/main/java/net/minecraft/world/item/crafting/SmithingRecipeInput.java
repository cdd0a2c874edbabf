// Stand-in for Minecraft's SmithingRecipeInput: only the members that the mod calls.
package net.minecraft.world.item.crafting;

/** The three slots of the smithing table. */
public record SmithingRecipeInput(net.minecraft.world.item.ItemStack template, net.minecraft.world.item.ItemStack base,
        net.minecraft.world.item.ItemStack addition) implements RecipeInput {
    @Override
    public net.minecraft.world.item.ItemStack getItem(int index) {
        return switch (index) {
            case 0 -> template;
            case 1 -> base;
            case 2 -> addition;
            default -> throw new IllegalArgumentException("No item for index " + index);
        };
    }

    @Override
    public int size() { return 3; }
}
