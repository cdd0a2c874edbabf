// Stand-in for Minecraft's SpawnPlacements: only the members that the mod calls. Keeps the
// placement and the spawn rule given for each entity type.
package net.minecraft.world.entity;

public final class SpawnPlacements {
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, net.minecraft.world.level.ServerLevelAccessor level, EntitySpawnReason reason,
                net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random);
    }

    private record Data(SpawnPlacementType placement, net.minecraft.world.level.levelgen.Heightmap.Types heightmap,
            SpawnPredicate<?> predicate) { }

    private static final java.util.Map<EntityType<?>, Data> DATA = new java.util.concurrent.ConcurrentHashMap<>();

    private SpawnPlacements() { }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement,
            net.minecraft.world.level.levelgen.Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // A second registration for a type overwrites the first here, unlike Minecraft, which
        // throws IllegalStateException on it.
        DATA.put(type, new Data(placement, heightmap, predicate));
    }

    public static SpawnPlacementType getPlacementType(EntityType<?> type) {
        Data d = DATA.get(type);
        return d == null ? SpawnPlacementTypes.NO_RESTRICTIONS : d.placement();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, net.minecraft.world.level.ServerLevelAccessor level,
            EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
        Data d = DATA.get(type);
        return d == null || ((SpawnPredicate<T>) d.predicate()).test(type, level, reason, pos, random);
    }
}
