// Stand-in for Minecraft's BlockAndTintGetter: only the members that the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks with their light and tint, as the block renderer reads them. */
public interface BlockAndTintGetter extends BlockGetter {
    CardinalLighting cardinalLighting();

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    /**
     * Always 15 here; Minecraft reads the level's light engine for the layer.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return 15; }

    default int getRawBrightness(BlockPos pos, int skyDampening) { return 15 - skyDampening; }
}
