// Stand-in for Minecraft's ServerLevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor {
}
