// Stand-in for Minecraft's SpawnPlacementType: only the members that the mod calls.
package net.minecraft.world.entity;

/** Whether an entity of a type may be placed at a position (on the ground, in water...). */
@FunctionalInterface
public interface SpawnPlacementType {
    boolean isSpawnPositionOk(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, EntityType<?> type);
}
