// Stand-in for Minecraft's LevelRenderer: only the members that the mod calls.
package net.minecraft.client.renderer;

/** Draws the level; there is nothing to rebuild here. */
public class LevelRenderer {
    public void allChanged() { }

    /** The packed block and sky light at a position; full light, as the console host keeps no light map. */
    public static int getLightCoords(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        return 0xF000F0;
    }

    public void setSectionDirty(int x, int y, int z) { }

    /**
     * Always false; the game's is true for compiled sections in view.
     */
    public boolean isSectionCompiledAndVisible(net.minecraft.core.BlockPos pos) { return false; }
}
