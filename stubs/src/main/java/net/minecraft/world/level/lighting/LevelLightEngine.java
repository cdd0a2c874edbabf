// Stand-in for Minecraft's LevelLightEngine: only the members that the mod calls.
package net.minecraft.world.level.lighting;

/** Light spreading through a level; the empty engine spreads none. */
public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();

    /** Rechecks the light at a block; nothing spreads here. */
    public void checkBlock(net.minecraft.core.BlockPos pos) { }
}
