// Stand-in for Minecraft's BiomeGenerationSettings: only the members that the mod calls.
package net.minecraft.world.level.biome;

/** What a biome places while its terrain is made: per generation step, the placed features. */
public class BiomeGenerationSettings {
    /** A biome that places nothing. */
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(java.util.List.of());

    private final java.util.List<net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>> features;

    public BiomeGenerationSettings(java.util.List<net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>> features) {
        this.features = java.util.List.copyOf(features);
    }

    /** The placed features of each generation step, in step order. */
    public java.util.List<net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>> features() {
        return features;
    }
}
