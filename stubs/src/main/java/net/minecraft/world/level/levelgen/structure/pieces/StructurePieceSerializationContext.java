// Stand-in for Minecraft's StructurePieceSerializationContext: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
