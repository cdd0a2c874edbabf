// Stand-in for Minecraft's WorldGenLevel: only the members that the mod calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
