// Stand-in for Minecraft's FlatLevelGeneratorSettings: the layers, biome and features flag of a flat level, as the host reads them from a dimension file.
package net.minecraft.world.level.levelgen.flat;

/** The layers of a flat level, from its floor up, its biome, and whether that biome's features are placed. */
public class FlatLevelGeneratorSettings {
    /** {"layers": [...], "biome": id (else one plain biome), "features": whether the biome's features are placed (else not)}. */
    public static final com.mojang.serialization.Codec<FlatLevelGeneratorSettings> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").forGetter(FlatLevelGeneratorSettings::getLayersInfo),
            net.minecraft.world.level.biome.Biome.CODEC.optionalFieldOf("biome").forGetter(s -> s.biome),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("features", false).forGetter(s -> s.addFeatures)
    ).apply(i, FlatLevelGeneratorSettings::new));

    private final java.util.List<FlatLayerInfo> layersInfo;
    private final java.util.List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>();
    private final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biome;
    private final boolean addFeatures;

    public FlatLevelGeneratorSettings(java.util.List<FlatLayerInfo> layersInfo) {
        this(layersInfo, java.util.Optional.empty(), false);
    }

    public FlatLevelGeneratorSettings(java.util.List<FlatLayerInfo> layersInfo,
            java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biome, boolean addFeatures) {
        this.biome = biome;
        this.addFeatures = addFeatures;
        this.layersInfo = java.util.List.copyOf(layersInfo);
        for (FlatLayerInfo l : layersInfo) {
            for (int n = 0; n < l.getHeight(); n++) layers.add(l.getBlockState());
        }
    }

    /** The game's default flat level: one bedrock, two dirt and a grass block. */
    public static FlatLevelGeneratorSettings getDefault() {
        return new FlatLevelGeneratorSettings(java.util.List.of(
                new FlatLayerInfo(1, net.minecraft.world.level.block.Blocks.BEDROCK),
                new FlatLayerInfo(2, net.minecraft.world.level.block.Blocks.DIRT),
                new FlatLayerInfo(1, net.minecraft.world.level.block.Blocks.GRASS_BLOCK)));
    }

    public java.util.List<FlatLayerInfo> getLayersInfo() { return layersInfo; }

    /** One block state for each block of height, from the floor of the level up. */
    public java.util.List<net.minecraft.world.level.block.state.BlockState> getLayers() { return layers; }

    /** The biome of the whole level; one plain biome when the file names none. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome() {
        // Without a biome, each call makes a new direct holder of a fresh Biome, so two calls give
        // different holders; the game uses the registry's plains biome.
        return biome.orElseGet(() -> net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome()));
    }

    /** What the biome places while the level's chunks are made: its features when they are on, else nothing. */
    public net.minecraft.world.level.biome.BiomeGenerationSettings adjustGenerationSettings(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        return addFeatures ? biome.value().getGenerationSettings() : net.minecraft.world.level.biome.BiomeGenerationSettings.EMPTY;
    }
}
