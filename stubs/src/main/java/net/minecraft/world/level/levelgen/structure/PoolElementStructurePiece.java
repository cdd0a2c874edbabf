// Stand-in for Minecraft's PoolElementStructurePiece: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

public class PoolElementStructurePiece {
}
