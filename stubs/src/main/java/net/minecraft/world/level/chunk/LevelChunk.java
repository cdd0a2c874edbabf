// Stand-in for Minecraft's LevelChunk: only the members that the mod calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16-wide column of a level: a view on the level's own blocks. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    @Override
    public ChunkPos getPos() { return pos; }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinY() { return level.getMinY(); }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }

    @Override
    public net.minecraft.world.level.block.state.BlockState setBlockState(BlockPos p, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.state.BlockState oud = level.getBlockState(p);
        // Goes through the level with flags 3 and gives the old state even when nothing changes;
        // Minecraft's chunk writes into its section directly and gives null when the state is
        // unchanged.
        level.setBlock(p, state, 3);
        return oud;
    }

    @Override
    public LevelChunkSection[] getSections() {
        // New views on each call, unlike Minecraft's chunk, which keeps one fixed array of
        // sections.
        LevelChunkSection[] s = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < s.length; i++)
            s[i] = new LevelChunkSection(level, pos.getMinBlockX(), getSectionYFromSectionIndex(i) << 4, pos.getMinBlockZ());
        return s;
    }

    public Level getLevel() { return level; }

    @Override
    protected Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts() {
        return level.structureStarts.computeIfAbsent(pos.pack(), k -> new java.util.HashMap<>());
    }

    @Override
    protected Map<net.minecraft.world.level.levelgen.structure.Structure, java.util.Set<Long>> structureReferences() {
        return level.structureReferences.computeIfAbsent(pos.pack(), k -> new java.util.HashMap<>());
    }

    /** The block entities in this column, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> m = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == pos.x() && p.getZ() >> 4 == pos.z()) m.put(p, be);
        }
        return m;
    }

    /** The height of the column at a local x/z (0-15). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, (pos.x() << 4) + (x & 15), (pos.z() << 4) + (z & 15));
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
}
