// Stand-in for Minecraft's StructurePiecesBuilder: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePiecesBuilder {
    private final java.util.List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new java.util.ArrayList<>();

    public void addPiece(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        pieces.add(piece);
    }

    /** The box around all pieces so far. */
    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox() {
        return net.minecraft.world.level.levelgen.structure.BoundingBox.encapsulatingBoxes(
                pieces.stream().map(net.minecraft.world.level.levelgen.structure.StructurePiece::getBoundingBox).toList())
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    public void clear() {
        pieces.clear();
    }

    /** The pieces so far, as a container (the pieces themselves are shared, not copied). */
    public PiecesContainer build() {
        return new PiecesContainer(pieces);
    }
}
