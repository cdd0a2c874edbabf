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
        // The pivot here is the full center of the first piece's box. The game takes that center's
        // x and z but uses the box's minY as the height.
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

    /** The start as saved data: the structure's id, its chunk, references and every piece. */
    public net.minecraft.nbt.CompoundTag createTag(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context,
            ChunkPos chunkPos) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        tag.putString("id", context.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).getKey(structure).toString());
        tag.putInt("ChunkX", chunkPos.x());
        tag.putInt("ChunkZ", chunkPos.z());
        tag.putInt("references", references);
        net.minecraft.nbt.ListTag children = new net.minecraft.nbt.ListTag();
        for (StructurePiece piece : getPieces()) children.add(piece.createTag(context));
        tag.put("Children", children);
        return tag;
    }

    /** Reads a saved start back: null when its structure is not known, INVALID_START when it was saved so. */
    public static StructureStart loadStaticStart(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context,
            net.minecraft.nbt.CompoundTag tag, long seed) {
        String id = tag.getStringOr("id", "");
        if ("INVALID".equals(id)) return INVALID_START;
        Structure structure = context.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(net.minecraft.resources.Identifier.parse(id));
        if (structure == null) return null;
        ChunkPos chunkPos = new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0));
        java.util.List<StructurePiece> pieces = new java.util.ArrayList<>();
        net.minecraft.nbt.ListTag children = tag.getListOrEmpty("Children");
        for (int i = 0; i < children.size(); i++) {
            net.minecraft.nbt.CompoundTag child = children.getCompoundOrEmpty(i);
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PIECE
                    .getValue(net.minecraft.resources.Identifier.parse(child.getStringOr("id", "")));
            if (type != null) pieces.add(type.load(context, child));
        }
        return new StructureStart(structure, chunkPos, tag.getIntOr("references", 0), new PiecesContainer(pieces));
    }
}
