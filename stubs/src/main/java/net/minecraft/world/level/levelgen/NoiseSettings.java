// Stand-in for Minecraft's NoiseSettings: only the members that the mod calls.
package net.minecraft.world.level.levelgen;

/** The vertical extent of a noise generator. */
public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    /** Cut to the level's own build height. */
    public NoiseSettings clampToHeightAccessor(net.minecraft.world.level.LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY());
        int max = Math.min(minY + height, level.getMaxY() + 1) - min;
        return new NoiseSettings(min, max, noiseSizeHorizontal, noiseSizeVertical);
    }
}
