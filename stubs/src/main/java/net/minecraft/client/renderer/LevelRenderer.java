// Stand-in for Minecraft's LevelRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

/** Draws the level; there is nothing to rebuild here. */
public class LevelRenderer {
    public void allChanged() { }

    public void setSectionDirty(int x, int y, int z) { }

    public boolean isSectionCompiledAndVisible(net.minecraft.core.BlockPos pos) { return false; }
}
