// Stand-in for Minecraft's LevelLightEngine: only the members that the mod calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
