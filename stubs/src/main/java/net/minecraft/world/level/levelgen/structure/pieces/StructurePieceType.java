// Stand-in for Minecraft's StructurePieceType: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
    public static class ContextlessType {
    }
}
