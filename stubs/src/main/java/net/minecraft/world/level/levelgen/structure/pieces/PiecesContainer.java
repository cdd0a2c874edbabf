// Stand-in for Minecraft's PiecesContainer: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public class PiecesContainer {
}
