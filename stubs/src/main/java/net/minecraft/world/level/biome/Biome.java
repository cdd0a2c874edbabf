// Stand-in for Minecraft's Biome: only the members that the mod calls.
package net.minecraft.world.level.biome;

public class Biome {
    /**
     * Always the empty settings here; in Minecraft each biome carries its own spawn settings from
     * its data.
     */
    private final MobSpawnSettings mobSettings = MobSpawnSettings.EMPTY;

    /** The mobs this biome spawns. */
    public MobSpawnSettings getMobSettings() { return mobSettings; }

    private final BiomeGenerationSettings generationSettings;

    /** A plain biome that places nothing. */
    public Biome() {
        this(BiomeGenerationSettings.EMPTY);
    }

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    /**
     * A biome as a data pack writes it; the stand-in reads only {"features": [[placed feature ids of a generation step], ...]},
     * the steps in the game's order.
     */
    public static final com.mojang.serialization.Codec<Biome> DIRECT_CODEC =
            net.minecraft.world.level.levelgen.placement.PlacedFeature.CODEC.listOf()
                    .<net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>>xmap(
                            net.minecraft.core.HolderSet::direct, net.minecraft.core.HolderSet::holders)
                    .listOf().optionalFieldOf("features", java.util.List.of())
                    .xmap(f -> new Biome(new BiomeGenerationSettings(f)), b -> b.generationSettings.features()).codec();

    /** What this biome places while its terrain is made. */
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }

    /** A biome by its id: with registry ops the registry's own holder, else a holder of the key alone. */
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Biome>> CODEC =
            net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.BIOME);

    /** What falls from the sky in a biome. */
    public enum Precipitation { NONE, RAIN, SNOW }

    /** Whether it is cold enough for snow here; the stand-in keeps no climate, so never. */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) { return false; }
}
