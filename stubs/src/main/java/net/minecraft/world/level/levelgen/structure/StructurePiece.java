// Stand-in for Minecraft's StructurePiece: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One piece of a structure: its kind, its box and how it is turned. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;
    protected int genDepth;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Read back from saved data: the box is stored as "BB" (six ints). */
    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        // A missing or wrongly sized "BB" array gives a zero box here. In the game, reading a
        // piece with a bad box fails.
        this(type, tag.getIntOr("GD", 0), box(tag.getIntArray("BB").orElse(new int[6])));
    }

    private static BoundingBox box(int[] b) {
        return b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** The piece as saved data: its kind ("id"), box ("BB"), depth ("GD"), then its own fields. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PIECE.getKey(type).toString());
        tag.putIntArray("BB", new int[] {boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()});
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    /** Builds the part of the piece inside {@code box}; a stand-in world builds nothing itself. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public int getGenDepth() {
        return genDepth;
    }

    /** Shifts the piece. */
    public void move(int dx, int dy, int dz) {
        boundingBox = boundingBox.moved(dx, dy, dz);
    }

    public StructurePieceType getType() {
        return type;
    }

    public Rotation getRotation() {
        // Always NONE in this stub. In the game, a piece reports the rotation it was built with.
        return Rotation.NONE;
    }
}
