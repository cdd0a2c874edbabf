// Stand-in for Minecraft's WaterAnimal: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal extends net.minecraft.world.entity.PathfinderMob {
    public WaterAnimal(net.minecraft.world.entity.EntityType<? extends WaterAnimal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Water animals spawn in water near the surface: here, wherever there is water. */
    public static boolean checkSurfaceWaterAnimalSpawnRules(net.minecraft.world.entity.EntityType<? extends WaterAnimal> type,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.world.entity.EntitySpawnReason reason,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        // Any non-empty fluid passes, at any height; the game wants water, near sea level.
        return !level.getBlockState(pos).getFluidState().isEmpty();
    }
}
