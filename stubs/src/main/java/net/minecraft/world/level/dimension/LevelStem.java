// Stand-in for Minecraft's LevelStem: only the members that the mod calls.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
