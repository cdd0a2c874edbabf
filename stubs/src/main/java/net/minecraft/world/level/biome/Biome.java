// Stand-in for Minecraft's Biome: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final MobSpawnSettings mobSettings = MobSpawnSettings.EMPTY;

    /** The mobs this biome spawns. */
    public MobSpawnSettings getMobSettings() { return mobSettings; }

    private final BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

    /** What this biome places while its terrain is made. */
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }

    /** A biome by its id: a holder of the key, bound when the registry has it. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> CODEC =
            net.minecraft.resources.Identifier.CODEC.xmap(
                    id -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.BIOME, id), null),
                    h -> h.unwrapKey().orElseThrow().identifier());

    /** What falls from the sky in a biome. */
    public enum Precipitation { NONE, RAIN, SNOW }

    /** Whether it is cold enough for snow here; the stand-in keeps no climate, so never. */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) { return false; }
}
