// Stand-in for Minecraft's LevelStem: only the members that the mod calls.
package net.minecraft.world.level.dimension;

/** A dimension as data: its type and the generator of its terrain. */
public record LevelStem(net.minecraft.core.Holder<DimensionType> type, net.minecraft.world.level.chunk.ChunkGenerator generator) {
    /** The type by its id (a holder of the key), the generator by its own codec. */
    public static final com.mojang.serialization.Codec<LevelStem> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            net.minecraft.resources.Identifier.CODEC.<net.minecraft.core.Holder<DimensionType>>xmap(
                    id -> new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.DIMENSION_TYPE, id), null),
                    h -> h.unwrapKey().orElseThrow().identifier()).fieldOf("type").forGetter(LevelStem::type),
            net.minecraft.world.level.chunk.ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
    ).apply(i, LevelStem::new));
}
