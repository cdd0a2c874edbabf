// Stand-in for Minecraft's StructureStart: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** A placed structure: its kind, the chunk it starts in, and its pieces. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private int references;
    private final PiecesContainer pieceContainer;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid() {
        return !pieceContainer.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieceContainer.pieces();
    }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        return pieceContainer.calculateBoundingBox();
    }

    /** Builds the pieces that reach into {@code box}, then lets the structure finish the chunk. */
    public void placeInChunk(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random,
            BoundingBox box, ChunkPos chunkPos) {
        List<StructurePiece> pieces = getPieces();
        if (pieces.isEmpty()) return;
        net.minecraft.core.BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
            }
        }
        structure.afterPlace(level, structureManager, generator, random, box, chunkPos, pieceContainer);
    }

    public int getReferences() {
        return references;
    }
}
