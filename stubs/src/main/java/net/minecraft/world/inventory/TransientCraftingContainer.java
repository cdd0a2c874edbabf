// Stand-in for Minecraft's TransientCraftingContainer: a crafting grid that lives as long as its menu.
package net.minecraft.world.inventory;

public class TransientCraftingContainer extends net.minecraft.world.SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        // The menu is ignored, so changes never reach its slotsChanged as in Minecraft.
        super(width * height);
        this.width = width;
        this.height = height;
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }
}
