// Stand-in for Minecraft's LevelReader: only the members that the mod calls.
package net.minecraft.world.level;

public interface LevelReader {
}
