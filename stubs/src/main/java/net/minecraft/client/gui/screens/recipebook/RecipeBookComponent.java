// Stand-in for Minecraft's RecipeBookComponent: only the members that the mod calls.
package net.minecraft.client.gui.screens.recipebook;

/** The recipe book beside a crafting screen; it starts closed. */
public class RecipeBookComponent<T> {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
