// Stand-in for Minecraft's MobSpawnSettings: only the members that the mod calls.
package net.minecraft.world.level.biome;

/** Which mobs a biome spawns, by category, and how often creatures spawn at world generation. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(0.1F, java.util.Map.of());

    private final float creatureGenerationProbability;
    private final java.util.Map<net.minecraft.world.entity.MobCategory, net.minecraft.util.random.WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(float creatureGenerationProbability,
            java.util.Map<net.minecraft.world.entity.MobCategory, net.minecraft.util.random.WeightedList<SpawnerData>> spawners) {
        this.creatureGenerationProbability = creatureGenerationProbability;
        this.spawners = java.util.Map.copyOf(spawners);
    }

    public float getCreatureProbability() { return creatureGenerationProbability; }

    public net.minecraft.util.random.WeightedList<SpawnerData> getMobs(net.minecraft.world.entity.MobCategory category) {
        return spawners.getOrDefault(category, net.minecraft.util.random.WeightedList.of());
    }

    /** One kind of mob that spawns, in groups of minCount to maxCount. */
    public record SpawnerData(net.minecraft.world.entity.EntityType<?> type, int minCount, int maxCount) {
    }
}
