// Stand-in for Minecraft's LevelHeightAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
