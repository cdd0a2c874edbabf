// Stand-in for Minecraft's LevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor {
}
