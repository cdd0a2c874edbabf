// Stand-in for Minecraft's FlatLevelGeneratorSettings: the layers of a flat level, as the host reads them from a dimension file.
package net.minecraft.world.level.levelgen.flat;

/** The layers of a flat level, from its floor up. The biome that a file names is left aside: the stand-in has one plain biome. */
public class FlatLevelGeneratorSettings {
    public static final com.mojang.serialization.Codec<FlatLevelGeneratorSettings> CODEC =
            FlatLayerInfo.CODEC.listOf().fieldOf("layers").xmap(FlatLevelGeneratorSettings::new, FlatLevelGeneratorSettings::getLayersInfo).codec();

    private final java.util.List<FlatLayerInfo> layersInfo;
    private final java.util.List<net.minecraft.world.level.block.state.BlockState> layers = new java.util.ArrayList<>();

    public FlatLevelGeneratorSettings(java.util.List<FlatLayerInfo> layersInfo) {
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
}
