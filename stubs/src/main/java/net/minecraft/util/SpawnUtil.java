// Stand-in for Minecraft's SpawnUtil: only the members that the mod calls.
package net.minecraft.util;

public class SpawnUtil {
    /** Tries attempts times to put a new mob at a spot around pos (range across, yOffset up and down) that the strategy allows. */
    public static <T extends net.minecraft.world.entity.Mob> java.util.Optional<T> trySpawnMob(net.minecraft.world.entity.EntityType<T> type,
            net.minecraft.world.entity.EntitySpawnReason reason, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            int attempts, int range, int yOffset, Strategy strategy, boolean checkCollision) {
        // checkCollision is ignored here; Minecraft also needs the mob's spawn box free of
        // collisions, and checks the world border and the mob's spawn rules before adding it.
        for (int i = 0; i < attempts; i++) {
            int dx = level.getRandom().nextIntBetweenInclusive(-range, range);
            int dz = level.getRandom().nextIntBetweenInclusive(-range, range);
            for (int dy = yOffset; dy >= -yOffset; dy--) {
                net.minecraft.core.BlockPos at = pos.offset(dx, dy, dz);
                if (!strategy.canSpawnOn(level, at.below(), level.getBlockState(at.below()), at, level.getBlockState(at))) continue;
                T mob = type.create(level, reason);
                if (mob == null) return java.util.Optional.empty();
                mob.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
                level.addFreshEntity(mob);
                return java.util.Optional.of(mob);
            }
        }
        return java.util.Optional.empty();
    }

    /** Where a mob may be put: on a block, with room above it. */
    public interface Strategy {
        Strategy LEGACY_IRON_GOLEM = (level, belowPos, below, pos, at) -> !below.isAir() && at.isAir();

        boolean canSpawnOn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos belowPos,
                net.minecraft.world.level.block.state.BlockState below, net.minecraft.core.BlockPos pos,
                net.minecraft.world.level.block.state.BlockState at);
    }
}
