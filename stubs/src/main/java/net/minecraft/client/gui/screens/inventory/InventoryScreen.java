// Stand-in for Minecraft's InventoryScreen: only the members that the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The player's own inventory screen. */
public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /** The recipe book beside the inventory (made reachable to mods). */
    public final net.minecraft.client.gui.screens.recipebook.RecipeBookComponent<?> recipeBookComponent =
            new net.minecraft.client.gui.screens.recipebook.RecipeBookComponent<>();

    public InventoryScreen(AbstractContainerMenu menu, Inventory inventory) {
        super(menu, inventory, Component.translatable("container.crafting"));
    }

    /** Draws an entity in a box, turned to the given angles; nothing is drawn here. */
    public static void renderEntityInInventoryFollowsAngle(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int scale,
                                                           float yOffset, float angleX, float angleY, LivingEntity entity) { }

    /** Draws an entity in a box, looking at the mouse; nothing is drawn here. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int scale,
                                                            float yOffset, float mouseX, float mouseY, LivingEntity entity) { }
}
