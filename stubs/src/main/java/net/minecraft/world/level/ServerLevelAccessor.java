// Stand-in for Minecraft's ServerLevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel getLevel();
}
