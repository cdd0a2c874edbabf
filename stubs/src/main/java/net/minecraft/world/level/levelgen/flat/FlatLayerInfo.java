// Stand-in for Minecraft's FlatLayerInfo: one layer of a flat level, as the host reads it from a dimension file.
package net.minecraft.world.level.levelgen.flat;

/** A layer of a flat level: so many blocks of one kind. */
public record FlatLayerInfo(int height, net.minecraft.world.level.block.Block block) {
    /** {"block": block id, "height": count}. */
    public static final com.mojang.serialization.Codec<FlatLayerInfo> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.resources.Identifier.CODEC.xmap(net.minecraft.core.registries.BuiltInRegistries.BLOCK::getValue,
                    b -> net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b)).fieldOf("block").forGetter(FlatLayerInfo::block),
            com.mojang.serialization.Codec.intRange(0, 4064).fieldOf("height").forGetter(FlatLayerInfo::height)
    ).apply(i, (block, height) -> new FlatLayerInfo(height, block)));

    public net.minecraft.world.level.block.state.BlockState getBlockState() { return block.defaultBlockState(); }

    public int getHeight() { return height; }
}
