// Stand-in for Minecraft's FogType: only the members that the mod calls.
package net.minecraft.world.level.material;

/** What the camera is in, for the fog. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, ATMOSPHERIC, NONE
}
