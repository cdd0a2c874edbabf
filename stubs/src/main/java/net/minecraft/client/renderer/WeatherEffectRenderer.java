// Stand-in for Minecraft's WeatherEffectRenderer: only the members that the mod names.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Draws the rain and snow around the camera; the stand-in draws nothing. */
public class WeatherEffectRenderer {

    /** What falls at this spot: its biome's precipitation (snow where it is cold enough, else rain). */
    private Biome.Precipitation getPrecipitationAt(Level level, BlockPos pos) {
        // Never NONE here, unlike Minecraft, where biomes without precipitation give NONE.
        return level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel()) ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }
}
