// Stand-in for Minecraft's LevelReader: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends CollisionGetter {
    boolean isClientSide();

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER); }
    /**
     * These chunk checks are always true here, so every chunk counts as loaded; in Minecraft they
     * ask the chunk source.
     */
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean hasChunkAt(int x, int z) { return true; }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return true; }
    default boolean isLoaded(BlockPos pos) { return true; }
    default int getSeaLevel() { return 63; }

    /** One above the highest block in the column that the height map counts ({@link Heightmap.Types#counts}), or the floor of the level. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.counts(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    default boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            if (!getBlockState(p).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    /** The biome at a position. The stand-in has no terrain noise, so every place is plains. */
    default net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        return new net.minecraft.core.Holder.Reference<>(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.BIOME, net.minecraft.resources.Identifier.withDefaultNamespace("plains")), null);
    }

    /**
     * Both brightness methods always give full brightness here; in Minecraft they work it out from
     * the sky and block light at the position.
     */
    default int getMaxLocalRawBrightness(BlockPos pos) { return 15; }
    default int getRawBrightness(BlockPos pos, int skyDarken) { return 15; }
}
